/*
 * Opens DetailActivity for one scrap in a fresh database, with mounted storage and a stored 320 by
 * 470 display size. It checks the image and memo flip, memo saving on back, pinch and drag on the
 * zoom view, and sharing the photo as a JPEG, including cases where the JPEG cannot be written.
 * drawn reads the bounds the zoom view last drew with, and touch builds multi-pointer events from
 * x,y pairs.
 */
package jp.qualevel.anywherescannerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;

import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.view.ImageZoomView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Photo, flip and memo; share.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
	private Application app;
	private ScrapData scrap;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Fixtures.freshDatabase(app);
		Fixtures.mountedStorage();
		// MainActivity stores the display size that the zoom view fits the photo into.
		Common.setWINDOWSIZE_WIDTH_AND_HEIGHT(app, 320, 470);
		// The scrap comes with a photo, which a later test fetches by photoid.
		scrap = Fixtures.addScrap(app, "Receipt", "old memo", 2, 0, 0);
	}

	/** As ChildDisplayActivity opens a row: tab 3, row 5. */
	private DetailActivity open() {
		Intent intent = new Intent(app, DetailActivity.class);
		intent.putExtra("ScrapId", scrap.getId());
		// back passes these on to HomeSearchActivity unchanged.
		intent.putExtra("tagid", 3L);
		intent.putExtra("position", 5);
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	@Test
	public void flipsToMemoAndBackSavesItAndReturnsToTheTab() {
		DetailActivity activity = open();
		View image = activity.findViewById(R.id.textmanageImage);
		EditText memo = activity.findViewById(R.id.textViewBack);
		assertEquals(View.GONE, activity.findViewById(R.id.noimageText).getVisibility());

		activity.findViewById(R.id.rotation_button).performClick();
		// Two seconds let the flip animation finish before the visibilities are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, image.getVisibility());
		assertEquals(View.VISIBLE, memo.getVisibility());
		assertEquals("old memo", memo.getText().toString());
		activity.findViewById(R.id.rotation_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.GONE, memo.getVisibility());
		// The no-image label stays hidden after flipping back, because the photo is still present.
		assertEquals(View.GONE, activity.findViewById(R.id.noimageText).getVisibility());

		memo.setText("new memo");
		activity.findViewById(R.id.back).performClick();
		// Back saves the edited memo before leaving.
		assertEquals("new memo", new ScrapDao(app).findById(scrap.getId()).getMemo());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeSearchActivity.class.getName(), home.getComponent().getClassName());
		// Home gets the same tagid 3 and position 5 that the detail screen was opened with.
		assertEquals(3L, home.getLongExtra("tagid", 0));
		assertEquals(5, home.getIntExtra("position", 0));
		assertTrue(activity.isFinishing());
	}

	/** Where the zoom view last drew the photo (Robolectric's canvas keeps no bounds). */
	private static Rect drawn(View view) {
		view.draw(new Canvas());
		// mBitmapDrawable is a private field of the view, read by reflection; draw sets its
		// bounds.
		return ((Drawable) ReflectionHelpers.getField(view, "mBitmapDrawable")).getBounds();
	}

	private static void touch(View view, int action, float... xy) {
		// xy holds x,y pairs, so four values make two pointers with ids 0 and 1. An odd trailing
		// value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// One event carries all the pointers, with pressure and size 1 and every other field 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pinchZoomsAndDragMovesThePhoto() {
		View image = open().findViewById(R.id.textmanageImage);
		Rect fitted = drawn(image);
		// The 3:4 photo fits the height left under the bars: 470 - 126 = 344, so 258 wide.
		assertEquals(258, fitted.width());

		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		// The pointer index goes in the action's upper bits, so this is a second finger going down
		// at 200,100.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		// The fingers go from 100 apart to 200 apart, a factor of 2, so the drawn width doubles to
		// within one pixel.
		touch(image, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100);
		Rect zoomed = drawn(image);
		assertEquals(fitted.width() * 2, zoomed.width(), 1);

		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_MOVE, 130, 100);
		touch(image, MotionEvent.ACTION_UP, 130, 100);
		Rect panned = drawn(image);
		// A 30-pixel drag to the right shifts the drawn left edge by exactly 30.
		assertEquals(zoomed.left + 30, panned.left);

		// A second pinch takes the zoomed, panned photo on from where it is.
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
		touch(image, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
		// The new pinch starts with the fingers 200 apart and does not change that distance, so
		// scale and offset stay the same.
		assertEquals(panned, drawn(image));
	}

	@Test
	public void cacheLoadRedrawsThePhoto() {
		ImageZoomView image = open().findViewById(R.id.textmanageImage);
		Rect shown = drawn(image);
		// Reloading from the cache must redraw with the same bounds.
		image.cacheLoad();
		assertEquals(shown, drawn(image));
	}

	@Test
	public void shareSendsThePhotoAsJpeg() throws Exception {
		DetailActivity activity = open();
		activity.findViewById(R.id.share).performClick();

		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap sent = BitmapFactory.decodeFile(stream.getPath());
		// The shared JPEG is 120 by 160, keeping the photo's 3:4 shape.
		assertEquals(120, sent.getWidth());
		assertEquals(160, sent.getHeight());
	}

	@Test
	public void shareThatCannotWriteThePhotoShowsTheError() throws Exception {
		DetailActivity activity = open();
		// A file where the share folder should be: the JPEG can't be written.
		File blocker = new File(Common.manageFilepath, "share");
		blocker.getParentFile().mkdirs();
		// createNewFile puts a plain file at the share folder's path, so a folder cannot be
		// created there.
		blocker.createNewFile();
		activity.findViewById(R.id.share).performClick();
		// Removed right after the click so that later tests are not affected; the toast has
		// already been shown.
		blocker.delete();

		assertEquals(app.getString(R.string.error_share), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoWhoseFileIsGoneFailsToShareAndBackStillReturnsToTheTab() {
		PhotoDao photoDao = new PhotoDao(app);
		PhotoData photo = photoDao.findById((long) scrap.getPhotoid());
		// With no photo bytes and a path to a file that does not exist, the photo cannot be
		// loaded.
		photo.setPhoto(null);
		photo.setFilepath(new File(Common.manageFilepath, "gone.jpg").getPath());
		photoDao.save(photo);
		DetailActivity activity = open();

		activity.findViewById(R.id.share).performClick();
		assertEquals(app.getString(R.string.error_share), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.back).performClick();
		// Back still returns home even though sharing failed.
		assertEquals(HomeSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
