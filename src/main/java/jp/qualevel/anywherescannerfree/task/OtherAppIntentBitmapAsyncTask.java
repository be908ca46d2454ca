/*
 * Takes a bitmap received from another app and shrinks it when both sides are at least 1300 px. It
 * writes the result as a JPEG to Common.tmpfilepath, registers that file in MediaStore, and then
 * shows the bitmap in the given ImageView. A progress dialog covers the work from onPreExecute to
 * onPostExecute, and an out-of-memory error in the background step opens an alert on the UI thread
 * instead.
 */
package jp.qualevel.anywherescannerfree.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.util.Common;

public class OtherAppIntentBitmapAsyncTask extends AsyncTask<Bitmap, Void, Bitmap> {
	  private ImageView image;
	  private ProgressDialog mProgressDialog;
	  private Dialog mDialog;
	  private AlertDialog mOutOfMemoryAlertDialog;
	  private Activity mActivity;
	  private ContentResolver contentResolver;
	  private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	  public OtherAppIntentBitmapAsyncTask(Activity context,ImageView image1) {
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(context);
		mActivity = context;
		image = image1;
    }
	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle(R.string.msg_dialog_prepare);
	    mProgressDialog.setIndeterminate(true);
	    mProgressDialog.show();
	}
	
	@Override
	protected Bitmap doInBackground(Bitmap... bitmap) {
		
		Bitmap cap1 = bitmap[0];
		
		 Common.folderChack();

         // The start time in milliseconds, as a string, becomes the MediaStore date taken.
         String time =""+ System.currentTimeMillis();
		
		FileOutputStream foStreamapp = null;
	try {
		     foStreamapp = new FileOutputStream(Common.tmpfilepath);

	         int w = cap1.getWidth();
	         int h = cap1.getHeight();
	         // Width is scaled to 1280 and height keeps the ratio: 2000x1500 uses 0.64 and becomes
	         // 1280x960. A 1400x1200 image is left as is, since its height is under 1300.
	         if (w >= 1300 && h >= 1300) {
	        	 float scalePer = 1280f / w;
	             w = (int) (w * scalePer);
	             h = (int) (h * scalePer);
	         	cap1 = Bitmap.createScaledBitmap(cap1, w, h, true);
	         }
	         
	 		System.gc();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			cap1.compress(Bitmap.CompressFormat.JPEG, 100, os);
			System.gc();
			foStreamapp.write(os.toByteArray());
			foStreamapp.close();
			
	         ContentValues values = new ContentValues(7);
	         contentResolver = mActivity.getContentResolver();
	         values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	         // The row points at the temp file path and uses Common.timeNameApp for both the title
	         // and the display name.
	         values.put(MediaStore.Images.Media.DATA, Common.tmpfilepath);
	         values.put(MediaStore.Images.Media.TITLE, Common.timeNameApp);
	 
	         values.put(MediaStore.Images.Media.DISPLAY_NAME, Common.timeNameApp);
	         values.put(MediaStore.Images.Media.DATE_TAKEN, time);
	         values.put(MediaStore.Images.Media.ORIENTATION, 0);

	         // A failed insert is only printed; the file stays written and the bitmap is still
	         // returned.
	         try{
	             contentResolver.insert(IMAGE_URI, values);
	             System.gc();
	         }catch (Exception e) {
	        	 e.printStackTrace();
	         }


	} catch (OutOfMemoryError e){
	    onOutOfMemory();
	} catch (Exception e){
	e.printStackTrace();
	} finally {
		if (foStreamapp != null) {
			try { foStreamapp.close(); } catch (Exception e) {}
		}
	}
		
	    // Returns the scaled bitmap when scaling ran and the input otherwise, even after a caught
	    // error, so onPostExecute still shows it.
	    return cap1;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		System.gc();
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		if(mDialog != null){
			mDialog.dismiss();
		}
		if(result != null){
			image.setImageBitmap(result);
		}
	}
	
	public void onOutOfMemory(){
		// doInBackground calls this, so the dialog is shown on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!mOutOfMemoryAlertDialog.isShowing()) {

						mOutOfMemoryAlertDialog.show();

					}
				} catch (final Exception e1) {

				}
			}
		});
	}
}
