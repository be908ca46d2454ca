/*
 * Drives HomeSearchActivity under Robolectric against a fresh database holding the four default
 * tags. The tests cover tab building, the add, delete and recolour tag dialogs, drag sorting of
 * tags, the new-scan and menu actions, moving old photo files and the back key. Every test builds
 * Home through home(), which settles the main looper and then fits the TabHost with its widget and
 * content. tabs() reads the specs the shadow recorded and keeps only the newest set. The dialog
 * helpers act on whichever AlertDialog was created last, so each click assumes the step before it
 * opened the dialog it targets.
 */
package jp.qualevel.anywherescannerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.model.TagData;
import jp.qualevel.anywherescannerfree.util.ImageCache;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Home: tabs, tag dialogs, tag sorting, new scan, options menu, version-up, back.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchActivityTest {

	private Context context;
	/**
	 * Read again after the activity changes tags, so tabs() and the assertions see the current
	 * count and order.
	 */
	private TagDao tagDao;

	@Before
	public void setUp() {
		// Every test starts from a freshly built database; the tag DAO opens on the same
		// application context.
		context = RuntimeEnvironment.getApplication();
		Fixtures.freshDatabase(context);
		tagDao = new TagDao(context);
	}

	private static void idle() {
		// Advances the paused main looper by 100 ms and runs whatever falls due, so posted work
		// and short delayed messages finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static HomeSearchActivity home() {
		// setup() takes the activity through create, start and resume. The tab widget and content
		// are added only after that startup has run, and tabs built later, as after a tag change,
		// use them.
		HomeSearchActivity home = Robolectric.buildActivity(HomeSearchActivity.class).setup().get();
		idle();
		Fixtures.setUpTabHost(home);
		return home;
	}

	/**
	 * The tabs as built last. Robolectric's TabHost keeps every spec ever added (clearAllTabs does not
	 * reach it), so the current ones are the last 2 * tags + 2.
	 */
	private List<TabHost.TabSpec> tabs(HomeSearchActivity home) {
		List<TabHost.TabSpec> all = ReflectionHelpers.getField(shadowOf(home.getTabHost()), "tabSpecs");
		// With the four default tags the current set is the last 2·4+2 = 10 specs, and after one
		// tag is added it is the last 12. The count is read from the database now, so call this
		// only once the database holds the tags the tabs were built from.
		return all.subList(all.size() - (2 * tagDao.getCount() + 2), all.size());
	}

	private static View indicator(TabHost.TabSpec spec) {
		// The indicator is the view the activity gave the spec; its tab_item_text child carries
		// the label.
		return shadowOf(spec).getIndicatorAsView();
	}

	private List<String> labels(HomeSearchActivity home) {
		List<String> labels = new ArrayList<String>();
		for (TabHost.TabSpec spec : tabs(home)) {
			labels.add(((TextView) indicator(spec).findViewById(R.id.tab_item_text)).getText().toString());
		}
		return labels;
	}

	private List<String> tagNames() {
		List<String> names = new ArrayList<String>();
		// Names come in the order findAll returns them, which the assertions treat as the tags'
		// sort order, with None at index 0.
		for (TagData tag : tagDao.findAll()) {
			names.add(tag.getTagName());
		}
		return names;
	}

	private static AlertDialog dialog() {
		// Always the newest AlertDialog the shadow recorded, so after a click that opens a
		// follow-up dialog this returns the follow-up.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		// Idling afterwards lets whatever the click posts to the main looper run before the next
		// lookup.
		dialog.getButton(which).performClick();
		idle();
	}

	private static CharSequence title(AlertDialog dialog) {
		// Read through the shadow, which records the title the dialog was given; the error
		// messages here are checked as titles.
		return shadowOf(dialog).getTitle();
	}

	@Test
	public void homeHasOneTabPerTagAndEachTabListsItsScraps() {
		// Tag values are tag ids: 2 is Work and 3 is Private, as the row text below confirms,
		// while 0 leaves the second and third slots empty.
		Fixtures.addScrap(context, "Invoice", "May", 2, 0, 0);
		ScrapData recipe = Fixtures.addScrap(context, "Recipe", "Soup", 3, 0, 0);
		HomeSearchActivity home = home();

		List<String> labels = labels(home);
		// Ten specs for four tags, 2·4+2: ALL stands in for None, then the three tag names, a
		// blank fifth, and a second row of the same names with a 2 suffix ending in a single
		// space.
		assertEquals(List.of("ALL", "Work", "Private", "Receipts", "", "ALL2", "Work2", "Private2", "Receipts2", " "), labels);
		// From index 4 onward every indicator is hidden, so only the first row's four tabs are
		// visible.
		for (int i = 4; i < labels.size(); i++) {
			assertEquals(View.GONE, indicator(tabs(home).get(i)).getVisibility());
		}

		// The content intent of tab 0, ALL, is started as its own activity, so both scraps appear
		// in it.
		ChildDisplayActivity all = Robolectric.buildActivity(ChildDisplayActivity.class,
				shadowOf(tabs(home).get(0)).getContentAsIntent()).setup().get();
		assertEquals(2, ((ListView) all.findViewById(R.id.ListView)).getCount());

		ChildDisplayActivity privateTab = Robolectric.buildActivity(ChildDisplayActivity.class,
				shadowOf(tabs(home).get(2)).getContentAsIntent()).setup().get();
		// Runs posted work before the list is read.
		idle();
		ListView list = (ListView) privateTab.findViewById(R.id.ListView);
		assertEquals(1, list.getCount());
		// The row comes straight from the adapter rather than from layout; idling afterwards lets
		// work the row posted finish before the image is checked.
		View row = list.getAdapter().getView(0, null, list);
		idle();
		assertNotNull(((ImageView) row.findViewById(R.id.imageimage)).getDrawable());
		assertEquals("Recipe", ((TextView) row.findViewById(R.id.listtitletext)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.listtagtext)).getText().toString().contains("Private"));
		assertEquals("Soup", ((TextView) row.findViewById(R.id.listtexttext)).getText().toString());
		// The date must be a four-digit year followed by two-digit month, day, hour and minute.
		assertTrue(((TextView) row.findViewById(R.id.listdatetext)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		// The drag handle is hidden outside sort mode.
		assertEquals(View.GONE, row.findViewById(R.id.dragger).getVisibility());

		// A tap on position 0 must start Detail with the scrap's id as a long extra.
		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(privateTab).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(recipe.getId().longValue(), detail.getLongExtra("ScrapId", 0));
	}

	@Test
	public void aRowWhoseThumbnailRecordIsMissingShowsNoImage() {
		ImageCache.clearCache(); // as Home's onPause does; scrap ids start again in each test
		ScrapData scrap = Fixtures.addScrap(context, "Invoice", "May", 2, 0, 0);
		// Removes only the thumbnail row; the scrap still points at its id.
		new PhotoDao(context).deleteById((long) scrap.getThumbnailid());
		ListView list = (ListView) Robolectric.buildActivity(ChildDisplayActivity.class,
				shadowOf(tabs(home()).get(0)).getContentAsIntent()).setup().get().findViewById(R.id.ListView);
		View row = list.getAdapter().getView(0, null, list);
		idle();
		// The row still gets a BitmapDrawable, but one with no bitmap behind it; the cast assumes
		// the drawable is not null.
		assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageimage)).getDrawable()).getBitmap());
		assertEquals("Invoice", ((TextView) row.findViewById(R.id.listtitletext)).getText().toString());
	}

	/**
	 * The new-tag button opens a chooser dialog, and its positive button leads on to the name
	 * dialog; the returned field belongs to that second dialog.
	 */
	private EditText openNewTagDialog(HomeSearchActivity home) {
		home.findViewById(R.id.newtag).performClick();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		return (EditText) dialog().findViewById(R.id.dialogtitleedit);
	}

	@Test
	public void newTagBecomesATab() {
		HomeSearchActivity home = home();
		openNewTagDialog(home).setText("Travel");
		// Confirming stores the tag and rebuilds the tabs. Tag numbers count from 0, so the fifth
		// tag gets 4, one past Receipts' 3, and its tab is at index 4.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals(List.of("None", "Work", "Private", "Receipts", "Travel"), tagNames());
		assertEquals(4, tagDao.findAll().get(4).getTagnum());
		assertEquals("Travel", labels(home).get(4));
	}

	@Test
	public void emptyNameAndNameInUseAreRefused() {
		HomeSearchActivity home = home();
		openNewTagDialog(home).setText("");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The refusal is shown as the title of a new dialog.
		assertEquals(context.getString(R.string.msg_tag_null), title(dialog()));

		// The error dialog is closed with its neutral button before the next attempt.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		openNewTagDialog(home).setText("Work");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.error_tag_double), title(dialog()));
		// Neither attempt stored a tag, so only the four defaults remain.
		assertEquals(4, tagDao.getCount());
	}

	@Test
	public void deletedTagLeavesEveryScrapAndLaterTagsMoveUp() {
		// One scrap carries Work, Private and Receipts in its three slots.
		ScrapData scrap = Fixtures.addScrap(context, "Invoice", "", 2, 3, 4);
		HomeSearchActivity home = home();
		home.findViewById(R.id.newtag).performClick();
		// Item 1 of the chooser is Private and item 0 is Work, so None is not offered for
		// deletion.
		shadowOf(dialog()).clickOnItem(1);
		// Neutral asks for confirmation in a dialog whose title starts with the tag's name.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(title(dialog()).toString().startsWith("Private"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		ScrapData after = new ScrapDao(context).findById(scrap.getId());
		// Only the slot that held Private is cleared to 0. Receipts keeps its id 4 even though its
		// tag number moves from 3 to 2.
		assertEquals(2, after.getTagfirst());
		assertEquals(0, after.getTagsecond());
		assertEquals(4, after.getTagthird());
		assertEquals(List.of("None", "Work", "Receipts"), tagNames());
		assertEquals(2, tagDao.findAll().get(2).getTagnum());
		assertEquals(List.of("ALL", "Work", "Receipts"), labels(home).subList(0, 3));

		// Opened again with no new choice, Delete acts on the checked first item, not the old choice.
		home.findViewById(R.id.newtag).performClick();
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(title(dialog()).toString().startsWith("Work"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("None", "Receipts"), tagNames());
	}

	@Test
	public void withOnlyTheFirstTagDeleteIsAnError() {
		for (long id = 2; id <= 4; id++) {
			// Removes Work, Private and Receipts, leaving only None with id 1.
			tagDao.deleteById(id);
		}
		HomeSearchActivity home = home();
		home.findViewById(R.id.newtag).performClick();
		// With nothing that can be deleted, Delete shows an error titled error_no_tag instead of a
		// confirmation.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(context.getString(R.string.error_no_tag), title(dialog()));
		assertEquals(1, tagDao.getCount());
	}

	@Test
	public void longPressOnATabRecoloursIt() {
		HomeSearchActivity home = home();
		// The ALL tab does not take long presses, so performLongClick reports false; the Work tab
		// opens the colour dialog.
		assertFalse(indicator(tabs(home).get(0)).performLongClick());
		assertTrue(indicator(tabs(home).get(1)).performLongClick());
		// Choosing green must store the colour on tag id 2 and redraw only that tab's background,
		// while Private stays brown.
		dialog().findViewById(R.id.green).performClick();
		idle();

		assertEquals(TagData.TAG_GREEN, tagDao.findById(2L).getColor());
		assertEquals(R.drawable.selector_tab_v_green, shadowOf(indicator(tabs(home).get(1)).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.selector_tab_v_brown, shadowOf(indicator(tabs(home).get(2)).getBackground()).getCreatedFromResId());
		// The colour dialog closes itself once a colour is chosen.
		assertFalse(dialog().isShowing());
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Coordinates are relative to the list. Each event is followed by an idle, so the list's
		// drag handling reacts before the next event arrives.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	private static float rowCentre(ListView list, int row) {
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one; with all four rows on screen that is 0, and row 3 is child 3.
		View child = list.getChildAt(row - list.getFirstVisiblePosition());
		// Midpoint of the row in list coordinates; for example, top 100 and bottom 150 give 125.
		return (child.getTop() + child.getBottom()) / 2f;
	}

	@Test
	public void draggingATagReordersTagsAndOkRebuildsTabs() {
		HomeSearchActivity home = home();
		// The sort button shows the tag list for dragging, with one child for each of the four
		// tags including None.
		home.findViewById(R.id.tag_sort).performClick();
		idle();
		ListView list = (ListView) home.findViewById(R.id.TabSortListView);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(4, list.getChildCount());

		// Dragging row 3 (Receipts) onto row 1 (Work) inserts it there and pushes Work and Private
		// down one place.
		touch(list, MotionEvent.ACTION_DOWN, 10, rowCentre(list, 3));
		touch(list, MotionEvent.ACTION_MOVE, 10, rowCentre(list, 1));
		touch(list, MotionEvent.ACTION_UP, 10, rowCentre(list, 1));
		// The new order is already stored once the finger lifts, before the list is closed.
		assertEquals(List.of("None", "Receipts", "Work", "Private"), tagNames());

		// Pressing sort again hides the list and rebuilds the tabs in the new order.
		home.findViewById(R.id.tag_sort).performClick();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(List.of("ALL", "Receipts", "Work", "Private"), labels(home).subList(0, 4));
	}

	@Test
	public void newScanOpensTheCamera() {
		HomeSearchActivity home = home();
		home.findViewById(R.id.newscan).performClick();
		// Home finishes as it hands over to the camera.
		assertEquals(CameraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void at20ScrapsTheFreeEditionOffersTheMarketInstead() {
		// Twenty scraps make new scan offer the store instead of the camera.
		for (int i = 0; i < 20; i++) {
			Fixtures.addScrap(context, "Scrap" + i, "", 2, 0, 0);
		}
		HomeSearchActivity home = home();
		home.findViewById(R.id.newscan).performClick();
		assertEquals(context.getString(R.string.freesharecameratitle), title(dialog()));
		// Positive opens the store page of the other edition; no camera follows and Home stays
		// open.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		Intent market = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=jp.qualevel.anywherescanner", market.getDataString());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	private static String helpUrl() {
		HomeSearchActivity home = home();
		// Menu item 1 is help. Its intent is started as a real HelpActivity so that the WebView's
		// last load can be read.
		shadowOf(home).clickMenuItem(1);
		Intent help = shadowOf(home).getNextStartedActivity();
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The WebView is taken to be the first child of the content view.
		WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void helpShowsTheLocalEnglishPage() throws Exception {
		assertEquals("file:///android_asset/help/index_en.html", helpUrl());
		// Opening the asset shows that the page the URL names is packaged, since open throws if it
		// is missing.
		context.getAssets().open("help/index_en.html").close();
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void helpShowsTheJapanesePageForJapan() throws Exception {
		// The ja-rJP qualifier sets the locale, and that locale selects the Japanese page.
		assertEquals("file:///android_asset/help/index_ja.html", helpUrl());
		context.getAssets().open("help/index_ja.html").close();
	}

	@Test
	public void otherAppsOpensTheCatalog() {
		HomeSearchActivity home = home();
		// Menu item 2 opens a browser on the catalog page, with the English language parameter for
		// this locale.
		shadowOf(home).clickMenuItem(2);
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://catalog.example/?l=en", browser.getDataString());
	}

	@Test
	public void firstStartCopiesPhotosFromTheOldFolder() throws Exception {
		// The scrap's photo id names the file in the old folder; for example, photo id 5 gives
		// AnywhereScanner5.jpg.
		ScrapData scrap = Fixtures.addScrap(context, "Old", "", 2, 0, 0);
		File old = new File(Environment.getExternalStorageDirectory(), "AnywhereScanner");
		old.mkdirs();
		byte[] jpeg = Fixtures.jpeg(12, 16, 0xff00ff00);
		try (FileOutputStream out = new FileOutputStream(new File(old, "AnywhereScanner" + scrap.getPhotoid() + ".jpg"))) {
			out.write(jpeg);
		}
		// Starting Home performs the move; afterwards the photo row points at the copy in the new
		// folder and no longer holds bytes.
		home();

		PhotoData photo = new PhotoDao(context).findById((long) scrap.getPhotoid());
		File copy = new File(Environment.getExternalStorageDirectory(), "AnywhereScannerFree/AnywhereScanner" + scrap.getPhotoid() + ".jpg");
		assertEquals(copy.getPath(), photo.getFilepath());
		assertNull(photo.getPhoto());
		// An equal length shows the whole file reached the new folder.
		assertEquals(jpeg.length, copy.length());
	}

	@Test
	public void aPhotoThatCannotBeCopiedKeepsItsStoredBytes() {
		ScrapData scrap = Fixtures.addScrap(context, "Old", "", 2, 0, 0);
		// A folder where the old photo file should be: it cannot be read as a file.
		new File(Environment.getExternalStorageDirectory(), "AnywhereScanner/AnywhereScanner" + scrap.getPhotoid() + ".jpg").mkdirs();
		home();

		PhotoData photo = new PhotoDao(context).findById((long) scrap.getPhotoid());
		// A failed copy leaves the row as it was, with no file path and its bytes still stored.
		assertNull(photo.getFilepath());
		assertNotNull(photo.getPhoto());
	}

	private static void back(HomeSearchActivity home) {
		// Both halves of a key press are sent, so the key is handled whether the screen reacts to
		// the down event or the up event.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backEndsDeleteModeFirstThenLeavesHomeWithoutAnAd() {
		HomeSearchActivity home = home();
		// Enters delete mode.
		home.findViewById(R.id.sort_and_delete).performClick();
		back(home);
		// The first back only leaves delete mode: the button comes back and the first tab is
		// selected.
		assertFalse(home.isFinishing());
		assertEquals(View.VISIBLE, home.findViewById(R.id.sort_and_delete).getVisibility());
		assertEquals(0, home.getTabHost().getCurrentTab());

		back(home);
		assertTrue(home.isFinishing());
		// Leaving starts no other activity.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void backThatEndsSortModeShowsNoAd() {
		HomeSearchActivity home = home();
		int[] shown = {0};
		// The field is replaced by a stub that claims to be loaded and counts its show calls, so
		// the display of an ad can be checked without the ads library loading anything.
		ReflectionHelpers.setField(home, "mInterstitial", new InterstitialAd(home) {
			@Override
			public boolean isLoaded() {
				return true;
			}

			@Override
			public void show() {
				shown[0]++;
			}
		});
		home.findViewById(R.id.tag_sort).performClick();
		idle();
		// This back only closes the sort list, so no ad is shown yet.
		back(home);
		assertEquals(View.GONE, home.findViewById(R.id.TabSortListView).getVisibility());
		assertEquals(0, shown[0]);
		assertFalse(home.isFinishing());

		// Leaving Home shows the loaded ad once and finishes the activity.
		back(home);
		assertEquals(1, shown[0]);
		assertTrue(home.isFinishing());
	}
}
