/*
 * Lets the user choose a crop rectangle over an image and hands the cropped bitmap to
 * TrimmingAsyncTask for saving. The image comes either from another app through ACTION_SEND (read
 * from the EXTRA_STREAM Uri and shown through OtherAppIntentBitmapAsyncTask, with filename
 * switched to Common.tmpfilepath) or from the file path in the "key" extra. Either way a
 * TrimmingData is built from picture and window sizes, and its windowTrimming rectangle sets up
 * the TrimmingView. done() decodes the file again, maps the view bounds to a source rectangle
 * through TrimmingData.startTrimming and draws that region into a new bitmap; blockDoubleClick
 * keeps a second tap from starting another crop while one runs.
 */
package jp.qualevel.anywherescannerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.qualevel.anywherescannerfree.model.TrimmingData;
import jp.qualevel.anywherescannerfree.task.OtherAppIntentBitmapAsyncTask;
import jp.qualevel.anywherescannerfree.task.TrimmingAsyncTask;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.OnOutOfMemoryListener;
import jp.qualevel.anywherescannerfree.view.TrimmingView;

/**
 * 画像を切り取り、保存アクティビティに飛ばすクラス
 *
 */
public class TrimmingActivity extends Activity implements OnOutOfMemoryListener{

	// ウィンドウサイズ（0）= 横、（1）= 縦
	public static final int WINDOWSIZE_WIDTH = 0; 
	public static final int WINDOWSIZE_HEIGHT = 1;

	// ウィンドウサイズ横幅
	private static int windowWidth = 0;
	// ウィンドウサイズ縦幅
	private static int windowHeight = 0;
	// 画像ファイルのパス
	private static String filename = " ";
	// 　画像表示ImageView
	private ImageView image;
	/**
	 * Long.MAX_VALUE, the default when the Scrapid extra is absent, means a new capture; retake
	 * uses it to choose the next screen.
	 */
	private long scrapid;
	/**
	 * getAction can return null; ACTION_SEND.equals(null) is false, so such intents take the file
	 * path branch.
	 */
	private String intentAction = " ";
	private TrimmingData mTrimmingData;// 切り取りのデータをあつかうクラス
	private TrimmingView mTrimminngView;//表示にかかわるクラス
	private AlertDialog mOutOfMemoryAlertDialog;
	// 決定ボタン二重処理防止フラグ
	private boolean blockDoubleClick = false;

	public static String getfilename(){
		return filename;
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.gc();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//タイトルバー消去
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = getWindowManager();
		Display disp = wm.getDefaultDisplay();

		//ウィンドウサイズをCommonクラスに格納
		Common.setWINDOWSIZE_WIDTH_AND_HEIGHT(this, disp.getWidth(), disp.getHeight());

		// The size is stored in Common and read back, so windowHeight here is the full display
		// height, unlike SharpActivity's 3:4 value.
		windowWidth = Common.getWINDOWSIZE_WIDTH(this);
		windowHeight = Common.getWINDOWSIZE_HEIGHT(this);

		//切り取りアクティビティのセットレイアウト
		setContentView(R.layout.trimming);
		//Out of Memory発生時に表示するダイアログ
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(this);

		// インテントからファイル名を取得する
		image = (ImageView) findViewById(R.id.textmanageImage);
		Intent inte = getIntent();
		filename = inte.getStringExtra("key");
		scrapid = inte.getLongExtra("Scrapid", Long.MAX_VALUE);
		intentAction = inte.getAction();
		// 他アプリからのインテントなら
		if ( Intent.ACTION_SEND.equals(intentAction) ){
			// Later steps (done and retake) read this path instead of the "key" extra.
			filename = Common.tmpfilepath;
			//Uriを取得
			Uri uri = (Uri)inte.getParcelableExtra(Intent.EXTRA_STREAM);
			//Bitmapを入れるための変数
			Bitmap bitmap = null;
			try {
				// Out-of-memory only shows the dialog here; the null check below then stops setup,
				// so no button listeners are attached.
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				//画像を処理しImageViewに適用するクラス
				OtherAppIntentBitmapAsyncTask mOtherAppIntentBitmapAsyncTask = new OtherAppIntentBitmapAsyncTask(this, image);
				mOtherAppIntentBitmapAsyncTask.execute(bitmap);
				System.gc();
			} catch (OutOfMemoryError e) {
				onOutOfMemory();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			}
			if (bitmap == null) {
				onOutOfMemory();
				return;
			}

			//取得したBitmapの画像サイズ
			int pictureWidth = bitmap.getWidth();
			int pictureHeight = bitmap.getHeight();
			//画像の縦、横のピクセルどちらも1300以上の場合は、リサイズする
			if(pictureWidth >= 1300 && pictureHeight >= 1300){
				float resizepercent = 1280f/pictureWidth;
				pictureWidth = 1280;
				pictureHeight = (int) (pictureHeight*resizepercent);
			}
			//トリミングを表示するView
			mTrimminngView = (TrimmingView) findViewById(R.id.trimmingView);
			//トリミングをあつかうクラス
			mTrimmingData = new TrimmingData(pictureWidth, pictureHeight, windowWidth, windowHeight);
			//ImageViewのレイアウトを設定
			mTrimminngView.setCloseRect(mTrimmingData.windowTrimming());
		}else{
			//読み込んだBitmap
			Bitmap bitmap = null;
			FileInputStream fi = null;
			// インスタンスからのファイルを取得
			try {
				System.gc();
				fi = new FileInputStream(filename);
				BufferedInputStream bi = new BufferedInputStream(fi);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeStream(bi, null, options);
				// The view gets a mutable copy because the decoded bitmap is recycled at the end
				// of this branch.
				image.setImageBitmap(bitmap.copy(bitmap.getConfig(), true));
				
				System.gc();
				fi.close();
				bi.close();
			}catch (OutOfMemoryError e) {
				onOutOfMemory();
				return;
			}catch (NullPointerException e) {
				onOutOfMemory();
				return;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				onOutOfMemory();
				return;
			}catch (IOException e) {
				// A read error is only printed, and setup continues with whatever bitmap was
				// decoded.
				e.printStackTrace();
			} finally {
				try { if (fi != null) fi.close(); } catch (IOException e) {}
			}

			//トリミングを表示するView
			mTrimminngView = (TrimmingView) findViewById(R.id.trimmingView);
			//トリミングをあつかうクラス
			mTrimmingData = new TrimmingData(bitmap.getWidth(), bitmap.getHeight(), windowWidth, windowHeight);
			//ImageViewのレイアウトを設定
			mTrimminngView.setCloseRect(mTrimmingData.windowTrimming());
			//bitmapを解放
			bitmap.recycle();
		}

		// もう一度撮影ボタンクリックリスナー
		Button retake = (Button) findViewById(R.id.retake);
		retake.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				//編集の場合は補正画面へ
				if (scrapid != Long.MAX_VALUE) {
					// Editing returns to the correction screen with the same path and scrap id;
					// new captures go back to the camera.
					Intent inte = new Intent(TrimmingActivity.this, SharpActivity.class);
					inte.putExtra("key",filename);
					inte.putExtra("Scrapid", scrapid);
					startActivity(inte);
					finish();
					//新規の場合はカメラアクティビティへ
				}else{
					Intent inte = new Intent(TrimmingActivity.this, CameraActivity.class);
					startActivity(inte);
					finish();
				}
			}

		});

		// 決定ボタンクリックリスナー
		Button done = (Button) findViewById(R.id.done);
		done.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// blockDoubleClick is cleared only when the save task completes or when done()
				// fails. Until then, further taps are ignored.
				if (!blockDoubleClick) {
					done();
				}
			}
		});
	}

	private void done(){

		//二重処理を防止
		blockDoubleClick = true;
		//トリミングViewの横幅
		int boundx = mTrimminngView.getBounds().right - mTrimminngView.getBounds().left;
		//トリミングViewの縦幅
		int boundy = mTrimminngView.getBounds().bottom - mTrimminngView.getBounds().top;
		// A percent of 0 means the frame was never resized, so the output keeps the view's size:
		// bounds 400x300 with percent 0.5 give an 800x600 output, with 0 they give 400x300.
		float resizeparcent = 1f;
		//もし、トリミングViewを触っていないならば、拡大処理をしない。
		if(mTrimmingData.getTrimmingPercent() != 0){
			resizeparcent = mTrimmingData.getTrimmingPercent();
		}


		System.gc();
		//実画像を切り取り用Bitmap
		Bitmap mBitmap;
		try {
			//切り取り用Bitmapの作成
			mBitmap = Bitmap.createBitmap((int)(boundx / resizeparcent), (int)(boundy / resizeparcent), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mBitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
				//実画像に白枠の変更が無ければ
				if (mTrimmingData.getTrimmingPercent() == 0) {
					FileInputStream fi = null;
					try {
						//画像を読み込み、切り取りをする
						System.gc();
						fi = new FileInputStream(filename);
						BufferedInputStream bi = new BufferedInputStream(fi);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap tmp = BitmapFactory.decodeStream(bi, null, options);
						// startTrimming maps the on-screen bounds and image offset to a rectangle
						// in the decoded image; scale 1 is used when the frame is untouched.
						Rect rect = mTrimmingData.startTrimming(mTrimminngView.getBounds(), mTrimminngView.imageXY()[0], mTrimminngView.imageXY()[1], 1);
						Rect rect2 = new Rect(0, 0, (int)(boundx / resizeparcent), (int)(boundy / resizeparcent));
						// drawBitmap scales the source rectangle into the whole output bitmap.
						canvas.drawBitmap(tmp, rect, rect2, paint);
					} catch (OutOfMemoryError e) {
						onOutOfMemory();
						blockDoubleClick = false;
						return;
					}catch (NullPointerException e) {
						onOutOfMemory();
						blockDoubleClick = false;
						return;
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						onOutOfMemory();
						blockDoubleClick = false;
						return;
					} finally {
						try { if (fi != null) fi.close(); } catch (IOException e) {}
					}

				} else {
					//実画像に白枠の変更があるとき
					Rect rect = mTrimmingData.startTrimming(mTrimminngView.getBounds(), mTrimminngView.imageXY()[0], mTrimminngView.imageXY()[1], mTrimmingData.getTrimmingPercent());
					FileInputStream fi = null, fi2 = null;
					try {
						fi = new FileInputStream(filename);
						BufferedInputStream bi = new BufferedInputStream(fi);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						System.gc();
						Bitmap tmp2 = BitmapFactory.decodeStream(bi, null, options);
						Rect rect2 = new Rect(0, 0, (int)(boundx / resizeparcent), (int)(boundy / resizeparcent));
						canvas.drawBitmap(tmp2, rect, rect2, paint);
					}catch(OutOfMemoryError e) {
						// On out-of-memory the file is decoded again as RGB_565, and the
						// ImageView's bitmap is dropped before drawing.
						try {
							//画像をRGB_565で読み込み直し、切り取りをする
							System.gc();
							fi2 = new FileInputStream(filename);
							BufferedInputStream bi2 = new BufferedInputStream(fi2);
							BitmapFactory.Options options2 = new BitmapFactory.Options();
							options2.inPreferredConfig = Bitmap.Config.RGB_565;
							Bitmap tmp = BitmapFactory.decodeStream(bi2, null, options2);
							Rect rect4 = new Rect(0, 0, (int)(boundx / resizeparcent), (int)(boundy / resizeparcent));
							image.setImageBitmap(null);
							canvas.drawBitmap(tmp, rect, rect4, paint);
							
							// Pixels are already copied into mBitmap, so the RGB_565 decode can be
							// recycled at once.
							if(!tmp.isRecycled()){
								tmp.recycle();
							}
							System.gc();
						} catch (OutOfMemoryError e2) {
							onOutOfMemory();
							blockDoubleClick = false;
							return;
						} catch (FileNotFoundException e2) {
							// A missing file on the retry is only printed, and the save below
							// still starts with mBitmap.
							e2.printStackTrace();
						}
					} catch (NullPointerException e) {
						onOutOfMemory();
						blockDoubleClick = false;
						return;
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						onOutOfMemory();
						blockDoubleClick = false;
						return;
					} finally {
						// Both streams are closed here, whichever decode path ran.
						try { if (fi != null) fi.close(); if (fi2 != null) fi2.close(); } catch (IOException e) {}
					}

				}

				//切り取り処理が終わったので、AsyncTaskのトリミング保存をキックする
				TrimmingAsyncTask mTrimmingAsyncTask = new TrimmingAsyncTask(this, mBitmap, scrapid);
				// The flag is cleared only when the save task reports completion, not when it is
				// started.
				mTrimmingAsyncTask.setOnCompleteListener(new TrimmingAsyncTask.OnCompleteListener() {
					@Override
					public void onComplete() {
						blockDoubleClick = false;
					}
				});
				// filename is passed to the task, which for shared images is Common.tmpfilepath.
				mTrimmingAsyncTask.execute(new String[] {filename});
		} catch (OutOfMemoryError e) {
			// Covers an allocation failure of the output bitmap before any decode.
			onOutOfMemory();
			blockDoubleClick = false;
		}
	}

	// 戻るボタン配置
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU) ) {
			if ( KeyEvent.KEYCODE_MENU == keyCode){
				return super.onKeyDown(keyCode, event);
			}else{
				//他アプリからのインテントでないなら
				if ( !Intent.ACTION_SEND.equals(intentAction) ){
					Intent inte = new Intent(this,CameraActivity.class);
					startActivity(inte);
					finish();
				}
				return super.onKeyDown(keyCode, event);
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onOutOfMemory() {
		try {
			// Shows the dialog only when not already visible; any exception while showing it is
			// ignored.
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
				System.gc();
			}
		} catch (Exception e) {}
	}
}
