/*
 * Copies a Google Drive file to a fresh local file in the background, with a spinner dialog shown
 * that the user cannot dismiss. onPreExecute shows the dialog; doInBackground builds a
 * timestamp-named path under a random folder in the app's tmp directory on external storage and
 * copies the Drive contents into it; onPostExecute closes the dialog and hands the File to the
 * listener, or reports failure when the result is null. The execute parameters are ignored, as the
 * Drive file and client come from the constructor.
 */
package jp.qualevel.anywherescannerfree.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import jp.qualevel.anywherescannerfree.import_export.ExportManager;
import jp.qualevel.anywherescannerfree.util.Logger;
import jp.obraro.util.DateTime;
import jp.obraro.util.FileUtil;
import jp.obraro.util.StringUtils;

public class DownloadFileFromGoogleDriveTask extends AsyncTask<String, Integer, File> {
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private DriveFile mDriveFile;
    private GoogleApiClient mGoogleApiClient;
    private OnDownloadFileFromGoogleDriveListener mOnDownloadFileFromGoogleDriveListener;

    public DownloadFileFromGoogleDriveTask(Context context, GoogleApiClient googleApiClient, DriveFile driveFile, OnDownloadFileFromGoogleDriveListener listener) {
        this.mContext = context;
        this.mDriveFile = driveFile;
        this.mGoogleApiClient = googleApiClient;
        this.mOnDownloadFileFromGoogleDriveListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        // Not cancelable, so the dialog stays until onPostExecute dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle("ダウンロード中");
        mProgressDialog.setMessage("Googleドライブからファイルをダウンロードしています。");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A failure to show the dialog is only logged, and the download still proceeds.
        try {
            mProgressDialog.show();
        } catch (Exception e) {
            Logger.e(getClass().getName() + "#onPreExecute" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected File doInBackground(String... params) {
        File localFile = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(ExportManager.EXPORT_FILE_PREFIX_FORMAT);
            String filename = new DateTime().toString(sdf) + ExportManager.EXPORT_FILE_SUFFIX;
            // Layout: external storage, package name, tmp, 10 random characters, then the
            // timestamp name plus the export suffix, so two downloads started in the same second
            // still get different folders.
            localFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + mContext.getPackageName() + File.separator + "tmp" + File.separator + StringUtils.randomString(10) + File.separator + filename);
            if (localFile.exists()) {
                FileUtil.delete(localFile);
            }
            downloadDriveFile(mContext, mGoogleApiClient, mDriveFile, localFile);
        } catch (IOException e) {
            e.printStackTrace();
            localFile = null;
        }
        return localFile;
    }

    @Override
    protected void onPostExecute(File result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (result == null) {
            mOnDownloadFileFromGoogleDriveListener.onDownloadFromGoogleDriveFailed();
        } else {
            mOnDownloadFileFromGoogleDriveListener.onDownloadFromGoogleDriveSuccess(result);
        }
    }

    /**
     * Both callbacks are invoked from onPostExecute on the main thread, one per completed run.
     */
    public interface OnDownloadFileFromGoogleDriveListener {
        public void onDownloadFromGoogleDriveSuccess(File file);

        public void onDownloadFromGoogleDriveFailed();
    }


    public void downloadDriveFile(Context context, GoogleApiClient googleApiClient, DriveFile driveFile, File localFile) throws IOException {
        // await() blocks until the open finishes, so this must run off the main thread, as it does
        // from doInBackground.
        DriveApi.DriveContentsResult driveContentsResult = driveFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).await();
        if (!driveContentsResult.getStatus().isSuccess()) {
            throw new IOException("DriveFile open failed!: driveId=" + driveFile.getDriveId());
        }

        // Creates the tmp and random folders; if that fails, the FileOutputStream below throws
        // FileNotFoundException, an IOException, and the download counts as failed.
        localFile.getParentFile().mkdirs();

        DriveContents content = driveContentsResult.getDriveContents();

        InputStream is = content.getInputStream();
        OutputStream os = null;
        try {
            os = new FileOutputStream(localFile);
            // Copies 4096 bytes at a time until read returns -1 at end of stream.
            byte[] buff = new byte[4096];
            int size = 0;

            while ((size = is.read(buff)) > 0) {
                os.write(buff, 0, size);
            }
            os.flush();
            // The finally block closes again as well, which covers a write that throws before this
            // point.
            os.close();
        } finally {
            if (os != null) try {
                os.close();
            } catch (Exception e) {
            }
        }

        // Releases the contents opened read-only without committing anything to Drive.
        content.discard(googleApiClient);
    }

}
