/*
 * Checks ShareIntroductionActivity as Detail opens it: the guide image and button chosen by
 * locale, the store link, and the back paths to Detail or Home. openFromDetail builds a fresh
 * database with one scrap, starts Detail on it, taps the share-introduction button and starts the
 * intent Detail produced. It remembers the scrap id so the back test can check that the id is
 * passed on.
 */
package jp.qualevel.anywherescannerfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import jp.qualevel.anywherescannerfree.model.ScrapData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The share introduction opened from Detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntroductionActivityTest {
	/**
	 * Set by openFromDetail; it stays null in tests that open the screen directly.
	 */
	private Long scrapId;

	/** Opens Detail on a scrap, taps its share-introduction button and starts the screen it asks for. */
	private ShareIntroductionActivity openFromDetail() {
		Application app = RuntimeEnvironment.getApplication();
		Fixtures.freshDatabase(app);
		// Tag values of 0 leave all three slots empty.
		ScrapData scrap = Fixtures.addScrap(app, "Receipt", "", 0, 0, 0);
		scrapId = scrap.getId();
		Intent intent = new Intent(app, DetailActivity.class).putExtra("ScrapId", scrap.getId());
		Activity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.shareintroduction).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		// The intent Detail started is used as it stands, so its extras reach the screen exactly
		// as Detail set them.
		return Robolectric.buildActivity(ShareIntroductionActivity.class, next).setup().get();
	}

	private static int shownGuide(Activity activity) {
		// Identifies the guide by the resource id its drawable was created from.
		return shadowOf(((ImageView) activity.findViewById(R.id.base)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsEnglishGuideOpensMarketAndBackReturnsToDetail() {
		ShareIntroductionActivity activity = openFromDetail();
		assertEquals(R.drawable.guide_english, shownGuide(activity));
		// The button's background also follows the locale.
		assertEquals(R.drawable.button_state_gotoshare_english,
				shadowOf(activity.findViewById(R.id.toshare).getBackground()).getCreatedFromResId());

		activity.findViewById(R.id.toshare).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=jp.qualevel.anywherescanner", market.getDataString());

		// Back is delivered through onKeyDown directly, and the screen must return to Detail with
		// the same scrap id.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(scrapId.longValue(), detail.getLongExtra("ScrapId", 0));
	}

	@Test
	public void openedWithoutAScrapTheBackButtonReturnsHome() {
		Application app = RuntimeEnvironment.getApplication();
		// Opened with no extras, so no scrap id is known, and the back button then goes Home.
		Activity activity = Robolectric.buildActivity(ShareIntroductionActivity.class,
				new Intent(app, ShareIntroductionActivity.class)).setup().get();
		activity.findViewById(R.id.back).performClick();
		assertEquals(HomeSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void japaneseKeepsTheLayoutGuide() {
		// Under the Japanese locale the guide is the plain guide drawable rather than the English
		// one.
		assertEquals(R.drawable.guide, shownGuide(openFromDetail()));
	}
}
