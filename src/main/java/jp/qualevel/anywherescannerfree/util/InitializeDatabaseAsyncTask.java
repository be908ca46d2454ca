/*
 * Rebuilds the database on a worker thread behind a spinner dialog that cannot be cancelled.
 * doInBackground clears the initialized flag first, deletes any existing database and initializes
 * a new one. It sets the flag true only on success, so an interruption leaves the flag false.
 * onPostExecute dismisses the dialog, then either notifies the listener or deletes the database
 * and clears the flag again.
 */
package jp.qualevel.anywherescannerfree.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.database.DataBaseOpenHelper;

/**
 * データベースを初期化するタスク
 */
public class InitializeDatabaseAsyncTask extends AsyncTask<String, Integer, Boolean> {

	private Context mContext;
	private OnCompleteListener mListener;
	private ProgressDialog mProgressDialog;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public InitializeDatabaseAsyncTask(Context context) {
		
		mContext = context;
	}
	
	/**
	 * 処理終了時の動作を追加する
	 * 
	 * @param listener 処理終了リスナ
	 */
	public void setOnCompleteListener(OnCompleteListener listener) {
		
		mListener = listener;
	}
	
	@Override
	protected void onPreExecute() {

		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(mContext.getResources().getString(R.string.msg_init_database));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		Boolean b = true;
		try {
			
			DataBaseOpenHelper mDataBaseOpenHelper = new DataBaseOpenHelper(mContext);
			
			// データベースを作成し直すので、最初はfalseを設定
			Common.setDatabaseInitializedFlag(mContext, false);
			if(mDataBaseOpenHelper.isDataBaseExists()) {
				mDataBaseOpenHelper.deleteDatabase();
			}
			// A failed initializeDatabase is turned into an exception, so the catch below is the
			// single path that returns false.
			if(!mDataBaseOpenHelper.initializeDatabase()) {
				
				throw new Exception("initialize database failed!");
			}
			// データベース作成に成功したら、trueを設定
			Common.setDatabaseInitializedFlag(mContext, true);
			b = true;
		} catch (Exception e) {

			Logger.e(e.getMessage());
			b = false;
		}
		
		return b;
	}

	@Override
    protected void onPostExecute(Boolean result){
		
		DataBaseOpenHelper mDataBaseOpenHelper = new DataBaseOpenHelper(mContext);
		if(null != mProgressDialog) {
			
			mProgressDialog.dismiss();
		}
		
		// result is never null, because doInBackground always assigns b, so the unboxing here
		// cannot throw.
		if(result) {
			
			if(null != mListener) {
				
				mListener.onComplete();
			}
		} else {
			
			mDataBaseOpenHelper.deleteDatabase();
			Common.setDatabaseInitializedFlag(mContext, false);
		}
	}
	
	/**
	 * 処理終了リスナーインターフェース
	 */
	public interface OnCompleteListener {
		
		public void onComplete();
	}
}
