/*
 * Runs MainActivity, the title screen, with AsyncTasks running inline. The first start must build
 * the database with its four default tags, then open Home from a timer thread once the window has
 * focus. That timer runs on a real thread, so the tests either poll for the started intent or join
 * the thread through the private mThread field before counting intents. Toggling focus and tearing
 * down early must open Home exactly once and not at all, respectively.
 */
package jp.qualevel.anywherescannerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;

import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.TagData;
import jp.qualevel.anywherescannerfree.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The first start copies the database, inserts the four default tags and, after the title,
 * opens the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartBuildsDatabaseAndOpensHome() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling the main looper completes posted startup work before the database is inspected.
		shadowOf(Looper.getMainLooper()).idle();

		MainActivity activity = controller.get();
		assertTrue(Common.isDatabaseInitialized(activity));
		List<TagData> tags = new TagDao(activity).findAll();
		assertEquals(4, tags.size());
		assertEquals(activity.getString(R.string.tag_none), tags.get(0).getTagName());
		assertEquals(activity.getString(R.string.tag_third), tags.get(3).getTagName());

		// Window focus is what starts the title timer, as the later tests also rely on.
		controller.windowFocusChanged(true);
		Intent next = null;
		// The title thread waits out its 2 s before it starts the home screen.
		for (int i = 0; i < 100 && next == null; i++) {
			// Up to 100 polls of 50 ms, five seconds in all, which is well above the two-second
			// wait.
			Thread.sleep(50);
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(next);
		assertEquals(HomeSearchActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Home screens the title has opened, once its timer thread has ended. */
	private static int opened(MainActivity activity) throws InterruptedException {
		// Reads the timer thread from the activity's mThread field and waits up to 10 s for it;
		// counting only after it ends means no late start is missed.
		ReflectionHelpers.<Thread>getField(activity, "mThread").join(10000);
		int count = 0;
		// Each call removes one intent from the shadow's queue, so the loop counts every start.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			count++;
		}
		return count;
	}

	@Test
	public void focusThatComesAndGoesOpensHomeOnce() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Focus gained, lost and gained again must not lead to Home being opened twice.
		controller.windowFocusChanged(true).windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(1, opened(controller.get()));
	}

	@Test
	public void leavingDuringTheTitleOpensNothing() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Tearing the activity down during the wait must keep the timer from opening Home.
		controller.windowFocusChanged(true).pause().stop().destroy();
		assertEquals(0, opened(controller.get()));
	}
}
