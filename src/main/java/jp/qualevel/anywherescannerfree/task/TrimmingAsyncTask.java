package jp.qualevel.anywherescannerfree.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.SharpActivity;
import jp.qualevel.anywherescannerfree.util.Common;

/**
 * Writes the given bitmap as a JPEG to the path passed to execute, then opens SharpActivity on
 * that file and finishes the calling activity.
 */
public class TrimmingAsyncTask extends AsyncTask<String, Void, Bitmap> {

	private Activity mActivity;
	private Bitmap mBitmap;
	private String filename = "";
	private ProgressDialog mProgressDialog;
	private long scrapid;
	private OnCompleteListener mListener;
	private AlertDialog mOutOfMemoryAlertDialog;
	
	public TrimmingAsyncTask(Activity activity, Bitmap bitmap, long scrapid) {
		
		System.gc();
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(activity);
		
		mActivity = activity;
		mBitmap = bitmap;
		this.scrapid = scrapid;
	}
	
	public void setOnCompleteListener(OnCompleteListener l) {
		
		mListener = l;
	}
	
	@Override
	protected void onPreExecute() {
		
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle(R.string.now_saving);
		mProgressDialog.setIndeterminate(true);
		
		mProgressDialog.show();
	}
	
	@Override
	protected Bitmap doInBackground(String... filepath) {
		
		// Stored before the write; onPostExecute hands the path on only when the write succeeded.
		filename = filepath[0];
		try (FileOutputStream foStreamapp = new FileOutputStream(filepath[0])) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Quality 100, and the whole JPEG is held in memory before it is written, so a large
			// bitmap can raise OutOfMemoryError here.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			foStreamapp.write(os.toByteArray());
			// The bitmap is returned only once it is written; null tells onPostExecute it failed.
			return mBitmap;
		} catch (OutOfMemoryError e) {

			onOutOfMemory();
		} catch (Exception e) {

			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
    protected void onPostExecute(Bitmap result){

		// The bitmap is recycled here, so callers must not use it after this task finishes.
		if(!mBitmap.isRecycled()){
			mBitmap.recycle();
		}
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
		}

		Intent intent = new Intent(mActivity, SharpActivity.class);
		intent.putExtra("key", filename);
		intent.putExtra("Scrapid", scrapid);
		// SharpActivity starts only when the write succeeded. It gets the path under "key"
		// and the id under "Scrapid". Otherwise this screen stays with an error toast.
		if (null != result) {
			mActivity.startActivity(intent);
			mActivity.finish();
		} else {
			Toast.makeText(mActivity, R.string.nondata, Toast.LENGTH_SHORT).show();
		}
				
		if(null != mListener) {

			mListener.onComplete();
		}
	}
	
	public void onOutOfMemory() {

		// doInBackground calls this, so the dialog is shown on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					// Keeps the same dialog from being shown twice. Any exception from show() is
					// swallowed.
					if(!mOutOfMemoryAlertDialog.isShowing())
						mOutOfMemoryAlertDialog.show();
				}
				catch(Exception exx)
				{
				}
			}
		});
	}
	
	public interface OnCompleteListener {
		
	    public void onComplete();
	}
}
