/*
 * Exports data on a background thread while showing a progress dialog. onPreExecute builds a
 * horizontal, non-cancelable dialog sized from the tag and scrap counts. doInBackground first
 * deletes photo records that no scrap uses as its thumbnail or photo, then passes the dialog and
 * the comment to ExportManager.export. onPostExecute dismisses the dialog and tells the listener
 * whether a file came back. The comment is read in doInBackground, so set it before execute.
 */
package jp.qualevel.anywherescannerfree.import_export;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.Logger;

/**
 * データをエクスポートする
 */
public class ExportDataTask extends AsyncTask<String, Integer, ExportFile> {

    private Context mContext;
    private TagDao mTagDao;
    private ScrapDao mScrapDao;
    private OnExportListener mOnExportListener;

    private ProgressDialog mProgressDialog;

    private String mComment;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public ExportDataTask(Context context) {
        this.mContext = context;
        this.mTagDao = new TagDao(context);
        this.mScrapDao = new ScrapDao(context);
    }

    /**
     * 出力完了リスナーを登録します
     *
     * @param listener OnExportListener
     */
    public void setOnExportListener(OnExportListener listener) {
        mOnExportListener = listener;
    }

    /**
     * The value is read later on the worker thread, so set it before execute.
     */
    public void setComment(String comment) {
        this.mComment = comment;
    }


    @Override
    public void onPreExecute() {

        // Show Progress
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.title_during_export);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.msg_exporting_data));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The maximum is the tag count plus three units for each scrap. For example, 10 tags and 4
        // scraps give 22.
        mProgressDialog.setMax(mTagDao.getCount() + (mScrapDao.getCount() * 3));
        mProgressDialog.setCancelable(false);

        // If show fails, the error is only logged. The export still runs and the dialog is still
        // passed on.
        try {
            mProgressDialog.show();
        } catch (Exception e) {
            Logger.e(getClass().getName() + "#onPreExecute" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public ExportFile doInBackground(String... params) {
        // Photoテーブルのデータから不要なレコードを削除
        PhotoDao photoDao = new PhotoDao(mContext);
        ScrapDao scrapDao = new ScrapDao(mContext);
        List<PhotoData> list = photoDao.findAll();
        List<ScrapData> slist = scrapDao.findAll();

        // A photo is kept if any scrap matches its id, either as thumbnail id or as photo id. This
        // check costs photos times scraps comparisons.
        for (int j = 0; j < list.size(); j++) {
            PhotoData photoData = list.get(j);
            boolean unreferenced = true;
            for (int i = 0; i < slist.size(); i++) {
                // The photo id is compared as an int parsed from its string form.
                if(slist.get(i).getThumbnailid() == Integer.parseInt(photoData.getId().toString())){
                    unreferenced = false;
                    break;
                }else if(slist.get(i).getPhotoid() == Integer.parseInt(photoData.getId().toString())){
                    unreferenced = false;
                    break;
                }
            }
            if(unreferenced){
                photoDao.deleteById(photoData.getId());
            }
        }

        // Do in Background
        try {
            ExportManager exportManager = new ExportManager(mContext);
            return exportManager.export(mProgressDialog, mComment);
        } catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(ExportFile exportFile) {

        // Nulling the field after dismiss means a second pass skips the dismiss.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mOnExportListener != null) {

            // Success is true exactly when a file was returned.
            boolean result = false;
            if (exportFile != null) {
                result = true;
            }

            mOnExportListener.onExport(result, exportFile);
        }
    }

    /**
     * 出力完了時に呼び出されるリスナー
     */
    public interface OnExportListener {

        /**
         * 出力完了時に呼び出されるメソッド
         *
         * @param success    結果 成功:true 失敗:false
         * @param exportFile 出力されたファイル。失敗時はnull
         */
        void onExport(boolean success, ExportFile exportFile);
    }

}
