/*
 * Builds shared test state for the Robolectric tests. freshDatabase runs the app's own database
 * setup and marks it done, and mountedStorage points Common's static paths at the shadowed
 * external storage. jpeg encodes a solid-colour bitmap, and addScrap stores two photo rows plus a
 * scrap that refers to them. setUpTabHost gives a TabActivity's host the views TabHost.setup looks
 * up. freshDatabase must run before addScrap, because the DAOs write into the database it builds,
 * and mountedStorage resets the static paths so no test relies on values another test left.
 */
package jp.qualevel.anywherescannerfree;

import android.app.TabActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.os.Environment;

import java.io.ByteArrayOutputStream;

import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.database.DataBaseOpenHelper;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.Common;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test data, stored through the app's own database code.
 */
public class Fixtures {

	/** A fresh database with the four default tags; AsyncTasks then run on the calling thread. */
	public static void freshDatabase(Context context) {
		// Work handed to AsyncTask then runs synchronously inside execute, so anything a screen
		// loads in the background is finished before the next statement and needs no waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new DataBaseOpenHelper(context).initializeDatabase();
		// Records the database as initialized, the same flag MainActivityTest checks after a real
		// first start.
		Common.setDatabaseInitializedFlag(context, true);
	}

	/** Mounted storage; Common's temp paths point into this test's storage, as at a fresh start. */
	public static void mountedStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built from the shadowed storage directory, so the files the tests write land in
		// Robolectric's storage for this test.
		Common.manageFilepath = Environment.getExternalStorageDirectory().getPath() + "/AnywhereScannerFree/";
		// The temp path is derived from manageFilepath, so the two assignments must stay in this
		// order.
		Common.tmpfilepath = Common.manageFilepath + Common.timeNameApp;
	}

	/** A JPEG of one colour. */
	public static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** Stores a scrap with a photo and a thumbnail, numbered after the scraps already there. */
	public static ScrapData addScrap(Context context, String title, String memo, int tagfirst, int tagsecond, int tagthird) {
		PhotoDao photoDao = new PhotoDao(context);
		ScrapDao scrapDao = new ScrapDao(context);
		PhotoData photo = new PhotoData();
		// The 120×160 photo and the 30×40 thumbnail are separate PhotoData rows; save returns the
		// stored record, whose id the scrap needs.
		photo.setPhoto(jpeg(120, 160, Color.BLUE));
		photo = photoDao.save(photo);
		PhotoData thumbnail = new PhotoData();
		thumbnail.setPhoto(jpeg(30, 40, Color.BLUE));
		thumbnail = photoDao.save(thumbnail);

		ScrapData scrap = new ScrapData();
		scrap.setTitle(title);
		scrap.setMemo(memo);
		scrap.setTagfirst(tagfirst);
		scrap.setTagsecond(tagsecond);
		scrap.setTagthird(tagthird);
		// The ids are Long on PhotoData but int on ScrapData, hence intValue; a null id would
		// throw a NullPointerException here.
		scrap.setPhotoid(photo.getId().intValue());
		scrap.setThumbnailid(thumbnail.getId().intValue());
		scrap.setSortOrder(1);
		// The number is the current count plus one, so with two scraps already stored the new one
		// gets 3.
		scrap.setScrapnum(scrapDao.getCount() + 1);
		scrapDao.save(scrap);
		return scrap;
	}

	/**
	 * Robolectric's TabActivity hands out a bare TabHost of its own; it gets the tab widget and
	 * content that the layout's host has, so that clearAllTabs works on it as on a phone.
	 */
	public static void setUpTabHost(TabActivity activity) {
		TabHost host = activity.getTabHost();
		TabWidget widget = new TabWidget(activity);
		widget.setId(android.R.id.tabs);
		// TabHost.setup finds its widget and content by exactly these ids and fails without them,
		// so setup has to come after both views are added.
		host.addView(widget);
		FrameLayout content = new FrameLayout(activity);
		content.setId(android.R.id.tabcontent);
		host.addView(content);
		host.setup();
	}
}
