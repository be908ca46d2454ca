/*
 * Shows a bitmap fitted to the window and can play a "scan" animation that reveals it from top to
 * bottom over a base copy. setBitmap stores two mutable copies: bitmap, which is the one displayed
 * and edited, and basebitmap, which cancelEffect uses to restore bitmap. A normal onDraw computes
 * the letterbox bounds into left, top, right and bottom, and scan drawing reuses the bounds from
 * the last normal draw. rotation turns both copies, so they keep the same size.
 */
package jp.qualevel.anywherescannerfree.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.qualevel.anywherescannerfree.SharpActivity;

public class BaseView extends View {
	private Bitmap bitmap;
	private Bitmap basebitmap;
	/**
	 * Number of source-bitmap rows revealed on each animation tick.
	 */
	private int scrollheight = 30;	//コマ送りの１コマ
	/**
	 * Rows of bitmap revealed so far; onDraw uses it as the height of the source rectangle during
	 * a scan.
	 */
	private int scrollY = 0;
	
	private Runnable scanTask;	//スキャンアニメーション
	private boolean scanflag = false;

	private Handler mHandler = new Handler();
	private Matrix matrix;
	private Drawable mBitmapDrawable; 
	private int left = 0;
	private int top = 0;
	private int right = 0;
	private int bottom = 0;

	private Paint mBitmapPaint;
	private float rotation = 0;

	private int windowWidth ;
	private int windowHeight ;
	/**
	 * Window height divided by bitmap height, recomputed on each normal draw.
	 */
	float perHeight = (float) 1.0;
	public BaseView(Context _c){
		super(_c);
		init();
		setWillNotDraw(false);
	}

	public BaseView(Context _c,AttributeSet _a){
		super(_c,_a);
		init();
		setWillNotDraw(false);

	}

	/**
	 * スキャンアニメーション
	 */
	public void scanPlay(final LinearLayout linear){
		//スキャンアニメーション初期化
		scrollY = 0;
		scanAnimation(linear);
	}

	/**
	 * スキャンアニメーション
	 * 
	 */
	private void scanAnimation(final LinearLayout linear){
		// The task reposts itself every 100 ms before checking for the end. For a 640-row bitmap,
		// scrollY reaches 660 on tick 22 (630 on tick 21 is not yet over), and that tick shows the
		// layout and stops.
		scanTask = new Runnable(){
			public void run() { 
				try{
					scanflag = true;
					scrollY +=scrollheight;            
					mHandler.postDelayed(scanTask, 100);
					invalidate();
					if(scrollY>bitmap.getHeight()){
						linear.setVisibility(View.VISIBLE);
						scrollY=bitmap.getHeight();
						invalidate();
						// The post made at the top of this run is already queued, so removing it
						// is what stops the loop.
						mHandler.removeCallbacks(scanTask);
						scanflag = false;
						scrollY = 0 ;
					}
				}catch(Exception e){

				}
			} 
		};
		mHandler.postDelayed(scanTask, 50);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bmp) {
		// The copies are mutable, and they are separate from the caller's bitmap and from each
		// other.
		this.bitmap =bmp.copy(bmp.getConfig(), true);
		this.basebitmap =bmp.copy(bmp.getConfig(), true);

		invalidate();
	}

	/**
	 * 画像効果キャンセル処理
	 */
	public void cancelEffect(){
		// Discards the edited copy and rebuilds it from basebitmap, so any effect applied to
		// bitmap is undone.
		bitmap.recycle();
		bitmap = null;    	
		this.bitmap = this.basebitmap.copy(this.basebitmap.getConfig(), true);
	}
	/**
	 * After this both fields are null, and onDraw cannot run until setBitmap is called again.
	 */
	public void clearData(){
		if(!bitmap.isRecycled()){
			bitmap.recycle();	            	  
		}

		if(!basebitmap.isRecycled()){
			basebitmap.recycle();
		}
		bitmap = null;
		basebitmap = null;
	}
	public void rotation(boolean left_turn){
		if (left_turn) {
			rotation = -90;
		} else {
			rotation = 90;
		}
		matrix = new Matrix();
		matrix.postRotate(rotation);
		// A ±90 degree rotation swaps width and height, so the next onDraw may choose a different
		// fit branch.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		basebitmap = Bitmap.createBitmap(basebitmap, 0, 0, basebitmap.getWidth(), basebitmap.getHeight(), matrix, true);
		invalidate();
	}

	public void init() {
		windowWidth = SharpActivity.getWindowSize(SharpActivity.WINDOWSIZE_WIDTH);
		windowHeight = SharpActivity.getWindowSize(SharpActivity.WINDOWSIZE_HEIGHT);
		mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mBitmapPaint.setAntiAlias(true);
		// bitmap is still null at construction; onDraw builds a fresh drawable from the current
		// bitmap on every normal draw.
		mBitmapDrawable = new BitmapDrawable(bitmap);
		matrix = new Matrix();
		matrix.postRotate(rotation);

		setFocusable(true);
		requestFocus();	    	
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(scanflag){
			canvas.drawBitmap(basebitmap, new Rect(0, 0, basebitmap.getWidth(), basebitmap.getHeight()), new Rect(left, top, right, bottom), mBitmapPaint);
			// Draws the top scrollY rows, scaled to the same share of the destination height.
			// Example: height 640, destination 800 tall, scrollY 320 gives 400 pixels.
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), scrollY), new Rect(left, top, right, top+((int)((float)(scrollY*(bottom-top))/bitmap.getHeight()))), mBitmapPaint);
		}else{
			mBitmapDrawable = new BitmapDrawable(bitmap);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			//縦長の場合(縦が端末サイズ)
			if(width==480 && height==640){
				left	= 0;
				top		= 0;
				right	= windowWidth;
				bottom	= windowHeight;
				perHeight = ((float)windowHeight)/height;
		    	   mBitmapDrawable.setBounds(left, top, right, bottom);

			}else{
				// per is width over height, and 0.75 is the 3:4 ratio. Example: 1000x500 in a
				// 480x800 window gives per 2, a drawn height of 240, top 280 and bottom 520.
				float per =(float)width/height; 
				if(per>(float)0.75) { //横が長い場合(横が端末サイズ)
					left	= 0;
					top		= (int)( (windowHeight - (windowWidth/per))/2 );
					right	= windowWidth;
					bottom	= top + ((int)(windowWidth/per));
					perHeight = ((float)windowHeight)/height;
			    	   mBitmapDrawable.setBounds(left, top, right, bottom);

				}else{					//縦が長い場合(縦が端末サイズ)
					// Example: 300x800 in a 480x800 window gives per 0.375, a drawn width of 300,
					// left 90 and right 390.
					left	= (int)( (windowWidth - (windowHeight*per))/2 );
					top		= 0;
					right	= left + ((int)(windowHeight*per));
					bottom	= windowHeight;
					perHeight = ((float)windowHeight)/height;
			    	   mBitmapDrawable.setBounds(left, top, right, bottom);
				}
			}
			mBitmapDrawable.draw(canvas);
		}
	}
}
