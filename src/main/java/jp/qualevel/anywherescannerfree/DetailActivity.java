/*
 * Shows one scrap's photo on the front of a card and its memo on the back, and flips between the
 * two faces with a two-stage 3D rotation. onCreate reads the scrap id, tag id and list position
 * from the intent and wires the buttons. onResume calls pageChange, which reloads the scrap and
 * its photo through the DAOs and decodes the photo file when no bitmap is stored. memoSave writes
 * backMemo's text back before leaving for the editor or the list. isFront is shared by the flip
 * listener and tracks which face is showing.
 */
package jp.qualevel.anywherescannerfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.Rotate3dAnimation;
import jp.qualevel.anywherescannerfree.util.ShareFailedException;
import jp.qualevel.anywherescannerfree.util.ShareHelper;
import jp.qualevel.anywherescannerfree.view.ImageZoomView;

public class DetailActivity extends Activity implements View.OnClickListener{
	/**
	 * Keys for getWindowSize; any value other than WINDOWSIZE_WIDTH returns the height.
	 */
	public static final int WINDOWSIZE_WIDTH = 0;
	public static final int WINDOWSIZE_HEIGHT = 1;
	//各ボタン設定
	private ImageButton back, share, modify, rotation;
	//画面サイズ取得
	private static int windowWidth = 0,windowHeight = 0;
	//カードフリップ用に追加
	private float scale, centerX, centerY;

	private boolean isFront = true;
	// The front face's "no image" visibility, kept while the memo side shows.
	private int noImageVisibility = View.GONE;
	private static String filename = " ";
	private ViewGroup container;
	private ImageZoomView image;
	private TextView noImageTitle;
	private EditText backMemo;
	/**
	 * Both halves of a flip use this, so a full flip takes about 1000 ms.
	 */
	private int DURATION = 500;
	private ScrapDao mScrapDao;
	private PhotoDao mPhotoDao;
	private ScrapData mScrap;
	/**
	 * The scrap id comes from the intent and is refreshed from mScrap in pageChange; tagid is only
	 * handed back to HomeSearchActivity in back().
	 */
	private Long getIntentScrapId, tagid = (long)0;
	private PhotoData mPhotoData;
	private int position = 0;
	private Button marker,shareIntroduction;

	public static String getfilename(){
		return filename;
	}

  //メニュー用
    private static final int MENU_HELP = Menu.FIRST;
    /**
     * Menu.FIRST and Menu.FIRST + 1 give the two items distinct ids for onOptionsItemSelected.
     */
    private static final int MENU_APP = Menu.FIRST + 1;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help)
            .setIcon(android.R.drawable.ic_menu_help);
        menu.add(Menu.NONE, MENU_APP, Menu.NONE, R.string.menu_app)
            .setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }
    /** メニュー選択時に呼び出されます。*/
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every id, including ids it does not handle.
        switch (item.getItemId()) {
        case MENU_HELP:
            final Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            break;
        case MENU_APP:
            // The link comes from Common and opens in whatever app handles ACTION_VIEW for that
            // URI.
            final Uri uri = Uri.parse(Common.getAtlasAppsUrl());
            final Intent intentApp = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentApp);
            break;
        default:
            break;

        }
        return true;
    }

	/**
	 * Static, so other screens read the size set by the latest onCreate; both values are 0 until
	 * then.
	 */
	public static int getWindowSize(int kind){
		if(kind == WINDOWSIZE_WIDTH){
			return windowWidth;
		}else{
			return windowHeight;
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		System.gc();
	}
	@Override
	public void onResume(){
		super.onResume();
		System.gc();
		// Runs on each resume, so the photo and memo reload whenever the screen comes back.
		pageChange();
		System.gc();

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		//カードフリップ用に追加
		scale = getResources().getDisplayMetrics().density;

		mScrapDao = new ScrapDao(getApplicationContext());
		mScrap = new ScrapData();
		mPhotoDao = new PhotoDao(getApplicationContext());
		mPhotoData = new PhotoData();
		//ウィンドウサイズ取得
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		windowWidth = display.getWidth();
		// The height is derived from the width at 4:3, not read from the display: a width of 480
		// gives 480 * 4/3 = 640.
		windowHeight = (int)((float)display.getWidth() * (4f/3));

		setContentView(R.layout.detail);

		image = (ImageZoomView)findViewById(R.id.textmanageImage);
		noImageTitle = (TextView)findViewById(R.id.noimageText);

		marker = (Button)findViewById(R.id.marker);
		shareIntroduction = (Button)findViewById(R.id.shareintroduction);

		// The marker is hidden, and its branch in onClick does nothing.
		marker.setVisibility(View.GONE);

		share = (ImageButton)findViewById(R.id.share);

		share.setOnClickListener(this);
		//各ボタン設定
		modify = (ImageButton)findViewById(R.id.detailmodify);
		back = (ImageButton)findViewById(R.id.back);

		Intent intent = getIntent();
		// A missing extra gives id 0. pageChange calls mScrap.getId(), so it relies on this lookup
		// returning a scrap.
		getIntentScrapId = intent.getLongExtra("ScrapId", 0);
		mScrap = mScrapDao.findById(getIntentScrapId);
		tagid = intent.getLongExtra("tagid", 0);
		position =  intent.getIntExtra("position", 0);

		back.setOnClickListener(this);
		marker.setOnClickListener(this);
		modify.setOnClickListener(this);
		shareIntroduction.setOnClickListener(this);


		//カードフリップ用に追加
	    container = (ViewGroup)findViewById(R.id.continer);
		//混合編集用TextView背面へ追加
		backMemo = (EditText)findViewById(R.id.textViewBack);
	    rotation = (ImageButton)findViewById(R.id.rotation_button);
	    rotation.setOnClickListener(this);

	    // The memo face starts hidden, which matches isFront starting as true.
	    backMemo.setVisibility(View.GONE);
	}


	/**
	 * Reloads the scrap by its current id and its photo by photoid. If the stored bitmap is null,
	 * it decodes the file at the photo's path instead; if that also throws a NullPointerException,
	 * or the file is not there, the "no image" text is shown.
	 */
	private void pageChange(){
		getIntentScrapId = mScrap.getId();
		mScrap = mScrapDao.findById(getIntentScrapId);
		// If this returns null, the getPhotoBitmap call below throws, and getFilepath in the
		// fallback throws as well, so the "no image" text is shown.
		mPhotoData = mPhotoDao.findById(Long.valueOf(mScrap.getPhotoid()));
		try	{
			image.setBitmap(mPhotoData.getPhotoBitmap());
		}
		catch ( NullPointerException npe ){
			// 保持しているBitmapが取れない場合はファイルから読み込む
			System.gc();
			FileInputStream fileStream = null;
			try{
				fileStream = new FileInputStream(mPhotoData.getFilepath());
				BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// ARGB_8888 uses four bytes per pixel, so a 1000 x 1000 photo needs about 4 MB.
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				System.gc();
				image.setBitmap(BitmapFactory.decodeStream(bufferedStream, null, options));
			}
			catch ( NullPointerException input_npe ){
				noImageTitle.setVisibility(View.VISIBLE);
		      System.gc();
			}
			catch (FileNotFoundException e) {
				noImageTitle.setVisibility(View.VISIBLE);
				e.printStackTrace();
			}
			finally {
				if (fileStream != null) {
					// Closing the underlying stream releases the file; close errors are ignored so
					// they cannot hide the decode result.
					try { fileStream.close(); } catch (Exception e) {}
				}
			}
		}


		// 背面メモの文字列取得
		if (mScrap.getMemo() != null) {
			// Only a non-empty memo is copied in; a null or empty memo leaves backMemo's current
			// text in place.
			if (mScrap.getMemo().length() > 0) {
				backMemo.setText(mScrap.getMemo());
			}
		}
	}
	private void memoSave(){
		// A null stored memo never equals the text, so it is always saved, even as "".
		if(!backMemo.getText().toString().equals(mScrap.getMemo())){
			// The scrap is re-read by id before saving, so the memo is written onto the latest
			// stored row.
			mScrap = mScrapDao.findById(getIntentScrapId);
			mScrap.setMemo(backMemo.getText().toString());
			mScrapDao.save(mScrap);
		}
	}

	//onClickメソッド
	@Override
	public void onClick(View v) {
		if(marker.equals(v)){
		}else if(modify.equals(v)){
			memoSave();
			////混合編集画面への遷移
			Intent intent = new Intent( this, TextManageActivity.class );
			intent.putExtra("ScrapId", getIntentScrapId);
			startActivity(intent);
			// Finishing here keeps the detail screen from staying under the editor.
			finish();
		}else if(rotation.equals(v)){
			// The first half turns 0 to 90 degrees, leaving the card edge-on; DisplayNextView then
			// swaps the faces and runs the second half.
			applyRotation(0, 90, 180, 0);
		}else if(share.equals(v)){
			showShareConfirmDialog();
		}else if(back.equals(v)){
			back();
		}else if(shareIntroduction.equals(v)){
			//共有説明画面への遷移
		  Intent intent = new Intent( this, ShareIntroductionActivity.class );
		  intent.putExtra("ScrapId", getIntentScrapId);
			startActivity(intent);
			finish();
		}
	}

	private void applyRotation(float start, float mid, float end, float depth){
		// The pivot is the container's centre, taken at each flip: a 480-wide container gives
		// centerX 240. The fields are kept for the second half.
		centerX = container.getWidth() /2.0f;
		centerY = container.getHeight()/2.0f;

		Rotate3dAnimation rot = new Rotate3dAnimation(start, mid, centerX, centerY, depth, true);
		rot.setDuration(DURATION);
		rot.setInterpolator(new AccelerateInterpolator());
		rot.setAnimationListener(new DisplayNextView(mid, end, depth));
		container.startAnimation(rot);
	}

	/**
     * ハードキーを押下した時に呼び出されます。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean action = false;
        // The back key saves and navigates through back() and is then still passed to super; the
        // menu key goes straight to super.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                action = super.onKeyDown(keyCode, event);
            } else {
            	back();
                action = super.onKeyDown(keyCode, event);
            }
        } else {
            action = super.onKeyDown(keyCode, event);
        }
        return action;
    }


	private void back() {
		// The memo is saved before leaving, so edits on the back face are not lost.
		memoSave();
		Intent intent = new Intent( this, HomeSearchActivity.class );
		// tagid and position go back unchanged, as received from the intent.
		intent.putExtra("tagid", tagid);
		intent.putExtra("position",position);
		image.memoryfree();
		startActivity(intent);
		finish();

	}


	private void showShareConfirmDialog() {
		// The share size is the stored bitmap's own size, so sharePhoto only rescales when it
		// decodes from the file. Without a stored bitmap it is 0 x 0: sharePhoto reads the file
		// and keeps its size.
		int width = 0, height = 0;
		// With no stored bitmap, the getWidth call throws and the size stays 0 x 0.
		try {
			Bitmap bmp = mPhotoData.getPhotoBitmap();
			width = bmp.getWidth();
			height = bmp.getHeight();
		} catch (NullPointerException npe) {
		}
		sharePhoto(width, height);
	}


	/**
	 * Shares the photo as a quality-100 JPEG named "AnyWhereScanner<id>.jpg". On OutOfMemoryError
	 * or ShareFailedException it recycles whatever bitmaps exist; only a share failure, a photo
	 * that can't be read included, shows a toast.
	 */
	private void sharePhoto(int imageWidth, int imageHeight) {
		Bitmap bmp = null;
		Bitmap tmpBmp = null;
		try {
			try	{
				tmpBmp = mPhotoData.getPhotoBitmap();
			}
			catch ( NullPointerException npe ){
				// 保持しているBitmapが取れない場合はファイルから読み込む
				System.gc();
				FileInputStream fileStream = null;
				try{
					fileStream = new FileInputStream(mPhotoData.getFilepath());
					BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					System.gc();
					tmpBmp =BitmapFactory.decodeStream(bufferedStream, null, options);
				}
				catch ( NullPointerException input_npe ){
	      			System.gc();
				}
				catch (FileNotFoundException e) {
					npe.printStackTrace();
				}
				finally {
					if (fileStream != null) {
						try { fileStream.close(); } catch (Exception e) {}
					}
				}
			}
			// Null here covers a missing file, a failed decode and a missing photo record.
			if (tmpBmp == null) {
				throw new ShareFailedException();
			}
			// Scaling needs a nonzero requested width and a size that differs: with 0 x 0 the
			// bitmap is shared as read.
			if ((imageWidth != 0) && ((tmpBmp.getWidth() != imageWidth)
					|| (tmpBmp.getHeight() != imageHeight))) {
				// Once the scaled copy exists, the source is recycled and only the copy is shared.
				bmp = Bitmap.createScaledBitmap(tmpBmp, imageWidth, imageHeight, true);
				tmpBmp.recycle();
			} else {
				bmp = tmpBmp;
			}
			ShareHelper shareHelper = new ShareHelper(this);
			// With scrap id 12, the file is named "AnyWhereScanner12.jpg".
			shareHelper.shareImage("AnyWhereScanner" + getIntentScrapId + ".jpg", bmp, 100, Bitmap.CompressFormat.JPEG);
			bmp.recycle();
			tmpBmp.recycle();
			System.gc();
		} catch (OutOfMemoryError e) {
			// Running out of memory only frees the bitmaps; no toast is shown.
			if (bmp != null) {
				bmp.recycle();
			}
			if (tmpBmp != null) {
				tmpBmp.recycle();
			}

		} catch (ShareFailedException e) {
			if (bmp != null) {
				bmp.recycle();
			}
			if (tmpBmp != null) {
				tmpBmp.recycle();
			}

			Toast.makeText(this, R.string.error_share, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * At the end of the first half of the flip, it swaps which face is visible and starts the
	 * second half from the same pivot.
	 */
	private class DisplayNextView implements Animation.AnimationListener {
		private float mid = -90;
		private float end = 0;
		private float depth;
		public DisplayNextView(float mid,float end, float depth) {
			this.depth = depth;
		}
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting defers the swap and the new animation until after this callback returns, on
			// the container's thread.
			container.post(new Runnable() {
				public void run() {

					if(isFront){
						image.setVisibility(View.GONE);
						// The "no image" state is saved here so that flipping back restores it
						// rather than forcing it visible.
						noImageVisibility = noImageTitle.getVisibility();
						noImageTitle.setVisibility(View.GONE);
						backMemo.setVisibility(View.VISIBLE);
						isFront = false;
					}else{
						image.setVisibility(View.VISIBLE);
						noImageTitle.setVisibility(noImageVisibility);
						backMemo.setVisibility(View.GONE);
						isFront = true ;
					}

					// mid and end are the fields' -90 and 0, so the second half turns from edge-on
					// back to flat.
					Rotate3dAnimation rot = new Rotate3dAnimation(mid,end, centerX, centerY, depth, false);
					rot.setDuration(DURATION);
					rot.setInterpolator(new AccelerateInterpolator());
					container.startAnimation(rot);
				}
			});
		}
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
