/*
 * Exercises TrimmingActivity with AsyncTask work run inline, after Fixtures.mountedStorage. The
 * camera path is imitated by writing a 960 by 1280 white JPEG to Common.tmpfilepath and passing
 * that path under key. There Long.MAX_VALUE means no Scrapid extra is sent. The shared-image path
 * sends ACTION_SEND with a content Uri whose size Robolectric is told to report. Each test then
 * checks the cropped file, the next intent, or the toast or dialog the activity leaves.
 */
package jp.qualevel.anywherescannerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import jp.qualevel.anywherescannerfree.task.TrimmingAsyncTask;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.view.TrimmingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Crop and retake, and an image shared from another app.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimmingActivityTest {

	@Before
	public void setUp() throws Exception {
		// TrimmingAsyncTask runs inline, so idling the main looper also delivers its result to the
		// activity.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Fixtures.mountedStorage();
	}

	// The picture the camera left in the temp file, and the intent the camera screen then sends.
	private TrimmingActivity startWithPicture(long scrapid) throws Exception {
		Common.folderChack();
		try (FileOutputStream out = new FileOutputStream(Common.tmpfilepath)) {
			out.write(Fixtures.jpeg(960, 1280, Color.WHITE));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimmingActivity.class);
		intent.putExtra("key", Common.tmpfilepath);
		// Long.MAX_VALUE leaves the extra out, which is the new-scrap case; any other value marks
		// an existing scrap being edited.
		if (scrapid != Long.MAX_VALUE) {
			intent.putExtra("Scrapid", scrapid);
		}
		return Robolectric.buildActivity(TrimmingActivity.class, intent).setup().get();
	}

	@Test
	public void doneWritesTheDraggedCropAndOpensSharp() throws Exception {
		TrimmingActivity activity = startWithPicture(Long.MAX_VALUE);
		// Drag the frame's right edge 40 px in.
		TrimmingView view = activity.findViewById(R.id.trimmingView);
		Rect frame = view.getBounds();
		// A touch down on the right edge at mid-height grabs that edge, and moving 40 px left and
		// releasing narrows the frame by exactly 40 px.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, frame.right, frame.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, frame.right - 40, frame.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, frame.right - 40, frame.centerY(), 0));
		assertEquals(frame.width() - 40, view.getBounds().width());
		// The bounds are read again after the drag, because the crop is compared with the narrowed
		// frame.
		frame = view.getBounds();
		activity.findViewById(R.id.done).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharpActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Common.tmpfilepath, next.getStringExtra("key"));
		// With no Scrapid extra the activity forwards Long.MAX_VALUE, so that value also serves as
		// the absent case downstream.
		assertEquals(Long.MAX_VALUE, next.getLongExtra("Scrapid", 0));
		// The crop is the frame's part of the picture at the picture's scale.
		Bitmap crop = BitmapFactory.decodeFile(Common.tmpfilepath);
		// The crop overwrote the temp picture in place, is smaller than 960 by 1280, and matches
		// the frame's aspect ratio to within 0.01.
		assertTrue(crop.getWidth() < 960 && crop.getHeight() < 1280);
		assertEquals((float) frame.width() / frame.height(), (float) crop.getWidth() / crop.getHeight(), 0.01f);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aCropThatCannotBeWrittenStaysInTrimmingWithAnError() throws Exception {
		TrimmingActivity activity = startWithPicture(Long.MAX_VALUE);
		// The app folder itself: no file can be written at its path.
		new TrimmingAsyncTask(activity, Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888), Long.MAX_VALUE)
				.execute(Common.manageFilepath);
		// The task is started by hand rather than by done, so its target can be a path where
		// nothing can be written; idling then delivers its failure.
		shadowOf(Looper.getMainLooper()).idle();

		// On the failed write, no activity starts, the screen stays open and the nondata toast
		// shows.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.nondata), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void retakeReturnsToCameraOrToSharpWhenEditing() throws Exception {
		TrimmingActivity activity = startWithPicture(Long.MAX_VALUE);
		activity.findViewById(R.id.retake).performClick();
		assertEquals(CameraActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Scrapid 3 sends retake to SharpActivity with the same id instead of to the camera.
		activity = startWithPicture(3);
		activity.findViewById(R.id.retake).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharpActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getLongExtra("Scrapid", 0));
	}

	@Test
	public void imageSharedFromAnotherAppOpensInTrimming() {
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// These hints set the size of the bitmap Robolectric reports for this Uri: 1600 by 1400.
		ShadowBitmapFactory.provideWidthAndHeightHints(uri, 1600, 1400);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setClassName(RuntimeEnvironment.getApplication(), TrimmingActivity.class.getName());
		send.setType("image/jpeg");
		send.putExtra(Intent.EXTRA_STREAM, uri);
		TrimmingActivity activity = Robolectric.buildActivity(TrimmingActivity.class, send).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Scaled to 1280 wide, stored as the temp picture and shown.
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.textmanageImage)).getDrawable()).getBitmap();
		// Scaling keeps the ratio: 1400 × 1280 / 1600 = 1120.
		assertEquals(1280, shown.getWidth());
		assertEquals(1120, shown.getHeight());
		assertEquals(1280, BitmapFactory.decodeFile(Common.tmpfilepath).getWidth());
		// getfilename is static, so the path the activity now works on can be read without an
		// instance.
		assertEquals(Common.tmpfilepath, TrimmingActivity.getfilename());
	}

	/** A shared image whose stream cannot be read. */
	@Implements(MediaStore.Images.Media.class)
	public static class UnreadableMedia {
		/**
		 * For tests that name this shadow, reading any content Uri through MediaStore fails with
		 * FileNotFoundException.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws FileNotFoundException {
			throw new FileNotFoundException(url.toString());
		}
	}

	@Test
	@Config(shadows = UnreadableMedia.class)
	public void aPictureThatCannotBeReadShowsTheMemoryDialog() {
		Intent missing = new Intent(RuntimeEnvironment.getApplication(), TrimmingActivity.class);
		missing.putExtra("key", Common.tmpfilepath + ".missing");
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setClassName(RuntimeEnvironment.getApplication(), TrimmingActivity.class.getName());
		send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
		// A temp file that does not exist and a shared stream that cannot be read must both end in
		// the same out-of-memory dialog.
		for (Intent intent : new Intent[] {missing, send}) {
			TrimmingActivity activity = Robolectric.buildActivity(TrimmingActivity.class, intent).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(activity.getString(R.string.error_out_of_memory), shadowOf(dialog).getMessage());
			// Dismissing it means that if the second intent showed no dialog, the first one, now
			// not showing, would fail the isShowing check.
			dialog.dismiss();
		}
	}
}
