/*
 * Draws a translucent white string from resources, rotated a quarter turn counter-clockwise, and
 * can schedule itself to be hidden after a delay. autoInvisible needs setHandlerAndTimer first: a
 * TimerTask on the given Timer fires after DELAY_TIME and posts a setVisibility(GONE) call to the
 * given Handler, keeping the view call off the timer thread. Each autoInvisible call cancels any
 * pending task, so only the latest schedule fires.
 */
package jp.qualevel.anywherescannerfree.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.util.Common;

public class ToastView extends View {

	Paint mPaint;

	/**
	 * Milliseconds from autoInvisible to the hide call.
	 */
	private long DELAY_TIME = 2000;
	private Context mContext;
	private Handler mHandler;
	private Timer mTimer;
	private TimerTask mTask;
	private Animation mAnimFadein;
	private Animation mAnimFadeout;
	/**
	 * Lets the inner Runnable reach this view.
	 */
	private View view;

	public ToastView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ToastView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		this.mHandler = null;
		this.mTimer = null;
		this.mTask = null;
		this.mAnimFadein = null;
		this.mAnimFadeout = null;
		this.view = this;
	}

	public void setHandlerAndTimer(Handler mHandler, Timer mTimer) {
		this.mHandler = mHandler;
		this.mTimer = mTimer;
	}

	public void setFadeinAnimation(Animation mAnimFadein) {
		this.mAnimFadein = mAnimFadein;
	}

	public void setFadeoutAnimation(Animation mAnimFadeout) {
		this.mAnimFadeout = mAnimFadeout;
	}

	private RectF prepareRestorePortrait(RectF rect) {
		float[] points = new float[] { rect.left, rect.top, rect.right, rect.top, rect.right,
				rect.bottom, rect.left, rect.bottom };

		Matrix matrix = new Matrix();
		float[] mapped = new float[8];
		// Shifts the rectangle left by the view's height so it lands on screen once the canvas is
		// rotated; with a 1000 px tall view and width 720, left 0 becomes -1000 and right 720
		// becomes -280. Only corners 0 and 2 are read back, since a translation keeps the
		// rectangle axis-aligned.
		matrix.preTranslate(-this.getHeight(), 0);
		matrix.mapPoints(mapped, points);
		return new RectF(mapped[0], mapped[1], mapped[4], mapped[5]);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// After rotating -90 degrees a canvas point (x, y) appears at screen (y, -x), so canvas x
		// must be negative to fall inside the view.
		canvas.rotate(-90);
		// The text size is 81 divided by Common.SCALE, and the text band is that size plus 10 px
		// tall.
		float textSize = 81.0f/Common.SCALE;
		RectF newRect = prepareRestorePortrait(new RectF(0, 0, Common.getWINDOWSIZE_WIDTH(mContext),
				textSize + 10));

		mPaint.setColor(Color.argb(192, 255, 255, 255));
		mPaint.setTextSize(textSize);
		String str = mContext.getResources().getString(R.string.now_saving);
		// Centring is estimated from the character count: half the text size per character in the
		// Japanese locale, a quarter otherwise. With size 40 and 5 characters, Japanese text
		// starts 100 px before the middle of the window width.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			canvas.drawText(str, newRect.left + Common.getWINDOWSIZE_WIDTH(mContext)/2
					- str.length() * (textSize / 2),
					textSize + 5, mPaint);
		} else {
			canvas.drawText(str, newRect.left + Common.getWINDOWSIZE_WIDTH(mContext)/2
					- str.length() * (textSize / 4),
					textSize+5, mPaint);			
		}
		
	}

	public void setVisibility(int visibility) {
	}

	public void autoInvisible() {
		// Cancelling first means repeated calls restart the delay instead of stacking tasks.
		stopAutoInvisible();
		mTask = new TimerTask() {
			@Override
			public void run() {
				// The timer runs on its own thread, so the view call is posted to the handler.
				mHandler.post(new Runnable() {
					public void run() {
						view.setVisibility(View.GONE);
					}
				});
			}
		};
		mTimer.schedule(mTask, DELAY_TIME);
	}

	public void stopAutoInvisible() {
		if (mTask != null) {
			mTask.cancel();
			// purge drops the cancelled task from the timer's queue.
			mTimer.purge();
			mTask = null;
		}
	}
}
