/*
 * Draws a crop frame over the screen, darkens everything outside it, and lets the user move the
 * frame or drag its edges. updatePosition derives four edge coordinates from a centre point and
 * two half-sizes. updateRect then rebuilds the frame and shadow rectangles from those edges, and
 * onDraw paints them. onTouchEvent picks a mode on ACTION_DOWN and applies moves through
 * touchImageMove or touchImageZoom until the pointer lifts, keeping the frame inside mCloseRect.
 */
package jp.qualevel.anywherescannerfree.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.OnOutOfMemoryListener;

public class TrimmingView extends View implements OnOutOfMemoryListener {

	private int windowWidth = 0;
	private int windowHeight = 0;
	private Rect[] mRectShadow = new Rect[4];
	private Rect mCloseRect;
	private Rect mRect;
	/**
	 * Half the size of the up_down handle bitmap; it centres both handle bitmaps on the edges and,
	 * tripled, sets the width of the edge hit bands.
	 */
	private Point zoomBitmapPoint;
	private Bitmap mBitmapZoomTB;
	private Bitmap mBitmapZoomLR;
	private int left = 0;
	private int top = 0;
	private int right = 0;
	private int bottom = 0;
	private boolean draggable = false;
	/**
	 * Last pointer position in view coordinates; each move applies only the change since this
	 * point and then overwrites it.
	 */
	private PointF touchPoint;// タッチ座標
	private float imageX;
	private float imageY;
	// 見やすくするため格子状にズームするための変数
	private int perZoomImageVertical = 0;
	private int perZoomImageHorizontal = 0;

	private boolean Verflag = false;
	private boolean Horflag = false;

	private AlertDialog mOutOfMemoryAlertDialog;

	public static boolean controlflag = false;

	public TrimmingView(Context c) {
		super(c);
		setFocusable(true);
		init(c);
	}

	public TrimmingView(Context c, AttributeSet attrs) {
		super(c, attrs);
		setFocusable(true);
		init(c);
	}

	public int[] imageXY() {
		return new int[] { (int) imageX, (int) imageY };
	}

	public void setCloseRect(Rect closeRect) {

		this.mCloseRect = closeRect;
		// 見やすくするための格子状ズームの大きさ
		perZoomImageVertical = (mCloseRect.right - mCloseRect.left) / 2 - 20;
		// Each half-size is half the bound's extent less 20, so a centred frame sits 20 px inside
		// each side; for example, a bound 1000 wide gives 480 and a frame 960 wide.
		perZoomImageHorizontal = (mCloseRect.bottom - mCloseRect.top) / 2 - 20;

		updatePosition();

	}

	/* 初期化 */
	private void init(Context c) {

		windowWidth = Common.getWINDOWSIZE_WIDTH(c);
		windowHeight = Common.getWINDOWSIZE_HEIGHT(c);
		perZoomImageVertical = windowWidth / 4;
		perZoomImageHorizontal = windowHeight / 4;

		System.gc();

		mOutOfMemoryAlertDialog = Common
				.createOutOfMemoryAlertDialog((Activity) c);

		mBitmapZoomTB = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.up_down);
		mBitmapZoomLR = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.right_left);

		zoomBitmapPoint = new Point(mBitmapZoomTB.getWidth() / 2,
				mBitmapZoomTB.getHeight() / 2);

		imageX = windowWidth / 2;
		imageY = windowHeight / 2;

		// getWidth() and getHeight() are still 0 while the view is being constructed, so this
		// bound stays empty until setCloseRect replaces it.
		mCloseRect = new Rect(0, 0, getWidth(), getHeight());

		updatePosition();

	}

	/* 格子状のイメージ座標の設定 */
	private void updatePosition() {

		left = (int) (imageX - perZoomImageVertical);
		top = (int) (imageY - perZoomImageHorizontal);
		right = (int) (imageX + perZoomImageVertical);
		bottom = (int) (imageY + perZoomImageHorizontal);

		updateRect();

	}

	private void updateRect() {

		// New Rect objects are made each time, so a Rect returned earlier by getBounds keeps its
		// old values.
		mRect = new Rect(left, top, right, bottom);

		// The four shadows tile the window outside the frame: the side strips span only the
		// frame's height, while the top and bottom strips span the full width.
		mRectShadow[0] = new Rect(0, top, left, bottom);
		mRectShadow[1] = new Rect(0, 0, windowWidth, top);
		mRectShadow[2] = new Rect(right, top, windowWidth, bottom);
		mRectShadow[3] = new Rect(0, bottom, windowWidth, windowHeight);

	}

	/* トリミング枠の四角 */
	public Rect getBounds() {
		return mRect;
	}

	/* 画像の描画 */
	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		Paint mPaint = new Paint();

		/* 影部分の描画（RectShadow[0] [1] [2] [3]に分割して描画） */
		mPaint.setColor(0x77000000);
		canvas.drawRect(mRectShadow[0], mPaint);
		canvas.drawRect(mRectShadow[1], mPaint);
		canvas.drawRect(mRectShadow[2], mPaint);
		canvas.drawRect(mRectShadow[3], mPaint);

		/* 影を抜いた外形の描画 */
		mPaint.setColor(Color.GREEN);
		mPaint.setStrokeWidth((float) 4.0);
		mPaint.setStyle(Style.STROKE);
		canvas.drawRect(mRect, mPaint);

		canvas.drawBitmap(mBitmapZoomLR, left - zoomBitmapPoint.x,
				(top + bottom) / 2 - zoomBitmapPoint.y, mPaint);
		canvas.drawBitmap(mBitmapZoomTB, (right + left) / 2 - zoomBitmapPoint.x,
				top - zoomBitmapPoint.y, mPaint);
		canvas.drawBitmap(mBitmapZoomLR, right - zoomBitmapPoint.x,
				(top + bottom) / 2 - zoomBitmapPoint.y, mPaint);
		canvas.drawBitmap(mBitmapZoomTB,
				(right + left) / 2 - zoomBitmapPoint.x, bottom
						- zoomBitmapPoint.y, mPaint);
	}

	/* ユーザの操作に応じてイメージの静止,移動,ズーム */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hit tests compare raw screen coordinates with the frame edges, while the movement deltas
		// below use the view-relative getX and getY.
		PointF rawTouch = new PointF(event.getRawX(), event.getRawY());

		if (draggable) {

			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			// POINTER_UP falls through to UP, so lifting any finger ends the drag and clears the
			// mode flags.
			case MotionEvent.ACTION_POINTER_UP:

			case MotionEvent.ACTION_UP:

				if (Verflag || Horflag) {
					if (Verflag) {
						Verflag = false;
						draggable = false;
						updateRect();
					} else if (Horflag) {
						Horflag = false;
						draggable = false;
						updateRect();
					}
				} else {
					draggable = false;
					updateRect();
				}

				break;

			case MotionEvent.ACTION_MOVE:

				if (Verflag || Horflag) {
					if (Verflag) {
						// The edge to move is chosen on each move event by whether the finger lies
						// within three half-handle widths of the left end or beyond the same
						// distance from the right end.
						if (rawTouch.x <= left + zoomBitmapPoint.x * 3) {

							touchImageZoom(event, true, true);

						}
						if (rawTouch.x > right - zoomBitmapPoint.x * 3) {

							touchImageZoom(event, true, false);

						}
						updateRect();
					} else if (Horflag) {
						if (rawTouch.y <= top + zoomBitmapPoint.y * 3) {

							touchImageZoom(event, false, true);

						}
						if (rawTouch.y > bottom - zoomBitmapPoint.y * 3) {

							touchImageZoom(event, false, false);

						}
						updateRect();
					}

				} else {

					touchImageMove(event);
					updateRect();
				}
				break;

			}
			invalidate();

		}

		else {

			// Edge bands are tested before the interior, so a touch near an edge resizes rather
			// than moves. For example, with a 40 px handle the band reaches 60 px each side of the
			// left or right edge, within the frame's height.
			if ((rawTouch.x >= left - zoomBitmapPoint.x * 3 && rawTouch.x <= left
					+ zoomBitmapPoint.x * 3 && rawTouch.y >= top && rawTouch.y <= bottom)
					|| (rawTouch.x >= right - zoomBitmapPoint.x * 3
							&& rawTouch.x <= right + zoomBitmapPoint.x * 3
							&& rawTouch.y >= top && rawTouch.y <= bottom)) {

				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:

					touchPoint = new PointF(event.getX(), event.getY());
					draggable = true;
					Verflag = true;

					break;
				}

			} else if ((rawTouch.x >= left && rawTouch.x <= right
					&& rawTouch.y >= top - zoomBitmapPoint.y * 3 && rawTouch.y <= top
					+ zoomBitmapPoint.y * 3)
					|| (rawTouch.x >= left
							&& rawTouch.x <= right
							&& rawTouch.y >= bottom - zoomBitmapPoint.y * 3 && rawTouch.y <= bottom
							+ zoomBitmapPoint.y * 3)) {

				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:

					touchPoint = new PointF(event.getX(), event.getY());
					draggable = true;
					Horflag = true;

					break;

				}

			} else {

				if (!draggable && rawTouch.x >= left && rawTouch.x <= right
						&& rawTouch.y >= top && rawTouch.y <= bottom) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN:

						touchPoint = new PointF(event.getX(), event.getY());
						draggable = true;

						break;

					}

				}
			}
		}

		invalidate();

		return true;
	}

	/* イメージの移動 */
	private void touchImageMove(MotionEvent event) {

		// The int edges take the float delta through compound assignment, which truncates toward
		// zero, so a 2.7 px move shifts an edge by 2.
		float x = event.getX();
		float y = event.getY();

		/*
		 * タッチ位置の移動量だけ四角を動かし、枠をはみ出す場合は端に合わせて移動を戻す
		 */
		left += x - touchPoint.x;
		right += x - touchPoint.x;

		// Axes are clamped separately, so the frame still slides along a bound it meets; on the
		// clamped axis the far edge keeps the frame's size (mRect is the frame before this move).
		if (left < mCloseRect.left) {

			left = mCloseRect.left;
			right = left + mRect.width();

		} else if (right > mCloseRect.right) {

			right = mCloseRect.right;
			left = right - mRect.width();

		}

		top += y - touchPoint.y;
		bottom += y - touchPoint.y;

		if (top < mCloseRect.top) {

			top = mCloseRect.top;
			bottom = top + mRect.height();

		} else if (bottom > mCloseRect.bottom) {

			bottom = mCloseRect.bottom;
			top = bottom - mRect.height();

		}

		touchPoint.set(x, y);

	}

	/* イメージのズーム */
	private void touchImageZoom(MotionEvent event, boolean ver_or_hor,
			boolean startEdge) {

		float x = event.getX();
		float y = event.getY();

		// When ver_or_hor is true the left or right edge moves, otherwise the top or bottom;
		// startEdge picks left or top over right or bottom.
		if (ver_or_hor) {

			if (startEdge) {

				left += x - touchPoint.x;
				// A step that makes the frame narrower than a third of the bound is undone. For
				// example, with a 900 px bound and right at 420, moving left from 100 to 130
				// (width 290) is reverted.
				if (Math.abs(left - right) < Math.abs(mCloseRect.left
						- mCloseRect.right) / 3) {

					left -= x - touchPoint.x;

				}

				if (left < mCloseRect.left) {

					left = mCloseRect.left;

				}

			} else {

				right += x - touchPoint.x;

				if (Math.abs(left - right) < Math.abs(mCloseRect.left
						- mCloseRect.right) / 3) {

					right -= x - touchPoint.x;

				}

				if (right > mCloseRect.right) {

					right = mCloseRect.right;

				}

			}

		} else {

			if (startEdge) {

				top += y - touchPoint.y;

				if (Math.abs(top - bottom) < Math.abs(mCloseRect.top
						- mCloseRect.bottom) / 3) {

					top -= y - touchPoint.y;

				}

				if (top < mCloseRect.top) {

					top = mCloseRect.top;

				}

			} else {

				bottom += y - touchPoint.y;

				if (Math.abs(top - bottom) < Math.abs(mCloseRect.top
						- mCloseRect.bottom) / 3) {

					bottom -= y - touchPoint.y;

				}

				if (bottom > mCloseRect.bottom) {

					bottom = mCloseRect.bottom;

				}

			}

		}

		/*
		 * 大きさが枠の横3分の1・縦3分の1を下回る場合にはズームを止める
		 */

		touchPoint.set(x, y);

	}

	@Override
	public void onOutOfMemory() {

		// メモリーエラーアラートを表示
		try {

			// Shows the dialog only if it is not already up, so repeated memory errors do not
			// stack dialogs; any exception from showing it is ignored.
			if (!mOutOfMemoryAlertDialog.isShowing()) {

				mOutOfMemoryAlertDialog.show();
				System.gc();

			}

		} catch (Exception e) {

		}

	}

}
