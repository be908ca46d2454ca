/*
 * Tests a tab's scrap list. It builds HomeSearchActivity, takes the intent of its current tab and
 * starts ChildDisplayActivity from it. It then touches rows at their vertical centers and checks
 * the stored scrapnum and tag values and the rows shown. Each test starts from a fresh database
 * made by Fixtures.
 */
package jp.qualevel.anywherescannerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.model.ScrapData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A tab's scrap list (delete mode, long press), started from the intent that Home builds for
 * the tab it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildDisplayActivityTest {

	private Context context;
	private ScrapDao scrapDao;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Fixtures.freshDatabase(context);
		scrapDao = new ScrapDao(context);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static ListView currentTab(HomeSearchActivity home) {
		// Home holds each tab as an intent; the test reads the current tab spec's intent and
		// builds the child activity from it directly.
		Intent intent = shadowOf(shadowOf(home.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		ChildDisplayActivity child = Robolectric.buildActivity(ChildDisplayActivity.class, intent).setup().get();
		// Gives posted work 100 ms to run before the rows are read.
		idle(100);
		return (ListView) child.findViewById(R.id.ListView);
	}

	private static void touch(ListView list, int action, int row, long pause) {
		View child = list.getChildAt(row);
		long now = SystemClock.uptimeMillis();
		// x is 10 and y is the middle of the row, so a row from 0 to 80 gets y = 40. The row must
		// already be laid out, or getChildAt returns null.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, (child.getTop() + child.getBottom()) / 2f, 0));
		idle(pause);
	}

	@Test
	public void deleteModeDragSwapsTwoScrapsAndDeletesAfterConfirming() {
		ScrapData first = Fixtures.addScrap(context, "First", "", 2, 0, 0);
		ScrapData other = Fixtures.addScrap(context, "Other", "", 3, 0, 0);
		ScrapData second = Fixtures.addScrap(context, "Second", "", 2, 0, 0);
		HomeSearchActivity home = Robolectric.buildActivity(HomeSearchActivity.class).setup().get();
		// Tab 1 lists the scraps with tag 2, First and Second, as the count of 1 left after
		// deleting Second shows.
		home.getTabHost().setCurrentTab(1);
		home.findViewById(R.id.sort_and_delete).performClick();
		ListView work = currentTab(home);
		assertEquals(View.VISIBLE, work.getChildAt(0).findViewById(R.id.dragger).getVisibility());

		touch(work, MotionEvent.ACTION_DOWN, 0, 0);
		touch(work, MotionEvent.ACTION_MOVE, 1, 0);
		// After the drag, First holds scrapnum 3 and Second holds 1, so the drag swapped their
		// positions.
		touch(work, MotionEvent.ACTION_UP, 1, 100);
		assertEquals(3, scrapDao.findById(first.getId()).getScrapnum());
		assertEquals(1, scrapDao.findById(second.getId()).getScrapnum());

		// The row now at position 1 holds Second, so the list shows the new order.
		View row = work.getChildAt(1);
		assertEquals("Second", ((TextView) row.findViewById(R.id.listtitletext)).getText().toString());
		row.findViewById(R.id.imgButtonListDelete).performClick();
		// The delete needs the confirmation dialog's positive button, and only the confirmed scrap
		// is removed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertNull(scrapDao.findById(second.getId()));
		assertNotNull(scrapDao.findById(other.getId()));
		assertEquals(1, work.getCount());
	}

	@Test
	public void deletingAScrapThatIsAlreadyGoneCountsAsDone() {
		ScrapData scrap = Fixtures.addScrap(context, "First", "", 2, 0, 0);
		// deleteById reports true even when the row no longer exists, so a repeated delete is not
		// treated as a failure.
		assertTrue(scrapDao.deleteById(scrap.getId()));
		assertTrue(scrapDao.deleteById(scrap.getId()));
	}

	@Test
	public void longPressMakesTheChosenTagTheFirst() {
		ScrapData scrap = Fixtures.addScrap(context, "Invoice", "", 2, 3, 4);
		ListView all = currentTab(Robolectric.buildActivity(HomeSearchActivity.class).setup().get());

		// Holding the touch for twice the long-press timeout fires the long press before
		// ACTION_UP.
		touch(all, MotionEvent.ACTION_DOWN, 0, 2 * ViewConfiguration.getLongPressTimeout());
		touch(all, MotionEvent.ACTION_UP, 0, 100);
		// Choosing dialog item 2 turns tags 2, 3, 4 into 4, 3, 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle(100);

		ScrapData after = scrapDao.findById(scrap.getId());
		assertEquals(4, after.getTagfirst());
		assertEquals(3, after.getTagsecond());
		assertEquals(0, after.getTagthird());
		// The row's tag text follows the new first and second tags, space-separated and padded at
		// both ends.
		assertEquals(" Receipts Private ", ((TextView) all.getChildAt(0).findViewById(R.id.listtagtext)).getText().toString());
	}
}
