/*
 * Turns JPEG bytes from the camera into a bitmap saved at Common.tmpfilepath, registers it in
 * MediaStore, then opens the next editing screen. A scrap id of Long.MAX_VALUE marks a fresh
 * capture: the image is forced to 1280x960 and turned 90 degrees, and an in-layout toast view
 * stands in for the progress dialog. Any other id keeps the image unrotated. The saved field, set
 * only once the file is written, carries the outcome from doInBackground to onPostExecute, which
 * either moves on or shows an error toast.
 */
package jp.qualevel.anywherescannerfree.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import jp.qualevel.anywherescannerfree.CameraActivity;
import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.SharpActivity;
import jp.qualevel.anywherescannerfree.TrimmingActivity;
import jp.qualevel.anywherescannerfree.camera.CameraView;
import jp.qualevel.anywherescannerfree.util.Common;

public class RotationAsyncTask extends AsyncTask<byte[], Void, Bitmap> {
  private LinearLayout mLinear;  
  private ProgressDialog mProgressDialog;
  private Dialog mDialog;
  private AlertDialog mOutOfMemoryAlertDialog;
  private Activity mActivity;
  private ContentResolver contentResolver;
  private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  private boolean modifyflag = false;
  private long scrapid;
  private boolean saved = false;

  public RotationAsyncTask(Activity context,boolean flag , long Scrapid) {
	modifyflag = flag;
	mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(context);
	mActivity = context;
	scrapid = Scrapid;
    }
	@Override
	protected void onPreExecute() {
		if(scrapid != Long.MAX_VALUE)	{
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setTitle(R.string.msg_dialog_prepare);
		    mProgressDialog.setIndeterminate(true);
		    mProgressDialog.show();
		}else{
			// The activity's layout must contain R.id.toastlinear; otherwise findViewById returns
			// null and setVisibility throws.
			mLinear  = (LinearLayout)mActivity.findViewById(R.id.toastlinear);
			mLinear.setVisibility(View.VISIBLE); 
		}
	}

	@Override
	protected Bitmap doInBackground(byte[]... data) {
		
		 Common.folderChack();

         String time =""+ System.currentTimeMillis();
		
		FileOutputStream foStreamapp = null;
		try {
		                  foStreamapp = new FileOutputStream(Common.tmpfilepath);

		                  Matrix matrix1 = new Matrix();
		                  if(scrapid == Long.MAX_VALUE)	{
		                      matrix1.postRotate(90);
		                  }
		                  //リサイズ・回転結果の画像が出力されるBitmap

		                  Bitmap bitmap1 = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);

		     	         if(scrapid == Long.MAX_VALUE)	{
		     	        	// A fresh capture is scaled to 1280x960 whatever its ratio, then
		     	        	// rotated 90 degrees, giving a 960x1280 portrait bitmap.
		     	        	bitmap1 = Bitmap.createScaledBitmap(bitmap1, 1280,960,true);
		     	        	System.gc();
		     	        	bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix1, true);
		     		     }else{
		     		    	 // An existing scrap keeps its decoded size and orientation, since
		     		    	 // matrix1 stays the identity here.
		     		    	 bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix1, true);
		     		     }
		     	         

			             //Bitmapをファイル保存
			             CameraActivity.setpath(Common.tmpfilepath);
		 	             ByteArrayOutputStream os = new ByteArrayOutputStream();
		 			
		 	             bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, os);
		 	             // The pixels are recycled once the JPEG bytes are in os, freeing that
		 	             // memory before the file write.
		 	             bitmap1.recycle();
		 	             System.gc();
		 				foStreamapp.write(os.toByteArray());
		 				foStreamapp.close();
		 				// saved is set only after the write and close succeed; a later MediaStore
		 				// failure does not clear it.
		 				saved = true;
			             
				         ContentValues values = new ContentValues(7);
				         contentResolver = mActivity.getContentResolver();
				         values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				         values.put(MediaStore.Images.Media.DATA, Common.tmpfilepath);
				         values.put(MediaStore.Images.Media.TITLE, Common.timeNameApp);
				 
				         values.put(MediaStore.Images.Media.DISPLAY_NAME, Common.timeNameApp);
				         values.put(MediaStore.Images.Media.DATE_TAKEN, time);
				         values.put(MediaStore.Images.Media.ORIENTATION, 0);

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
	// Shooting is enabled again after each run, whether or not the save succeeded.
	CameraView.setShootable(true);
	    return null;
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
		if(mLinear != null){
			mLinear.setVisibility(View.GONE);
		}
		 // The scan targets Common.exportFilepath, not the temp file written above.
		 String path = "file://"+Common.exportFilepath;
		 MediaScannerConnection.scanFile(mActivity,new String[]{path},null,null);
		 
		    Intent intent;
		    
		// Without modifyflag, the trimming screen opens. With it, the sharpening screen opens and
		// also gets the scrap id. Both receive the temp path under "key", and this activity
		// finishes. If the picture was not saved, this screen stays with an error toast.
		if(!saved){
			Toast.makeText(mActivity, R.string.nondata, Toast.LENGTH_SHORT).show();
		}else if(!modifyflag){
			intent = new Intent(mActivity, TrimmingActivity.class);
			intent.putExtra("key", Common.tmpfilepath);
			
			mActivity.startActivity(intent);
			mActivity.finish();
		}else{
			intent = new Intent(mActivity, SharpActivity.class);
			intent.putExtra("key", Common.tmpfilepath);
			intent.putExtra("Scrapid", scrapid);
			mActivity.startActivity(intent);
			mActivity.finish();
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
