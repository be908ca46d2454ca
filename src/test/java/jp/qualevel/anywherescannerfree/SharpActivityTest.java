/*
 * Exercises SharpActivity on a synthetic cropped page written where the trimming step leaves it.
 * The page is a 480×640 JPEG with a dark left half and a light right half, so the edge at x
 * 239/240 shows whether sharpening is on. setUp prepares the database and storage paths, writes
 * the file and starts the activity with its path and a scrap id. The tests then step the main
 * looper so animations and image work finish before BaseView's bitmap is read. They cover toggling
 * the effect, rotation, storing a scrap with photo and thumbnail, going back to trimming and the
 * out-of-memory dialog.
 */
package jp.qualevel.anywherescannerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.view.BaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sharpen and save a new page, and the out-of-memory dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SharpActivityTest {

	private SharpActivity activity;
	/**
	 * The view holding the page being edited; its bitmap is read to measure both the effect and
	 * the rotation.
	 */
	private BaseView base;

	// The cropped page TrimmingActivity left (dark left half, light right half) and the intent it sends.
	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase(RuntimeEnvironment.getApplication());
		Fixtures.mountedStorage();
		// Called after mountedStorage and before the page is written to tmpfilepath.
		Common.folderChack();
		Bitmap page = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		// Light grey everywhere first, then the left 240 columns dark, which gives one vertical
		// edge.
		page.eraseColor(0xffa0a0a0);
		for (int y = 0; y < 640; y++) {
			for (int x = 0; x < 240; x++) {
				page.setPixel(x, y, 0xff404040);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		page.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// tmpfilepath is the path mountedStorage just built, so each test writes its own copy of
		// the page there.
		try (FileOutputStream file = new FileOutputStream(Common.tmpfilepath)) {
			file.write(out.toByteArray());
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharpActivity.class);
		intent.putExtra("key", Common.tmpfilepath);
		// No stored scrap has this id, and the done test finds exactly one scrap afterwards, the
		// one Sharp stored.
		intent.putExtra("Scrapid", Long.MAX_VALUE);
		activity = Robolectric.buildActivity(SharpActivity.class, intent).setup().get();
		base = activity.findViewById(R.id.base);
	}

	private void idle(int ms) {
		// Advances the paused main looper by ms and runs what falls due; idle(0) runs only what is
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// The dark side of the edge, which sharpening darkens.
	private int edgePixel() {
		// x 239 is the last dark column and y 320 is mid-height.
		return base.getBitmap().getPixel(239, 320);
	}

	@Test
	public void effectTogglesRotatesAndOkStoresTheScrap() {
		View buttons = activity.findViewById(R.id.processlinear2);
		ImageButton sharp = activity.findViewById(R.id.sharpbutton);
		assertEquals(View.INVISIBLE, buttons.getVisibility());
		idle(3000); // the scan animation ends and shows the buttons
		assertEquals(View.VISIBLE, buttons.getVisibility());
		// The page first appears with the effect applied.
		int sharpened = edgePixel();

		// The first tap turns the effect off and sets the clear icon; the second turns it back on,
		// and after processing the same pixel value returns.
		sharp.performClick();
		int plain = edgePixel();
		assertNotEquals(sharpened, plain);
		assertEquals(R.drawable.icon_menu_clear, shadowOf(sharp.getDrawable()).getCreatedFromResId());
		sharp.performClick();
		// Reapplying the effect takes time, so 3 s of the looper run before the pixel is compared.
		idle(3000);
		assertEquals(sharpened, edgePixel());
		assertEquals(R.drawable.icon_menu_batu, shadowOf(sharp.getDrawable()).getCreatedFromResId());

		// A left turn swaps width and height, so 480 becomes 640; the right turn restores 480.
		activity.findViewById(R.id.turn_left).performClick();
		idle(0);
		assertEquals(640, base.getBitmap().getWidth());
		activity.findViewById(R.id.turn_right).performClick();
		idle(0);
		assertEquals(480, base.getBitmap().getWidth());

		// Done stores one scrap and returns Home with its id. The photo keeps the page width of
		// 480, and the thumbnail is 120 wide, a quarter of it.
		activity.findViewById(R.id.done).performClick();
		idle(0);
		List<ScrapData> scraps = new ScrapDao(activity).findAll();
		assertEquals(1, scraps.size());
		ScrapData scrap = scraps.get(0);
		byte[] photo = new PhotoDao(activity).findById((long) scrap.getPhotoid()).getPhoto();
		assertEquals(480, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		byte[] thumb = new PhotoDao(activity).findById((long) scrap.getThumbnailid()).getPhoto();
		assertEquals(120, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeSearchActivity.class.getName(), home.getComponent().getClassName());
		// Boxing the long extra lets it be compared with the Long from getId.
		assertEquals(scrap.getId(), (Long) home.getLongExtra("ScrapId", 0));
	}

	@Test
	public void trimmingButtonGoesBackToTrimming() {
		// The trimming button passes the same temp path back and finishes Sharp.
		activity.findViewById(R.id.trimmingbutton).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrimmingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Common.tmpfilepath, next.getStringExtra("key"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void outOfMemoryDialogReturnsHomeOrEndsTheApp() {
		// Called directly, since no real allocation failure is caused here.
		activity.onOutOfMemory();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error_out_of_memory), shadowOf(dialog).getMessage());
		// Positive returns Home and finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
		assertEquals(HomeSearchActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A second activity on the same intent checks the negative button, which ends without
		// opening another screen.
		SharpActivity other = Robolectric.buildActivity(SharpActivity.class, activity.getIntent()).setup().get();
		other.onOutOfMemory();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(other.isFinishing());
		assertEquals(null, shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void aMissingPictureShowsTheMemoryDialog() {
		// A path with no file behind it must lead to the same out-of-memory dialog once loading
		// has run.
		Intent intent = new Intent(activity.getIntent()).putExtra("key", Common.tmpfilepath + ".missing");
		SharpActivity missing = Robolectric.buildActivity(SharpActivity.class, intent).setup().get();
		idle(3000);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(missing.getString(R.string.error_out_of_memory), shadowOf(dialog).getMessage());
	}
}
