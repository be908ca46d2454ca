/*
 * Shows the bundled help page full screen in a WebView built in code. The Japanese page is loaded
 * when the default locale equals Locale.JAPAN, and the English page otherwise.
 */
package jp.qualevel.anywherescannerfree;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Locale;

/** ヘルプを表示するためのActivityです。 */
public class HelpActivity extends Activity {

    private WebView mWebView;

    private static final String URL_EN = "file:///android_asset/help/index_en.html";
    private static final String URL_JA = "file:///android_asset/help/index_ja.html";


    /**
     * Used for both layout dimensions of the WebView.
     */
    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    @Override
    public void onCreate(final Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        /*
         * WebViewのインスタンスを生成
         */
        mWebView = new WebView(this);
        // Locale.JAPAN is ja_JP, so Japanese with another country or no country gets the English
        // page.
        if(Locale.JAPAN.equals(Locale.getDefault()))
        {
            /*
             * 表示するページのURLを指定します
             */
            mWebView.loadUrl(URL_JA);

        }else{
            mWebView.loadUrl(URL_EN);

        }

        /*
         * タイトルバーをなくします
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /*
         * ステータスバーをなくします
         */
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /*
         * WebViewのレイアウトを設定します
         */
        setContentView(mWebView, new ViewGroup.LayoutParams(WC, WC));

    }
}
