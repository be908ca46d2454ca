package jp.qualevel.anywherescannerfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Locale;

/**
 * 共有説明画面を表示します.
 *
 */
public class ShareIntroductionActivity extends Activity implements View.OnClickListener{
	//各ボタン設定
	private ImageButton back, toshare;
	private ImageView guide;
	/**
	 * Long.MAX_VALUE marks "no scrap id received", which sends back navigation to the list.
	 */
	private long scrapid = Long.MAX_VALUE;
	private static String filename = " ";

	/**
	 * 名前の取得します.
	 *
	 * @return the filename
	 */
	public static String getfilename(){
		return filename;
	}

	@Override
	public void onPause(){
		super.onPause();
		System.gc();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//タイトルバー削除
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.shareintroduction);

		back = (ImageButton)findViewById(R.id.back);
		toshare = (ImageButton)findViewById(R.id.toshare);
		back.setOnClickListener(this);
		toshare.setOnClickListener(this);

		guide = (ImageView)findViewById(R.id.base);
		// Locale.JAPAN is ja_JP, so any other locale, including Japanese with no country, gets the
		// English art.
		if(!Locale.JAPAN.equals(Locale.getDefault())){
			guide.setImageResource(R.drawable.guide_english);
			toshare.setBackgroundResource(R.drawable.button_state_gotoshare_english);
		}

		// The default keeps the marker when the caller passed no id.
		scrapid = getIntent().getLongExtra("ScrapId", Long.MAX_VALUE);
	}

	@Override
	public void onClick(View v) {
		// The on-screen back button goes where the back key goes: to the list when scrapid still
		// holds the Long.MAX_VALUE marker.
		if(back.equals(v)){
			Intent intent = new Intent( this, scrapid == Long.MAX_VALUE ? HomeSearchActivity.class : DetailActivity.class );
			// The id is added for both targets, including the list screen.
			intent.putExtra("ScrapId", scrapid);
			startActivity(intent);
			finish();
		}
		else if(toshare.equals(v)){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=jp.qualevel.anywherescanner"));
			startActivity(intent);
		}
	}

	/**
     * ハードキーを押下した時に呼び出されます。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean action = false;
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                action = super.onKeyDown(keyCode, event);
            } else {
                // Uses the same choice as the on-screen back button.
                if(scrapid == Long.MAX_VALUE){
    				Intent intent = new Intent( this, HomeSearchActivity.class );
    				startActivity(intent);
    				finish();
                }else{
        			Intent intent = new Intent( this, DetailActivity.class );
        			intent.putExtra("ScrapId", scrapid);
    				startActivity(intent);
    				finish();
                }
                // The key still goes to super after this screen has started the next one and
                // finished.
                action = super.onKeyDown(keyCode, event);
            }
        } else {
            action = super.onKeyDown(keyCode, event);
        }
        return action;
    }
}
