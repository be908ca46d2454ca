package jp.qualevel.anywherescannerfree.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * ディスプレイ関連操作ユーティリティ
 */
public class DisplayUtil {
	
	private Context mContext;
	private Resources mResources;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public DisplayUtil(Context context) {
		
		mContext = context;
		mResources = context.getResources();
	}
	
	/**
	 * ディスプレイ情報を取得する
	 * @return ディスプレイ
	 */
	public Display getDisplay() {
		
		// ディスプレイ情報を取得する
    	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    	return wm.getDefaultDisplay();
	}
	
	/**
	 * ディスプレイインフォ取得
	 * 
	 * @return ディスプレイインフォ
	 */
	public DisplayMetrics getDisplayMetrics() {
		
		return mResources.getDisplayMetrics();
	}
	
	/**
	 * DIPをピクセル数に変換する
	 * 
	 * @param dip dp
	 * @return ピクセル数
	 */
	public int dipToPixel(float dip) {
		
		final float scale = getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel. For example, 7
		// dp at density 1.5 is 10.5 + 0.5, which gives 11.
		return (int) (dip * scale + 0.5);
	}
	
	/**
	 * ピクセルをDIP数に変換する
	 * 
	 * @param pixel ピクセル数
	 * @return dp
	 */
	public float pixelToDip(int pixel) {
		
		final float scale = getDisplayMetrics().density;
		// Not rounded. For example, 10 px at density 1.5 gives about 6.67 dp.
		return pixel / scale;
	}
}
