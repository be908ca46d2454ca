/*
 * Lets the user reorder list rows by pressing a handle view inside a row and dragging. A press on
 * the handle captures a bitmap snapshot of the row and floats it in a separate WindowManager
 * window that follows the finger vertically, while from/to positions are reported to a
 * DragListener. The ACTION_DOWN event is stored so startDrag can replay it as the first move.
 * mDragging, mPositionFrom, mDragImageView and mLayoutParams are shared by the down, move and up
 * handlers. Touches go to normal ListView handling unless setSortable(true) was called, and even
 * then whenever no drag is in progress.
 */
package jp.qualevel.anywherescannerfree.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import jp.qualevel.anywherescannerfree.R;

public class SortableListView extends ListView {
	private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_4444;
	private static final String TAG = "SortableListView";

	/**
	 * Callbacks for a drag; the ints returned by onStartDrag and onDuringDrag replace the stored
	 * from-position, so a listener that moves data as the finger moves can return where the row
	 * now sits.
	 */
	public static interface DragListener {

		/* return the current position */
		public int onStartDrag(int position);

		/* return the current position */
		public int onDuringDrag(int positionFrom, int positionTo);

		public boolean onStopDrag(int positionFrom, int positionTo);
	}

	public static class SimpleDragListener implements DragListener {

		public int onStartDrag(int position) {
			return position;
		}

		public int onDuringDrag(int positionFrom, int positionTo) {
			return positionTo;
		}

		public boolean onStopDrag(int positionFrom, int positionTo) {
			// True when the drag started at a valid position and moved, or when the drop landed on
			// a row; from 2 to 2 gives true because positionTo is 2, while -1 to -1 gives false.
			// The view ignores this result.
			return (positionFrom != positionTo && positionFrom >= 0) || positionTo >= 0;
		}

	}

	/**
	 * Pixels scrolled per move event while dragging near the top or bottom edge: fast inside the
	 * outer ninth of the height, slow inside the outer quarter.
	 */
	private static final int SCROLL_SPEED_FAST = 25;
	private static final int SCROLL_SPEED_SLOW = 8;

	private WindowManager mWindowManager;
	private MotionEvent mActionDownEvent;
	private ImageView mDragImageView;
	private Bitmap mDragBitmap;

	private boolean mSortable = false;
	private boolean mDragging = false;
	private int mPositionFrom = AdapterView.INVALID_POSITION;

	/**
	 * Resource id of the handle view looked up inside each row; -1 when the attribute is absent.
	 */
	private int mDraggerId;
	private DragListener mDragListener = new SimpleDragListener();

	/**
	 * Pixels added to the handle's hit rectangle on the left and right, read from XML as plain
	 * ints.
	 */
	private int mDraggerHitOffsetLeft = 0;
	private int mDraggerHitOffsetRight = 0;

	public SortableListView(Context context) {
		this(context, null);
	}

	public SortableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SortableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without attributes the handle id and both offsets stay 0.
		if (attrs != null) {
			TypedArray a = getContext()
					.obtainStyledAttributes(attrs, R.styleable.SortableListView, 0, 0);
			mDraggerId = a.getResourceId(R.styleable.SortableListView_draggerId, -1);
			mDraggerHitOffsetLeft = a.getInt(R.styleable.SortableListView_draggerHitOffsetLeft, 0);
			mDraggerHitOffsetRight = a.getInt(R.styleable.SortableListView_draggerHitOffsetRight, 0);
			a.recycle();
		}
	}

	/**
	 * A null listener disables every callback, since each call site checks for null.
	 */
	public void setDragListener(SimpleDragListener l) {
		mDragListener = l;
	}

	public void setSortable(boolean s) {
		mSortable = s;
	}

	public boolean isSortable() {
		return mSortable;
	}

	private int eventToPosition(MotionEvent e) {
		return pointToPosition((int) e.getX(), (int) e.getY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mSortable) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {

		// A down event starts a drag only when it lands on the row's handle; otherwise it is just
		// stored and falls through to ListView, so normal scrolling and clicks keep working.
		case MotionEvent.ACTION_DOWN:
			storeMotionEvent(event);
			int eventX = (int) event.getX();
			int eventY = (int) event.getY();

			int index = pointToPosition(eventX, eventY);

			if (index < 0) {
				break;
			} else {
				// pointToPosition gives an adapter position, which is turned into a child index
				// relative to the first visible row.
				View itemView = getChildViewByIndex(index);
				View dragView = itemView.findViewById(mDraggerId);
				if (dragView != null) {
					Rect r = new Rect();
					dragView.getDrawingRect(r);
					// widen the hit area by the configured offsets
					r.left -= mDraggerHitOffsetLeft;
					r.right += mDraggerHitOffsetRight;
					Log.d(TAG, "r=" + r + ", x=" + eventX);
					if (r.left < eventX && eventX < r.right / 4) {
						startDrag();
					}
				}
			}
			break;
		// Move, up and cancel consume the event only while a drag is active, which keeps the list
		// from scrolling under the finger.
		case MotionEvent.ACTION_MOVE:
			if (duringDrag(event))
				return true;
			break;
		case MotionEvent.ACTION_UP:
			if (stopDrag(event, true)) {
				return true;
			}
			break;
		// Cancel or outside ends the drag without calling onStopDrag.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			if (stopDrag(event, false)) {
				return true;
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	private View getChildViewByIndex(int index) {
		// Returns null when the position is not currently on screen, because getChildAt returns
		// null for an out-of-range index.
		return getChildAt(index - getFirstVisiblePosition());
	}

	private void storeMotionEvent(MotionEvent e) {
		// Kept so startDrag can read the press coordinates and replay the event through
		// duringDrag.
		mActionDownEvent = e;
	}

	private boolean startDrag() {
		// The source row is taken from the stored down event, not from a new event.
		mPositionFrom = eventToPosition(mActionDownEvent);
		if (mPositionFrom < 0)
			return false;

		mDragging = true;
		WindowManager wm = getWindowManager();
		// Removes a leftover floating view before adding a fresh one, so only one overlay window
		// exists at a time.
		if (mDragImageView != null) {
			wm.removeView(mDragImageView);
		}
		// Layout params are built on the first drag and reused after that; x stays at the list's
		// left edge as it was at that time.
		if (mLayoutParams == null)
			initLayoutParams();
		mDragImageView = getDragView();
		wm.addView(mDragImageView, mLayoutParams);
		if (mDragListener != null) {
			Log.d(TAG, "onStartDrag: from=" + mPositionFrom);
			mPositionFrom = mDragListener.onStartDrag(mPositionFrom);
		}
		// Feeding the down event through duringDrag places the overlay and sends the first
		// onDuringDrag at once.
		return duringDrag(mActionDownEvent);
	}

	private boolean duringDrag(MotionEvent event) {
		if (!mDragging)
			return false;

		int x = (int) event.getX();
		int y = (int) event.getY();
		int height = getHeight();
		int middle = height / 2;
		int scrollFastZone = height / 9;
		int scrollZone = height / 4;
		int maxScrollSpeed = 0;

		// Auto-scroll waits until 500 ms after the press, so a drag started near an edge does not
		// scroll right away.
		long elapsed = event.getEventTime() - event.getDownTime();
		if (elapsed < 500) {
			maxScrollSpeed = 0;
		}
		else if (y < scrollZone) { //上にずらす
			maxScrollSpeed = y < scrollFastZone ? -SCROLL_SPEED_FAST : -SCROLL_SPEED_SLOW;
		} else if (y > height - scrollZone) { //下にずらす
			maxScrollSpeed = y > height - scrollFastZone ? SCROLL_SPEED_FAST : SCROLL_SPEED_SLOW;
		}
		if (maxScrollSpeed != 0) {
			// The row at the vertical middle is kept as the anchor and its top is shifted by minus
			// the speed, so a negative speed pushes the content down and reveals earlier rows.
			int p = pointToPosition(0, middle);
			// 領域外にいる
			if (p == INVALID_POSITION) {
				// When the middle falls on a divider or gap, a point one divider plus 64 px lower
				// is tried.
				p = pointToPosition(0, middle + getDividerHeight() + 64);
			}
			// If both probes miss, the lookup returns null and this event does not scroll.
			View middleView = getChildViewByIndex(p);
			if (middleView != null) {
				setSelectionFromTop(p, middleView.getTop() - maxScrollSpeed);
			}

		}

		if (mDragImageView.getHeight() < 0) {
			mDragImageView.setVisibility(View.INVISIBLE);
		} else {
			mDragImageView.setVisibility(View.VISIBLE);
		}
		// Only y follows the finger, in screen coordinates; x keeps the getLeft() set in
		// initLayoutParams.
		updateLayoutParams(x, (int) event.getRawY());
		getWindowManager().updateViewLayout(mDragImageView, mLayoutParams);

		if (mDragListener != null) {
			// The target is the row under the finger, or INVALID_POSITION over a gap or outside
			// the rows.
			int positionTo = pointToPosition(x, y);
			Log.d(TAG, "duringDrag: from=" + mPositionFrom + ", to=" + positionTo);
			mPositionFrom = mDragListener.onDuringDrag(mPositionFrom, positionTo);
		}

		return true;
	}

	private boolean stopDrag(MotionEvent e, boolean drop) {
		if (!mDragging)
			return false;

		// Only a real drop reports onStopDrag, and its boolean result is not used.
		if (drop && mDragListener != null) {
			int positionTo = eventToPosition(e);
			Log.d(TAG, "stopDrag: from=" + mPositionFrom + ", to=" + positionTo);
			mDragListener.onStopDrag(mPositionFrom, positionTo);
		}
		// The flag is cleared before the overlay is removed, so later events fall through to
		// ListView even when no overlay existed.
		mDragging = false;

		if (mDragImageView != null) {
			getWindowManager().removeView(mDragImageView);
			mDragImageView = null;
			mDragBitmap = null;
			// The up event is consumed only when an overlay was actually removed.
			return true;
		}

		return false;
	}

	private ImageView getDragView() {
		// The source row must be on screen, because it is drawn into a bitmap at its current size.
		View item = getChildViewByIndex(mPositionFrom);

		Canvas canvas = new Canvas();
		// bitmap
		mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), DRAG_BITMAP_CONFIG);
		canvas.setBitmap(mDragBitmap);
		item.draw(canvas);
		// border
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.FILL);
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// Black lines at the top and bottom edges set the floating copy apart from the rows
		// beneath it.
		canvas.drawLine(0, 0, w, 0, paint);
		canvas.drawLine(0, h, w, h, paint);

		// ImageView
		ImageView iv = new ImageView(getContext());
		// The cache color hint fills any transparent parts of the snapshot.
		iv.setBackgroundColor(this.getCacheColorHint());
		iv.setImageBitmap(mDragBitmap);

		return iv;
	}

	private WindowManager.LayoutParams mLayoutParams = null;

	private void initLayoutParams() {
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The overlay takes neither focus nor touches, so every event keeps reaching this list
		// while the copy floats.
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mLayoutParams.format = PixelFormat.TRANSLUCENT;
		mLayoutParams.windowAnimations = 0;
		mLayoutParams.x = getLeft();
		mLayoutParams.y = 0;
	}

	private void updateLayoutParams(int x, int y) {
		mLayoutParams.y = y;
	}

	private WindowManager getWindowManager() {
		// The WindowManager is fetched lazily and cached for adding, updating and removing the
		// overlay.
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		}
		return mWindowManager;
	}
}
