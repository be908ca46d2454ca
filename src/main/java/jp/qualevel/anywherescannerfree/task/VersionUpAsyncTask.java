/*
 * Moves scrap images between two external-storage folders as a background task behind a progress
 * dialog that the back and search keys cannot close. The task runs with one string argument, which
 * doInBackground hands to save. save loads every scrap, fetches each scrap's photo record and
 * makes sure the destination folder exists. It then copies each image file and points that photo
 * record at the copy. onPostExecute only dismisses the dialog, since the result is always null.
 */
package jp.qualevel.anywherescannerfree.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.Common;

public class VersionUpAsyncTask extends AsyncTask<String, Void, Bitmap> {

	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private AlertDialog mOutOfMemoryAlertDialog;
	
	private ScrapData mScrap;
	private ScrapDao mScrapDao;
	
	private PhotoData mPhotoData;
	private PhotoDao mPhotoDao;
	
	public VersionUpAsyncTask(Activity activity) {

		mScrapDao = new ScrapDao(activity);
		mScrap = new ScrapData();
		mPhotoDao = new PhotoDao(activity);
		mPhotoData = new PhotoData();
		mActivity = activity;
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(activity);
	}
	
	@Override
	protected void onPreExecute() {
		
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle(R.string.now_versionup);
		mProgressDialog.setIndeterminate(true);

		// search and back keys inactive
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Returning true consumes the key, so back and search cannot dismiss the dialog;
				// every other key returns false and gets default handling.
				return (KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_BACK == keyCode);
	        }
		});
		
		mProgressDialog.show();
	}
	
	@Override
	protected Bitmap doInBackground(String... foldername) {
		
		save(foldername[0]);	
		return null;
	}
	
	@Override
    protected void onPostExecute(Bitmap result){

		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
		}		
	}
	
	public void save(String foldername) {
				
		List<PhotoData> mList = new ArrayList<PhotoData>();
		List<ScrapData> mScrapList = mScrapDao.findAll();
		
		for( int i =0;i<mScrapList.size();i++)
		{
			// The int photo id is widened to a Long; for example, 42 becomes 42L.
			mList.add(mPhotoDao.findById(Long.valueOf(mScrapList.get(i).getPhotoid())));
		}
		
		
		Common.exportFolderChack();
		// mList gets one entry per scrap, so its size matches mScrapList and index i addresses the
		// same scrap in both lists.
		for(int i=0; i<mList.size(); i++) {
			
			// Both paths share one file name made of a fixed prefix, the photo id and .jpg, so
			// photo id 42 gives the same name ending in 42.jpg in each folder.
			String imageFileName = "AnywhereScanner" + mScrapList.get(i).getPhotoid() + ".jpg";
			String imgNameApp = Environment.getExternalStorageDirectory().getPath()
									+ "/AnywhereScanner/"
									+ imageFileName;
			String imgDstNameApp = Environment.getExternalStorageDirectory().getPath()
									+ "/AnywhereScannerFree/"
									+ imageFileName;
			
			File file = new File( imgNameApp );
			// A scrap whose source file is missing is skipped with its record untouched, but the
			// progress still advances for it.
			if (file.exists()){
				
				File dstFile = new File( imgDstNameApp );

				try (InputStream input = new FileInputStream(file);
				     OutputStream output = new FileOutputStream(dstFile)) {

				    final int DEFAULT_BUFFER_SIZE = 1024 * 4;

				    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				    int n = 0;
				    // Copies in 4096-byte chunks; read returns -1 at end of file, and only the n
				    // bytes actually read are written.
				    while (-1 != (n = input.read(buffer))) {
				      output.write(buffer, 0, n);
				    }
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// continue also skips the setProgress call below, so a failed copy does not
					// advance the dialog's progress.
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				
				// Runs only after a complete copy; a failed one leaves the record as it is. The
				// record's photo bytes are cleared and it is pointed at the new path.
				mPhotoData.setId(Long.valueOf(mScrapList.get(i).getPhotoid()));
				mPhotoData.setPhoto(null);
				mPhotoData.setFilepath(imgDstNameApp);
				
				// Keeps the object that save returns, and the next copied file reuses it after
				// overwriting its id, photo and path.
				mPhotoData = mPhotoDao.save(mPhotoData);		
			}
			
			mProgressDialog.setProgress(i);
		}
	}
	
	public void onOutOfMemory() {

		try
		{
			if(!mOutOfMemoryAlertDialog.isShowing())
				mOutOfMemoryAlertDialog.show();
		}
		catch(Exception exx)
		{
		}
	}
}
