/*
 * Drives TextManageActivity against a fresh database that holds one scrap, titled Old with memo
 * memo, with tag 2 in its first slot and 0 in the other two. Each test opens the screen for that
 * scrap, clicks its buttons and answers the latest AlertDialog through its shadow. It then checks
 * what the DAOs read back and which activity was started next. Dialog buttons go through press,
 * which idles the main looper so their handlers run before the next dialog or assertion. The
 * new-tag, delete-tag and delete-scrap flows chain dialogs, so the order of presses matters.
 */
package jp.qualevel.anywherescannerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Edit title and tags, new and delete tag; delete the scrap; re-edit the image.
 */
@RunWith(RobolectricTestRunner.class)
public class TextManageActivityTest {
	// The default tags: 1 None, 2 Work, 3 Private, 4 Receipts.
	private Application app;
	/**
	 * Reads the scrap back after the activity has saved it, to see what really reached the
	 * database.
	 */
	private ScrapDao scrapDao;
	/**
	 * The scrap that every test edits; its id is the extra passed to the activity.
	 */
	private ScrapData scrap;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A fresh database before each test gives every test the default tags listed above and its
		// own single scrap.
		Fixtures.freshDatabase(app);
		scrapDao = new ScrapDao(app);
		// As the assertions below show, the edit screen displays this as Work in slot one and None
		// in slots two and three.
		scrap = Fixtures.addScrap(app, "Old", "memo", 2, 0, 0);
	}

	private TextManageActivity open() {
		// The extra key here is ScrapId with a capital I, while the intent sent to SharpActivity
		// below uses Scrapid.
		Intent intent = new Intent(app, TextManageActivity.class).putExtra("ScrapId", scrap.getId());
		return Robolectric.buildActivity(TextManageActivity.class, intent).setup().get();
	}

	private static AlertDialog dialog() {
		// This always returns the dialog shown last, so helpers call it again after each click
		// that opens a new dialog instead of keeping an old reference.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Dialog buttons answer through the main looper. */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a list dialog's labels through its adapter in display order, so that a whole list can
	 * be compared as one Arrays.toString string.
	 */
	private static String[] items(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		String[] items = new String[adapter.getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = adapter.getItem(i).toString();
		}
		return items;
	}

	private static void assertOpensDetail(TextManageActivity activity, long scrapId) {
		// getNextStartedActivity removes the intent it returns, so each start can be checked only
		// once.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(scrapId, next.getLongExtra("ScrapId", 0));
		// isFinishing is true here only because the activity called finish after starting
		// DetailActivity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void okSavesTitleAndTagsAndReturnsToDetail() {
		Intent detailIntent = new Intent(app, DetailActivity.class).putExtra("ScrapId", scrap.getId());
		// The test enters through DetailActivity's modify button, so it covers the intent
		// DetailActivity really builds.
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailIntent).setup().get();
		detail.findViewById(R.id.detailmodify).performClick();
		TextManageActivity activity = Robolectric.buildActivity(TextManageActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		EditText title = activity.findViewById(R.id.editTitle);
		assertEquals("Old", title.getText().toString());
		assertEquals("Work", ((Button) activity.findViewById(R.id.taglist1)).getText().toString());
		assertEquals("None", ((Button) activity.findViewById(R.id.taglist2)).getText().toString());

		title.setText("New");
		activity.findViewById(R.id.taglist2).performClick();
		// Work is held by the first slot, so the second offers only the others.
		assertEquals("[None, Private, Receipts]", Arrays.toString(items(dialog())));
		// Item 1 of [None, Private, Receipts] is Private, tag 3.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("Private", ((Button) activity.findViewById(R.id.taglist2)).getText().toString());
		activity.findViewById(R.id.taglist1).performClick();
		// Slot one offers its own Work but no longer Private, which slot two now holds.
		assertEquals("[None, Work, Receipts]", Arrays.toString(items(dialog())));
		// Item 2 is Receipts, tag 4, so slot one goes from 2 to 4 while slot two keeps 3.
		shadowOf(dialog()).clickOnItem(2);
		activity.findViewById(R.id.done).performClick();

		ScrapData saved = scrapDao.findById(scrap.getId());
		assertEquals("New", saved.getTitle());
		assertEquals(4, saved.getTagfirst());
		assertEquals(3, saved.getTagsecond());
		assertEquals(0, saved.getTagthird());
		// The memo is not on this screen and must come through the save unchanged.
		assertEquals("memo", saved.getMemo());
		assertOpensDetail(activity, scrap.getId());
	}

	@Test
	public void editOpensWithoutTheImageWhenThePhotoFileIsGone() {
		PhotoDao photoDao = new PhotoDao(app);
		PhotoData photo = photoDao.findById((long) scrap.getPhotoid());
		// With the stored bytes cleared and the path pointing at a file that is never created, the
		// activity has nothing to decode.
		photo.setPhoto(null);
		photo.setFilepath(app.getFilesDir() + "/gone.jpg");
		photoDao.save(photo);
		TextManageActivity activity = open();
		// The ImageView still holds a BitmapDrawable, but its bitmap is null; the title loads
		// anyway.
		assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.textmanageImage)).getDrawable()).getBitmap());
		assertEquals("Old", ((EditText) activity.findViewById(R.id.editTitle)).getText().toString());
	}

	@Test
	public void cancelAndBackDiscardTheEdits() {
		TextManageActivity activity = open();
		((EditText) activity.findViewById(R.id.editTitle)).setText("New");
		activity.findViewById(R.id.taglist2).performClick();
		// This puts Private into slot two, a change that cancel must throw away.
		shadowOf(dialog()).clickOnItem(1);
		activity.findViewById(R.id.cancel).performClick();
		assertOpensDetail(activity, scrap.getId());

		activity = open();
		((EditText) activity.findViewById(R.id.editTitle)).setText("New");
		// Back is sent straight to onKeyDown and must end the same way cancel does.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertOpensDetail(activity, scrap.getId());

		// Neither the New title nor Private in slot two reached the database.
		ScrapData saved = scrapDao.findById(scrap.getId());
		assertEquals("Old", saved.getTitle());
		assertEquals(0, saved.getTagsecond());
	}

	/**
	 * From the list opened by the newtag button, the positive button opens the name dialog, and
	 * that dialog's positive button submits the name. Each press idles the looper, so the next
	 * dialog exists before dialog() reads it.
	 */
	private static void newTag(String name) {
		press(DialogInterface.BUTTON_POSITIVE);
		AlertDialog nameDialog = dialog();
		((EditText) nameDialog.findViewById(R.id.dialogtitleedit)).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void newTagRefusesEmptyAndUsedNamesAndIsOfferedInTheSlots() {
		TextManageActivity activity = open();
		activity.findViewById(R.id.newtag).performClick();
		newTag("");
		// An empty name brings up an error dialog titled msg_tag_null instead of adding a tag.
		assertEquals(app.getString(R.string.msg_tag_null), shadowOf(dialog()).getTitle());
		// Its OK reopens the tag list.
		press(DialogInterface.BUTTON_NEUTRAL);
		// Private already exists, so the name is refused as a duplicate.
		newTag("Private");
		assertEquals(app.getString(R.string.error_tag_double), shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_NEUTRAL);
		newTag("Travel");

		// Only Travel was added: the four defaults plus one.
		assertEquals(5, new TagDao(app).findAll().size());
		activity.findViewById(R.id.taglist3).performClick();
		// Slot three offers every tag the other slots do not hold, with the new Travel last.
		assertEquals("[None, Private, Receipts, Travel]", Arrays.toString(items(dialog())));
	}

	@Test
	public void deleteTagRemovesItFromTheScrap() {
		TextManageActivity activity = open();
		activity.findViewById(R.id.newtag).performClick();
		// The list leaves out None: Work, Private, Receipts.
		shadowOf(dialog()).clickOnItem(0);
		// Neutral on the list starts deleting the selected Work, and positive on the next dialog
		// carries the deletion out.
		press(DialogInterface.BUTTON_NEUTRAL);
		press(DialogInterface.BUTTON_POSITIVE);

		// Tag 2 is gone, the scrap's first slot was reset to 0 in the database, and the open
		// screen's button now reads None.
		assertNull(new TagDao(app).findById(2L));
		assertEquals(0, scrapDao.findById(scrap.getId()).getTagfirst());
		assertEquals("None", ((Button) activity.findViewById(R.id.taglist1)).getText().toString());
	}

	@Test
	public void deleteTagWithOnlyTheFirstTagIsAnError() {
		// With the scrap holding no tags and tags 2 to 4 deleted, only tag 1, None, remains and
		// the list offers nothing to delete.
		scrap.setTagfirst(0);
		scrapDao.save(scrap);
		TagDao tagDao = new TagDao(app);
		for (long id = 2; id <= 4; id++) {
			tagDao.deleteById(id);
		}
		TextManageActivity activity = open();
		activity.findViewById(R.id.newtag).performClick();
		// Neutral with nothing selectable shows error_no_tag and deletes nothing, so the count
		// stays at 1.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(app.getString(R.string.error_no_tag), shadowOf(dialog()).getTitle());
		assertEquals(1, tagDao.getCount());
	}

	@Test
	public void deleteScrapAfterConfirmingOpensHomeAndCancelKeepsIt() {
		TextManageActivity activity = open();
		activity.findViewById(R.id.delete).performClick();
		// Negative on the confirmation leaves both the scrap and the screen in place.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(scrapDao.findById(scrap.getId()));
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.delete).performClick();
		assertEquals(app.getString(R.string.dialog_delete_title), shadowOf(dialog()).getTitle());
		// Positive deletes the scrap and goes to HomeSearchActivity, not back to DetailActivity,
		// since the scrap no longer exists.
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(scrapDao.findById(scrap.getId()));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeSearchActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapOnTheImageReopensSharpWithoutTheEffectAndOkUpdatesThePhoto() {
		Fixtures.mountedStorage();
		TextManageActivity activity = open();
		activity.findViewById(R.id.textmanageImage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharpActivity.class.getName(), next.getComponent().getClassName());
		// SharpActivity reads the id under Scrapid, with a lower-case i.
		assertEquals(scrap.getId().longValue(), next.getLongExtra("Scrapid", 0));

		SharpActivity sharp = Robolectric.buildActivity(SharpActivity.class, next).setup().get();
		ImageButton effect = sharp.findViewById(R.id.sharpbutton);
		assertEquals(R.drawable.icon_menu_clear, shadowOf(effect.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, sharp.findViewById(R.id.processlinear2).getVisibility());
		sharp.findViewById(R.id.turn_left).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		sharp.findViewById(R.id.done).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The photo and thumbnail are looked up through the ids on the saved scrap, so the check
		// follows whatever rows the save left it pointing to.
		ScrapData saved = scrapDao.findById(scrap.getId());
		PhotoDao photoDao = new PhotoDao(app);
		Bitmap photo = photoDao.findById((long) saved.getPhotoid()).getPhotoBitmap();
		assertEquals(160, photo.getWidth());
		assertEquals(120, photo.getHeight());
		Bitmap thumbnail = photoDao.findById((long) saved.getThumbnailid()).getPhotoBitmap();
		assertEquals(80, thumbnail.getWidth());
		assertEquals("Old", saved.getTitle());
		// After saving a re-edited image, SharpActivity goes to HomeSearchActivity rather than
		// back to this screen.
		Intent home = shadowOf(sharp).getNextStartedActivity();
		assertEquals(HomeSearchActivity.class.getName(), home.getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anImageWhoseFileIsGoneOrBrokenOpensNothing() throws Exception {
		Fixtures.mountedStorage();
		File file = new File(Common.manageFilepath, "broken.jpg");
		PhotoDao photoDao = new PhotoDao(app);
		PhotoData photo = photoDao.findById((long) scrap.getPhotoid());
		photo.setPhoto(null);
		photo.setFilepath(file.getPath());
		photoDao.save(photo);
		TextManageActivity activity = open();
		// First tap: the file does not exist yet.
		activity.findViewById(R.id.textmanageImage).performClick();

		// Second tap: the file exists, but its bytes are not an image.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		activity.findViewById(R.id.textmanageImage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Neither tap started an activity or finished this one.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}
}
