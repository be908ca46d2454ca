/*
 * Fits a bitmap into a window of given size and maps a rectangle selected in the window back into
 * bitmap pixels for cropping. The constructor compares aspect ratios to decide whether width or
 * height limits the fit. windowTrimming centers the bitmap in the window, scaling it down only
 * when the limiting side is larger, and records that scale in trimmingPercent; startTrimming
 * undoes a scale factor around the centers to get the crop rectangle. Both methods write into and
 * return the same mRect, so a result kept by a caller is overwritten by the next call.
 */
package jp.qualevel.anywherescannerfree.model;

import android.graphics.Rect;

import jp.qualevel.anywherescannerfree.util.Logger;

public class TrimmingData {
    //画像を、キャプチャーエリアの中の画像と判定する為の各ポイントの計算をする

    private int bitmapWidth, bitmapHeight, windowWidth, windowHeight;
    /**
     * false when the bitmap is at least as wide for its height as the window, so its width limits
     * the fit; true when its height does.
     */
    private boolean width_or_height = false;
    private float bitmap_to_window;
    private Rect mRect;

    private int imageX, imageY;
    /**
     * Written only by windowTrimming when it shrinks the bitmap; in every other case it keeps its
     * previous value, initially 0.
     */
    private float trimmingPercent = 0;

    public TrimmingData(int BW, int BH, int WW, int WH) {
        this.bitmapWidth = BW;
        this.bitmapHeight = BH;
        this.windowWidth = WW;
        this.windowHeight = WH;

        mRect = new Rect();

        // Example: a 4000x3000 bitmap (ratio 1.33) in a 1080x1920 window (0.56) gives false, the
        // width-limited branch.
        if (((float) bitmapWidth / (float) bitmapHeight) >= ((float) windowWidth / (float) windowHeight)) {
            width_or_height = false;
        } else {
            width_or_height = true;
        }
    }

    public float getTrimmingPercent() {
        return trimmingPercent;
    }

    public void setTrimmingPercent(float trimmingPercent) {
        this.trimmingPercent = trimmingPercent;
    }

    public Rect windowTrimming() {

        if (width_or_height == false) {
            // Equal widths need only vertical centering and no scaling.
            if (bitmapWidth == windowWidth) {
                mRect.left = 0;
                mRect.right = bitmapWidth;
                mRect.top = (windowHeight - bitmapHeight) / 2;
                mRect.bottom = mRect.top + bitmapHeight;
            } else if (bitmapWidth > windowWidth) {
                Logger.e("width");
                mRect.left = 0;
                mRect.right = windowWidth;
                // The multiply comes before the integer divide to keep precision. Example, bitmap
                // 4000x3000 in window 1080x1920: scaled height 3000*1080/4000 = 810, top
                // (1920-810)/2 = 555, bottom 1365, and trimmingPercent 1080/4000 = 0.27.
                mRect.top = (windowHeight - (bitmapHeight * windowWidth) / bitmapWidth) / 2;
                mRect.bottom = mRect.top + (bitmapHeight * windowWidth) / bitmapWidth;

                trimmingPercent = (float) windowWidth / (float) bitmapWidth;

            } else {
                // Smaller than the window in both directions: centered at natural size, with
                // trimmingPercent left unchanged.
                mRect.left = (windowWidth - bitmapWidth) / 2;
                mRect.right = mRect.left + bitmapWidth;
                mRect.top = (windowHeight - bitmapHeight) / 2;
                mRect.bottom = mRect.top + bitmapHeight;
            }
        } else {
            if (bitmapHeight == windowHeight) {
                mRect.left = (windowWidth - bitmapWidth) / 2;
                mRect.right = mRect.left + bitmapWidth;
                mRect.top = 0;
                mRect.bottom = bitmapHeight;
            } else if (bitmapHeight > windowHeight) {
                Logger.e("height");
                // Example, bitmap 1000x4000 in window 1080x1920: scaled width 1000*1920/4000 =
                // 480, left (1080-480)/2 = 300, right 780, trimmingPercent 1920/4000 = 0.48.
                mRect.left = (windowWidth - (bitmapWidth * windowHeight) / bitmapHeight) / 2;
                mRect.right = mRect.left + (bitmapWidth * windowHeight) / bitmapHeight;
                mRect.top = 0;
                mRect.bottom = windowHeight;
                trimmingPercent = (float) windowHeight / (float) bitmapHeight;
            } else {
                mRect.left = (windowWidth - bitmapWidth) / 2;
                mRect.right = mRect.left + bitmapWidth;
                mRect.top = (windowHeight - bitmapHeight) / 2;
                mRect.bottom = mRect.top + bitmapHeight;
            }
        }
        return mRect;
    }

    /**
     * percent is window pixels per bitmap pixel and must be nonzero, since a zero makes the float
     * divisions infinite. Half the selection size is divided by percent around the bitmap center,
     * then the selection's offset from the window center, also divided by percent, is subtracted.
     */
    public Rect startTrimming(Rect windowRect, int imageX, int imageY, float percent) {
        this.imageX = imageX;
        this.imageY = imageY;
        int BitmapCenterWidth = bitmapWidth / 2;
        int BitmapCenterHeight = bitmapHeight / 2;
        int CenterWidth = (windowRect.right + windowRect.left) / 2;
        int CenterHeight = (windowRect.bottom + windowRect.top) / 2;
        // Positive when the selection's center lies left of, or above, the window center.
        int displacementWidth = windowWidth / 2 - CenterWidth;
        int displacementHeight = windowHeight / 2 - CenterHeight;

        Logger.e("windowRect:" + windowRect);
        Logger.e("percent:" + percent);
        // Half sizes use integer division before the float divide. Example: with the 4000x3000
        // bitmap, percent 0.27 and the selection 0,555 to 1080,1365, both offsets are 0 and the
        // result is about 0 to 4000 across and 0 to 3000 down, the whole bitmap; the int casts
        // truncate toward zero.
        mRect.left = (int) (BitmapCenterWidth - (windowRect.right - windowRect.left) / 2 / percent - displacementWidth / percent);
        mRect.right = (int) (BitmapCenterWidth + (windowRect.right - windowRect.left) / 2 / percent - displacementWidth / percent);
        mRect.top = (int) (BitmapCenterHeight - (windowRect.bottom - windowRect.top) / 2 / percent - displacementHeight / percent);
        mRect.bottom = (int) (BitmapCenterHeight + (windowRect.bottom - windowRect.top) / 2 / percent - displacementHeight / percent);

        return mRect;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    public float getBitmap_to_window() {
        return bitmap_to_window;
    }

    public void setBitmap_to_window(float bitmap_to_window) {
        this.bitmap_to_window = bitmap_to_window;
    }

    public Rect getmRect() {
        return mRect;
    }

    public void setmRect(Rect mRect) {
        this.mRect = mRect;
    }
}
