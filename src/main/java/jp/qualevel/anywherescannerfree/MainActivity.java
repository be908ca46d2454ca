package jp.qualevel.anywherescannerfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.qualevel.anywherescannerfree.database.DataBaseOpenHelper;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.InitializeDatabaseAsyncTask;

/**
 * The Class MainActivity.<br>
 * タイトルアニメーションが終了したら画面遷移を行う。<br>
 * タイトル表示時間を過ぎた場合、処理中でもループ処理を終了し、画面遷移を行う。<br>
 *
 */
public class MainActivity extends Activity implements Runnable {

	/** 画面遷移の有無を保持する. true->遷移済み/false->未遷移 */
	private boolean nextflag = false;

	/** 画面遷移までの開始時間を保持する. */
	private long startTime;

	/** タイトル表示時間. */
	private static final long LOOP_TIMEOUT = 2000;

	/** スレッド. */
	private Thread mThread;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Screen that shows the title animation and then, after 2000 ms, moves on to
		// HomeSearchActivity.
		super.onCreate(savedInstanceState);

		// DBの初期化
		initDatabase();

		// タイトルバーの非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ステータスバーの非表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// noinspection deprecation
		WindowManager wm = getWindowManager();
		Display disp = wm.getDefaultDisplay();
		// Stores the full display size in Common before any later screen reads it.
		Common.setWINDOWSIZE_WIDTH_AND_HEIGHT(this, disp.getWidth(), disp.getHeight());

		// レイアウト表示
		setContentView(R.layout.main);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The title starts once, when the window first gains focus; later focus changes leave the
		// running timer alone.
		if (hasFocus && mThread == null) {
			startTitleAnimation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A title left before its time (back, or the screen destroyed) opens no next screen.
		synchronized (this) {
			nextflag = true;
		}
	}

	/** データベースの初期化を行う. */
	private void initDatabase() {
		DataBaseOpenHelper dataBaseOpenHelper = new DataBaseOpenHelper (this);
		// Initialises the database when the file is missing or the initialised flag is not set. It
		// runs asynchronously, and the listener is empty, so the title screen does not wait for
		// it.
		if(!dataBaseOpenHelper.isDataBaseExists() || !Common.isDatabaseInitialized(this)) {
			InitializeDatabaseAsyncTask task = new InitializeDatabaseAsyncTask(this);
			task.setOnCompleteListener(new InitializeDatabaseAsyncTask.OnCompleteListener() {
				@Override
				public void onComplete(){
				}
			});
			task.execute();
		}
	}

	/** タイトルアニメーションを開始する. */
	private void startTitleAnimation() {

		// アニメーション開始
		ImageView imgDragon = (ImageView) findViewById(R.id.img_title_anim);
		AnimationDrawable frameAnimation = (AnimationDrawable) imgDragon.getBackground();
		// One-shot, so the animation stops on its last frame.
		frameAnimation.setOneShot(true);
		frameAnimation.start();

		// アニメーション開始時間の取得
		startTime = System.currentTimeMillis();
		mThread = new Thread(this);

		// スレッドの開始
		mThread.start();
	}

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		// Busy-waits off the UI thread until more than 2000 ms have passed since startTime.
		while (true) {
			if (System.currentTimeMillis() - startTime > LOOP_TIMEOUT) {
				break;
			}
		}
		// The check and the set are one step, so the next screen opens at most once.
		synchronized (this) {
			if (!nextflag) {
				nextActivity();
			}
			nextflag = true;
		}

	}

	/**
	 * 次の画面を表示します.
	 */
	private void nextActivity() {
		Intent intent = new Intent(this, HomeSearchActivity.class);
		startActivity(intent);
		finish();

	}
}
