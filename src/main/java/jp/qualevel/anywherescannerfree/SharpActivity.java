/*
 * Shows a captured image decoded from the file path in the "key" extra and lets the user toggle a
 * blur-correction effect, rotate, crop or confirm it. onCreate loads the image into BaseView, then
 * either runs the effect at once (new capture, Scrapid extra absent so scrapid stays
 * Long.MAX_VALUE) or shows the rotation bar with the effect off (editing an existing scrap).
 * onClick routes every button: OK saves through ImageSaveAsyncTask, trimming forwards filename and
 * scrapid to TrimmingActivity. saveflag decides whether onPause starts its own save, and the
 * static filename and window size are read by other classes through the static getters.
 */
package jp.qualevel.anywherescannerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.qualevel.anywherescannerfree.task.EffectAsyncTask;
import jp.qualevel.anywherescannerfree.task.ImageSaveAsyncTask;
import jp.qualevel.anywherescannerfree.task.SharpRotationAsyncTask;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.Logger;
import jp.qualevel.anywherescannerfree.util.OnOutOfMemoryListener;
import jp.qualevel.anywherescannerfree.view.BaseView;

/**
 * 画像処理、決定ボタン表示用のメニュー、静止画像
 *
 */

public class SharpActivity extends Activity implements View.OnClickListener, OnOutOfMemoryListener{

	// ウィンドウサイズ（0）= 横、（1）= 縦
	public static final int WINDOWSIZE_WIDTH = 0; 
	public static final int WINDOWSIZE_HEIGHT = 1;

	// ウィンドウサイズ横幅
	private static int windowWidth = 0;
	// ウィンドウサイズ縦幅
	private static int windowHeight = 0;
	// 静止画ファイル名
	private static String filename = " ";
	// 保存フラグ
	private boolean saveflag = false;
	// スクラップID
	private long scrapid = Long.MAX_VALUE;
	// ボタン類を表示するLinearLayout
	private LinearLayout linear1;
	// ボタン類を表示するLinearLayout
	private LinearLayout linear2;
	// 上下の白い部分の高さをもつLinearLayout
	private LinearLayout linear3;
	// ぶれ補正ボタン
	private ImageButton sharp;
	// 決定ボタン
	private ImageButton ok;
	// トリミングボタン
	private ImageButton trimmingbutton;
	private ImageButton turn_left;
	private ImageButton turn_right;
	// キャンセルボタン
	private Button cancel;
	// ぶれ補正フラグ
	private boolean sharpflag = false;
	// 画像表示Viewクラス
	private BaseView baseView;
	// 画像の表示に用いるBitmap
	private Bitmap bitmap;
	// メニューID：ヘルプ
    private static final int MENU_HELP = Menu.FIRST;
    // メニューID：その他のアプリ
    private static final int MENU_APP = Menu.FIRST + 1;
    // Out Of Memory発生時のAlertDialog
	private AlertDialog mOutOfMemoryAlertDialog;

	/**
	 * Returns the path set by the latest onCreate; before any onCreate it is a single space.
	 */
	public static String getfilename(){
		return filename;
	}

	/**
	 * Any argument other than WINDOWSIZE_WIDTH returns the height, so callers need not pass
	 * exactly WINDOWSIZE_HEIGHT.
	 */
	public static int getWindowSize(int wh) {
		if (wh == WINDOWSIZE_WIDTH) {
			return windowWidth;
		} else {
			return windowHeight;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help)
				.setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, MENU_APP, Menu.NONE, R.string.menu_app)
				.setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case MENU_HELP:
		    Intent helpintent = new Intent(this, HelpActivity.class);
		    startActivity(helpintent); 
			break;
		case MENU_APP:
		    Uri uri = Uri.parse(Common.getAtlasAppsUrl());
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(intent); 
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// 画像を保存
		if (!saveflag) {
			// Passes false where the OK button passes true, so this automatic save differs from
			// the confirmed one.
			ImageSaveAsyncTask ias = new ImageSaveAsyncTask(baseView, this, false, scrapid);
			ias.execute(new String[] { filename });
		}
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(this);

        // タイトルバー消去
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = getWindowManager();
		Display disp = wm.getDefaultDisplay();

		windowWidth = disp.getWidth();
		// The height is derived from the width at a 3:4 ratio, not read from the display; a
		// 480-wide screen gives 640.
		windowHeight = (int) (disp.getWidth() * 1.3333334f);
		// 表示画面の上下の白い部分を算出
		int bars = (int) (disp.getHeight() - disp.getWidth() * 1.3333334f) / 2 + 2;

		setContentView(R.layout.sharp);

		// baseViewのサイズを設定し直し
		FrameLayout frame = (FrameLayout) findViewById(R.id.frame1);
		// Uses 1.33 rather than 1.3333334, so a 480-wide frame is 638 tall, two pixels shorter
		// than windowHeight.
		LinearLayout.LayoutParams linprm = new LinearLayout.LayoutParams(windowWidth, (int) (windowWidth * 1.33));
		frame.setLayoutParams(linprm);

		linear1 = (LinearLayout) findViewById(R.id.processlinear1);
		linear2 = (LinearLayout) findViewById(R.id.processlinear2);
		linear3 = (LinearLayout) findViewById(R.id.processlinear3);
		// 表示画面の縦が800以上なら
		if (disp.getHeight() >= 800) {
			// 上下の白い部分の高さをもつLinearLayoutの高さを設定
			FrameLayout.LayoutParams framelinparam = new FrameLayout.LayoutParams(windowWidth, bars);
			// Only displays at least 800 tall get the computed bar height; smaller ones keep the
			// layout's own sizes.
			linear1.setLayoutParams(framelinparam);
			LinearLayout.LayoutParams linearparam = new LinearLayout.LayoutParams(windowWidth,bars);
			linear2.setLayoutParams(linearparam);
		}
		// The rotation bar linear2 starts hidden and is shown only on the editing path.
		linear1.setVisibility(View.VISIBLE);
		linear2.setVisibility(View.INVISIBLE);
		linear3.setVisibility(View.GONE);

		// ぶれ補正ボタンの処理
		sharp = (ImageButton) findViewById(R.id.sharpbutton);
		sharp.setOnClickListener(this);
		// The "batu" icon marks the effect as applied (sharpflag true); "clear" marks it removed.
		sharp.setImageResource(R.drawable.icon_menu_batu);
        // turn_left
        turn_left = (ImageButton) findViewById(R.id.turn_left);
        turn_left.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SharpRotationAsyncTask srat = new SharpRotationAsyncTask(baseView, SharpActivity.this,
						true , linear2);
				srat.execute(new String[] {});
			}

        });
        // turn_right
        turn_right = (ImageButton) findViewById(R.id.turn_right);
        turn_right.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				SharpRotationAsyncTask srat = new SharpRotationAsyncTask(baseView, SharpActivity.this,
						false , linear2);
				srat.execute(new String[] {});
			}

        });

		// 補正キャンセルボタンの処理
		cancel = (Button) findViewById(R.id.cancel);
		// 決定ボタンの処理
		ok = (ImageButton) findViewById(R.id.done);
		// トリミングボタンの処理
		trimmingbutton = (ImageButton) findViewById(R.id.trimmingbutton);
		cancel.setOnClickListener(this);
		cancel.setVisibility(View.GONE);
		ok.setOnClickListener(this);
		trimmingbutton.setOnClickListener(this);

		// 画像を表示するViewの指定
		baseView = (BaseView) findViewById(R.id.base);
		// baseViewを表示
		baseView.setVisibility(View.VISIBLE);

		// インテントからファイル名を取得する
		Intent inte = getIntent();
		filename = inte.getStringExtra("key");
		// Long.MAX_VALUE is the marker for a new capture; any other value means an existing scrap
		// is being edited.
		scrapid = inte.getLongExtra("Scrapid", Long.MAX_VALUE);

		Log.e("filename", filename);

		// 撮影した画像をBitmapに格納
		FileInputStream fi = null;
		try {

			System.gc();
			fi = new FileInputStream(filename);
			BufferedInputStream bi = new BufferedInputStream(fi);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving the decoded size.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(bi, null, options);

			// ビットマップを表示モードに
			baseView.setBitmap(bitmap);

			// The local bitmap is recycled right after being handed to BaseView, so this field
			// must not be drawn from afterwards.
			bitmap.recycle();
			System.gc();

			fi.close();
			bi.close();

		}catch (OutOfMemoryError e){
			// Both out-of-memory and a missing file show the dialog and return early, leaving
			// saveflag false and skipping the effect setup.
			Logger.e("out-5");
			onOutOfMemory();
			return;
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			onOutOfMemory();
			return;
		}catch (IOException e) {
			// A read error is only printed; setup continues as if the image had loaded.
			e.printStackTrace();
		} finally {
			try { if (fi != null) fi.close(); } catch (IOException e) {}
		}

		sharpflag = true;
		// 上記操作終了
		saveflag = true;
		System.gc();
		// ２度目以降の画像加工は、前の段階の画像から処理を行う
		if (scrapid != Long.MAX_VALUE) {
			// Editing path: the rotation bar is shown and the effect starts off, so the toggle's
			// next tap applies it.
			linear2.setVisibility(View.VISIBLE);
			sharp.setImageResource(R.drawable.icon_menu_clear);
			sharpflag = false;
		}else{
			sharp();
		}

	}

	// ぶれ補正処理
	private void sharp() {
		System.gc();

		// The task receives 0L, and invalidate runs immediately rather than after the task
		// finishes.
		EffectAsyncTask effectTask = new EffectAsyncTask(this, baseView);
		effectTask.execute(0L);
		baseView.invalidate();
	}

	// ボタンの処理
	public void onClick(View v) {
		// ぶれ補正ボタンを押したら
		if (v == sharp) {
			// 全てのフィルタを外す
			if (!sharpflag) {
			   	// Re-applying the effect hides the rotation bar; removing it cancels the effect on
			   	// BaseView but leaves the bar hidden.
			   	linear2.setVisibility(View.INVISIBLE);
				sharp();
				sharp.setImageResource(R.drawable.icon_menu_batu);
				sharpflag = true;
			}else{
				baseView.cancelEffect();
				baseView.invalidate();
				sharp.setImageResource(R.drawable.icon_menu_clear);
				sharpflag = false;
			}
		}// キャンセルボタンを押したら
		else if (v == cancel) {
			cancel.setVisibility(View.GONE);
		} // 決定ボタンを押したら
		else if (v == ok) {
			// 保存フラグｏｎ
			saveflag = true;
			// 画像ファイルを保存する
			ImageSaveAsyncTask ias = new ImageSaveAsyncTask(baseView, this, true, scrapid);
			// saveflag is set before the save starts, so the later onPause does not start a second
			// save.
			ias.execute(new String[] { filename });
		} // トリミングボタンを押したら
		else if (v == trimmingbutton) {
			// BaseView data is cleared before leaving, and filename and scrapid are forwarded
			// under the same extra keys this activity reads.
			baseView.clearData();
			// 画像を切り取りアクティビティへ飛ばす
			Intent inte = new Intent(this, TrimmingActivity.class);
			inte.putExtra("key", filename);
			inte.putExtra("Scrapid", scrapid);
			startActivity(inte);
			finish();
		}
	}

	@Override
	public void onOutOfMemory() {
		try {
			// The dialog is shown only if not already visible; any exception while showing it is
			// ignored.
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
				System.gc();
			}
		} catch (Exception e) {}
	}

	// 戻るボタン配置
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_MENU)) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				// The menu key keeps the default handling; only back is redirected.
				return super.onKeyDown(keyCode, event);
			} else {
				// 新規ページの場合
				if (scrapid == Long.MAX_VALUE) {
					baseView.clearData();
					// カメラアクティビティへ
					Intent inte = new Intent(this, CameraActivity.class);
					startActivity(inte);
					finish();
					// 編集の場合
				} else {
					baseView.clearData();
					// 編集画面へ
					Intent inte = new Intent(this, TextManageActivity.class);
					inte.putExtra("ScrapId", scrapid);
					startActivity(inte);
					finish();
				}
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
