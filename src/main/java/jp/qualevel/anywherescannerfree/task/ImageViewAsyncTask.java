/*
 * Loads a scrap's thumbnail for an ImageView off the UI thread. It tries ImageCache first, keyed
 * by the scrap id as a string, then the thumbnail record, and finally the record's file path
 * through BitmapFactory. The view's tag is captured in the constructor and compared again in
 * onPostExecute, so a view tagged for another item by then keeps its image.
 */
package jp.qualevel.anywherescannerfree.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.ImageCache;

public class ImageViewAsyncTask extends AsyncTask<Long, Void, Bitmap>{
	private ImageView imageView;
	private String tag;
	private ScrapDao mScrapDao;
	private ScrapData mScrap;
	private PhotoDao mPhotoDao;
	private PhotoData mPhotoData;

	public ImageViewAsyncTask(ImageView imageView1, Context context) {
		imageView = imageView1;
		mScrapDao = new ScrapDao(context);
		mScrap = new ScrapData();
		mPhotoDao = new PhotoDao(context);
		mPhotoData = new PhotoData();
		// The view must already carry a tag; its string form is what onPostExecute compares
		// against.
		this.tag = imageView.getTag().toString();
    }
	
	@Override
	protected Bitmap doInBackground(Long... Scrapid) {
		// Scrap id 42 uses cache key "42"; on a miss with no matching scrap, null is returned and
		// the view is given a null bitmap.
		Bitmap thumbnail = ImageCache.getImage(Long.toString(Scrapid[0]));
		            if (thumbnail == null) {
						mScrap = mScrapDao.findById(Scrapid[0]);
						if (mScrap != null) {

							mPhotoData = mPhotoDao.findById(Long.valueOf(mScrap.getThumbnailid()));

							try {
								thumbnail = mPhotoData.getPhotoBitmap();
								ImageCache.setImage(Long.toString(Scrapid[0]),
										thumbnail);
							} catch (NullPointerException e) {
								// A NullPointerException on the stored-bytes path falls back to
								// decoding the file at the record's path, and that result is
								// cached as well.
								System.gc();

								try (FileInputStream f = new FileInputStream(
											mPhotoData.getFilepath())) {
									BufferedInputStream buf = new BufferedInputStream(f);
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;

									System.gc();
											thumbnail = BitmapFactory.decodeStream(buf,null,options);
											ImageCache.setImage(
													Long.toString(Scrapid[0]), thumbnail);
								} catch (IOException | NullPointerException e1) {
									// No file, or no record or path to read: the row shows no image.
									e.printStackTrace();
								}

							}

						}
			             }
		return thumbnail;
	}
       
	@Override
    protected void onPostExecute(Bitmap result) {
        if (tag.equals(imageView.getTag())) {
            imageView.setImageBitmap(result);
        }
    }
}
