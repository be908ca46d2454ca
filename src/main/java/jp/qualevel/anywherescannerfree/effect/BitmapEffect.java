/*
 * Applies a native effect to a bitmap in place. setNativeEffect copies the input into a mutable
 * bitmap of the chosen config, passes that copy to the native method, reads its pixels back and
 * writes them into the original. Calls that lock on the same view run one at a time.
 */
package jp.qualevel.anywherescannerfree.effect;

import android.graphics.Bitmap;
import android.view.View;

//noinspection JniMissingFunction
public class BitmapEffect {

	public static final int HIGH_SHARP = 0;
	public static final int LOW_SHARP = 1;

	static {
		// Runs once when the class loads, so the native library is present before effectNative can
		// be called.
		System.loadLibrary("bitmap");
	}

    public int summaryRed; //仮のRED
    public int summaryGreen; //仮のGREEN
    public int summaryBlue; //仮のBLUE
    public int availablePixelCount = 0; //有効画素数

    //9分割したエリア毎の色平均
    public int[] grid9Red = new int[9];
    public int[] grid9Green = new int[9];
    public int[] grid9Blue = new int[9];

    private Bitmap mBitmap = null;

    /**
     * ネイティブ読み出し
     *
     * @param bmp エフェクトを適用するBitmap
     * @param lockView synchronize用のView
     * @param memoryflag true:ARGB_8888でコピー false:RGB_565でコピー
     */
    public void setNativeEffect(Bitmap bmp, View lockView, boolean memoryflag) {

        synchronized (lockView) {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            // Holds one ARGB int per pixel, for example 5000 ints for a 100x50 bitmap.
            int[] pixels = new int[width * height];
            if (memoryflag) {
                mBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                mBitmap = bmp.copy(Bitmap.Config.RGB_565, true);
            }
            effectNative(mBitmap);

            mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            // The copy is only a work buffer. After its pixels are read it is recycled, and the
            // result lives on in bmp.
            mBitmap.recycle();
            // Android's setPixels needs bmp to be mutable.
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    private native void effectNative(Bitmap bitmap);

}
