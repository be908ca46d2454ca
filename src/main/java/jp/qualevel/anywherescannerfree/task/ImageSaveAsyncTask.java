/*
 * Saves the bitmap held by a BaseView as a scrap: a scaled JPEG thumbnail and a full-size JPEG are
 * stored through PhotoDao, and their ids are written into a ScrapData. onPreExecute loads the
 * existing scrap when the id is not Long.MAX_VALUE and stores the thumbnail. doInBackground calls
 * save(), deletes the file named by the first argument and starts a media scan. onPostExecute
 * saves the scrap and opens HomeSearchActivity when the flag is set, so mScrap carries state
 * across all three steps in that order.
 */
package jp.qualevel.anywherescannerfree.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.qualevel.anywherescannerfree.HomeSearchActivity;
import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.view.BaseView;

public class ImageSaveAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private BaseView baseView ;
	private ProgressDialog mProgressDialog;
	private AlertDialog mOutOfMemoryAlertDialog;
	private Long Scrapid;
	private Activity mActivity;
	private ScrapDao mScrapDao;
	private ScrapData mScrap;
	private PhotoDao mPhotoDao;
	private PhotoData mPhotoData;
	private boolean intentflag = false;

	/**
	 * flag decides whether onPostExecute saves the scrap and opens the home screen; id is the
	 * scrap to update, or Long.MAX_VALUE for a new one.
	 */
	public ImageSaveAsyncTask(BaseView baseView1 , Activity context , boolean flag , long id) {
		baseView = baseView1;
		mScrapDao = new ScrapDao(context);
		mScrap = new ScrapData();
		mPhotoDao = new PhotoDao(context);
		mPhotoData = new PhotoData();
		mActivity = context;
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(context);
		intentflag = flag;
		Scrapid = id;
    }
	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle(R.string.now_saving);
	    mProgressDialog.setIndeterminate(true);
	    mProgressDialog.show();
	    
	    // Long.MAX_VALUE marks a scrap that has not been saved yet
	    if(Scrapid != Long.MAX_VALUE){
	    	mScrap = mScrapDao.findById(Scrapid);
	    	mPhotoData = mPhotoDao.findById(Long.valueOf(mScrap.getPhotoid()));
	    }
	    
	    // Each side is cut to a quarter, and both are doubled to half size if either quarter is
	    // under 100 px: 1200x300 gives quarters 300x75, and since 75 < 100 the thumbnail becomes
	    // 600x150.
	    try {
	     	 int w1 = baseView.getBitmap().getWidth();  
	         int h1 = baseView.getBitmap().getHeight();
	         int w2 = (int)(w1/4.0f);  
	         int h2 = (int)(h1/4.0f);
	
	         if(w1/4.0f<100 || h1/4.0f<100){
	        	 w2 *= 2;
	        	 h2 *= 2;
	         }
	         
	         Bitmap thumbBmp = Bitmap.createScaledBitmap(baseView.getBitmap(), w2,h2, true);
	         mPhotoData = new PhotoData();
	         ByteArrayOutputStream bos = new ByteArrayOutputStream();
	         thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

     		// For an existing scrap the old thumbnail record is loaded so the new bytes go into
     		// it; a new scrap keeps the fresh PhotoData made above.
     		if(Scrapid != Long.MAX_VALUE)	{
	    		mPhotoData = mPhotoDao.findById(Long.valueOf(mScrap.getThumbnailid()));
	    	}
	         mPhotoData.setPhoto(bos.toByteArray());
	         mPhotoData = mPhotoDao.save(mPhotoData);
	         // The id goes through its decimal string to an int; an id beyond int range throws
	         // NumberFormatException, which the catch below logs, leaving the thumbnail id
	         // unchanged.
	         mScrap.setThumbnailid(Integer.parseInt(Long.toString(mPhotoData.getId())));
	     	bos.close();
		}catch(Exception e){
			Log.e("error","Exception failed!");
		}

	}
	
	@Override
	protected Bitmap doInBackground(String... filename) {
		
		 // save() runs before the file is deleted, and it sets the photo id on mScrap that
		 // onPostExecute later saves.
		 save();
		 File file = new File(filename[0]);
		 file.delete();

		 String path = "file://"+Environment.getExternalStorageDirectory();
		 MediaScannerConnection.scanFile(mActivity,new String[]{path},null,null);
	    return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if(intentflag){
		    if(Scrapid == Long.MAX_VALUE)	{
				mScrap.setSortOrder(1);
				// The first scrap gets number 1; otherwise the number is one more than the
				// scrapnum of the first element findAll returns.
				if(mScrapDao.getCount() == 0){
					mScrap.setScrapnum(1);
				}else{
					mScrap.setScrapnum(mScrapDao.findAll().get(0).getScrapnum()+1);
				}
			}
  
			if(!mScrapDao.save(mScrap)){
				Log.e("error", "save failed!");
				Exception e;
				try {
					e = new Exception("save failed!");
					e.printStackTrace();
				}catch(Exception e1){
					e1.printStackTrace();
				}
			}
			
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			
		   	Intent intent = new Intent(mActivity, HomeSearchActivity.class);
		   	intent.putExtra("ScrapId", mScrap.getId());
			mActivity.startActivity(intent);
			mActivity.finish();
		}else{
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to Common.tmpfilepath, then compresses it again into
	 * a new PhotoData record whose id becomes the scrap's photo id. The two try blocks are
	 * independent, so a failed file write still lets the record be saved.
	 */
	public void save() {

		 FileOutputStream foStreamapp = null;
            try {
				foStreamapp = new FileOutputStream(Common.tmpfilepath);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				baseView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100,os);
				foStreamapp.write(os.toByteArray());
				foStreamapp.close();
			} catch (OutOfMemoryError e){
				onOutOfMemory();
			} catch (Exception e){
				e.printStackTrace();
		    } finally {
				if (foStreamapp != null) {
					try { foStreamapp.close(); } catch (Exception e) {}
				}
			}

                 try {
	     	 
	         mPhotoData = new PhotoData();

	         ByteArrayOutputStream bos = new ByteArrayOutputStream();
	         baseView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, bos);
	         mPhotoData.setPhoto(bos.toByteArray());

	 		 mPhotoData = mPhotoDao.save(mPhotoData);
	         mScrap.setPhotoid(Integer.parseInt(Long.toString(mPhotoData.getId())));
	         bos.flush();
	     	bos.close();
		}catch(Exception e){
			Log.e("error","Exception failed!");

		} 

}
	
    public void onOutOfMemory(){
		// save() runs in doInBackground, so the dialog is shown on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The isShowing check keeps repeated failures from opening the dialog twice;
					// any exception from showing it is dropped.
					if (!mOutOfMemoryAlertDialog.isShowing()) {

						mOutOfMemoryAlertDialog.show();

					}
				} catch (final Exception e1) {

				}
			}
		});
	}
}
