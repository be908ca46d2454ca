/*
 * Runs a home screen built on a TabHost whose tabs each host ChildDisplayActivity for one tag,
 * with dialogs for creating, deleting and recoloring tags and for Google Drive backup and restore.
 * tabUpdate lays the tabs out from tagList, and the sort and delete modes switch between that tab
 * strip, a draggable SortableListView backed by TagAdapter, and a hidden mirror set of tabs;
 * tag_sort_flag, delete_flag and mDraggingPosition are shared by these handlers. Export runs
 * connect, confirm dialog, ExportDataTask, onExport, a Drive save request, then onActivityResult.
 * Import runs connect, the Drive picker, onActivityResult, DownloadFileFromGoogleDriveTask,
 * restoreData, RestoreDataTask, then onImport. After onCreate, each rebuild of the tab set calls
 * clearAllTabs before tabUpdate, because tabUpdate only appends tabs.
 */
package jp.qualevel.anywherescannerfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.database.DataBaseOpenHelper;
import jp.qualevel.anywherescannerfree.import_export.ExportDataTask;
import jp.qualevel.anywherescannerfree.import_export.ExportFile;
import jp.qualevel.anywherescannerfree.import_export.ExportManager;
import jp.qualevel.anywherescannerfree.import_export.RestoreDataTask;
import jp.qualevel.anywherescannerfree.model.TagData;
import jp.qualevel.anywherescannerfree.task.DownloadFileFromGoogleDriveTask;
import jp.qualevel.anywherescannerfree.task.TagDeleteAsyncTask;
import jp.qualevel.anywherescannerfree.task.VersionUpAsyncTask;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.ImageCache;
import jp.qualevel.anywherescannerfree.util.InitializeDatabaseAsyncTask;
import jp.qualevel.anywherescannerfree.util.Logger;
import jp.qualevel.anywherescannerfree.view.SortableListView;
import jp.qualevel.anywherescannerfree.view.TabSortableView;
import jp.obraro.tracker.AnalyticsTrackerApp;
import jp.obraro.util.DialogUtil;
import jp.obraro.util.GoogleDriveUtil;

/**
 * Besides being the tab container, the activity is the callback target for the export, download
 * and restore tasks and for Drive connection failures, so their results all come back into the
 * methods below on this instance.
 */
@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" }) public class HomeSearchActivity extends
		TabActivity implements
		GoogleApiClient.OnConnectionFailedListener,
		ExportDataTask.OnExportListener,
		DownloadFileFromGoogleDriveTask.OnDownloadFileFromGoogleDriveListener,
		RestoreDataTask.OnImportListener {
	private ImageButton newtag;
	private ImageButton newscan;
	private TabHost host;
	private ImageButton tag_sort;
	private TagDao mTagDao;
	// Tag currently being created in newCreateTag or targeted by the delete confirmation in
	// tagListDialog.
	private TagData mTag;
	// Snapshot of all tags taken each time tagListDialog opens; the dialog's choice indexes refer
	// to this list shifted by one.
	private List<TagData> listTag;
	// Index chosen in the tag-list dialog. Choice i maps to listTag element i + 1, because the
	// first tag is left out of the choices.
	private int listposition = 0;

	// True while sort mode shows the draggable list in place of the tab strip.
	private boolean tag_sort_flag = false;
	// True while delete mode has switched the host to the hidden mirror tabs.
	private boolean delete_flag = false;
	private InterstitialAd mInterstitial;

	// Adapter for the sort list; its first entry is always renamed to a fixed symbol before
	// display.
	private TagAdapter mTagAdapter;
	private SortableListView listView;

	// Shared by the scan-limit dialog, the tag-list dialog and the color dialog; whichever was
	// shown last is the one the color buttons dismiss.
	private Dialog mDialog;
	private Dialog mDialogDelete;

	// Current tag snapshot. Tab i of the visible set, adapter position i and tagList element i are
	// expected to be the same tag, and the delete-mode tab offsets are computed from its size.
	private List<TagData> tagList;
	private ImageButton mButtonSort;
	private ImageButton mButtonSortOK;
	// ScrollView
	private ScrollView scrollTab;

	// Tag id passed in the starting intent under "tagid"; 0 means none was given. layoutUpdate
	// opens this tag's tab and createTabSpec hands the matching tabs the scroll position.
	private Long selectedTagId = 0L;

	// EditText of the most recent new-tag dialog, read when that dialog's create button is
	// pressed.
	private EditText tagName;
	private Context mContext;

	// Position passed in the starting intent, forwarded only to tabs whose tag id equals
	// selectedTagId.
	private int position = 0;

	// オプションメニュー
	private static final int MENU_HELP = 1;
	// Item ids for the options menu; onOptionsItemSelected switches on them.
	private static final int MENU_APP = 2;
	private static final int MENU_EXPORT = 3;
	private static final int MENU_IMPORT = 4;

	// Google Drive 関連
	// API Client
	private GoogleApiClient mExportGoogleApiClient;
	private GoogleApiClient mImportGoogleApiClient;

	// Export Fileのタイプ
	private static final int RESTORE_TYPE_STORAGE = 1;
	private static final int RESTORE_TYPE_GOOGLE_DRIVE = 2;

	// Request codes distinguishing the Drive save, the Drive file picker and the connection
	// resolution screen in onActivityResult.
	private static final int REQUEST_CODE_CREATE_FILE = 1;
	private static final int REQUEST_CODE_SELECT_FILE = 2;
	private static final int REQUEST_CODE_RESOLUTION = 3;

	// Values for mLastClickButtonId, telling onActivityResult whether to rerun export or import
	// after a resolution succeeds.
	private static final int EXPORT_BUTTON_ID = 2;
	private static final int IMPORT_BUTTON_ID = 3;
	private static final int INVALID_BUTTON_ID = -1;

	// エクスポートを複数回実行すると複数ダイアログが表示されてしまうため、
	// その対策
	private boolean mIsExportDialogShowing = false;

	private boolean mIsSelectRestoreDataDialogShowing = false;

	/**
	 * 最後に押されたボタンのID.
	 * Google Drive接続エラーの解決後にエクスポート/インポートを再実行するために使用.
	 */
	private int mLastClickButtonId = INVALID_BUTTON_ID;

	// Adds help, app-link, export and import items with system icons.
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// オプションメニュー追加時
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, MENU_APP, Menu.NONE, R.string.menu_app).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, MENU_EXPORT, Menu.NONE, R.string.menu_export).setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(Menu.NONE, MENU_IMPORT, Menu.NONE, R.string.menu_import).setIcon(
				android.R.drawable.ic_menu_set_as);

		// Returning true lets the menu be shown.
		return true;
	}

	// Always returns true, so every item, including an unknown id, counts as handled.
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// オプションメニューの選択時
		switch (item.getItemId()) {
		case MENU_HELP:
			// ヘルプ
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		case MENU_APP:
		    // Opens the URL supplied by Common in whatever app handles ACTION_VIEW for it.
		    Uri uri = Uri.parse(Common.getAtlasAppsUrl());
			Intent intent2 = new Intent(Intent.ACTION_VIEW, uri); // ブラウザ起動
			startActivity(intent2);
			break;
		case MENU_EXPORT:
			// エクスポート
			startExport();
			break;
		case MENU_IMPORT:
			// インポート
			startImport();
			break;

		}

		return true;
	}

	// A connected export client is reused at once; otherwise a new client is built and connected,
	// and mExportConnectionCallbacks.onConnected shows the confirm dialog later, while a failure
	// reaches onConnectionFailed.
	private void startExport() {
		mLastClickButtonId = EXPORT_BUTTON_ID;

		if (mExportGoogleApiClient != null
				&& mExportGoogleApiClient.isConnected()) {
			showExportConfirmDialog();
		} else {
			// The old client's listeners are removed before it is dropped, so a late callback from
			// it cannot open a second confirm dialog.
			if (mExportGoogleApiClient != null) {
				mExportGoogleApiClient
						.unregisterConnectionCallbacks(mExportConnectionCallbacks);
				mExportGoogleApiClient
						.unregisterConnectionFailedListener(this);
				mExportGoogleApiClient = null;
			}
			mExportGoogleApiClient = GoogleDriveUtil.createGoogleApiClient(
					this, mExportConnectionCallbacks, this);

			mExportGoogleApiClient.connect();
		}
	}
	
	// Same reuse-or-reconnect pattern as startExport, except that a connected client goes straight
	// to the Drive file picker through mImportConnectionCallbacks.
	private void startImport() {
		mLastClickButtonId = IMPORT_BUTTON_ID;

		if (mImportGoogleApiClient != null
				&& mImportGoogleApiClient.isConnected()) {
			requestSelectFileFromGoogleDrive();
		} else {
			if (mImportGoogleApiClient != null) {
				mImportGoogleApiClient
						.unregisterConnectionCallbacks(mImportConnectionCallbacks);
				mImportGoogleApiClient
						.unregisterConnectionFailedListener(this);
				mImportGoogleApiClient = null;
			}
			mImportGoogleApiClient = GoogleDriveUtil.createGoogleApiClient(
					this, mImportConnectionCallbacks, this);

			mImportGoogleApiClient.connect();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The shared image cache is emptied on every pause.
		ImageCache.clearCache();
	}

	// Only shows the ad if loading has finished; an ad still loading is skipped, not waited for.
	public void displayInterstitial() {
		if (mInterstitial.isLoaded()) {
			mInterstitial.show();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Android requires window features to be requested before the content view is set, so this
		// precedes setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);

		// Database setup may run asynchronously; onCreate does not wait for it before the findAll
		// calls below.
		initDatabase();

		// アドのセット
		mInterstitial = new InterstitialAd(this);
		// アドのユニット広告ID
		mInterstitial.setAdUnitId(getResources().getString(
				R.string.interstitial_ad_id));
		// Loading starts here so the ad can be ready by the time back is pressed.
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitial.loadAd(adRequest);

		Common.setSCALE(this);
		mTagDao = new TagDao(this.getApplicationContext());
		mTag = new TagData();
		listView = (SortableListView) findViewById(R.id.TabSortListView);
		// Dragging stays off until tagSort enables sort mode.
		listView.setSortable(false);
		listView.setDragListener(new DragListener());
		mTagAdapter = new TagAdapter(getApplicationContext(), 0,
				new ArrayList<TagData>());
		List<TagData> list = mTagDao.findAll();

		// The first tag's name is overwritten only on the in-memory object placed in the adapter;
		// nothing is saved, and the same fill loop recurs wherever the list is refreshed.
		mTagAdapter.clear();
		for (int i = 0; i < list.size(); i++) {
			if (i == 0) {
				list.get(i).setTagName(
						"\u2193");
				mTagAdapter.add(list.get(i));
			} else {
				mTagAdapter.add(list.get(i));
			}
		}
		listView.setAdapter(mTagAdapter);

		listView.setSortable(false);
		// The list starts hidden; sort mode is the only place that reveals it.
		listView.setVisibility(View.GONE);
		listView.invalidateViews();

		Intent intent = getIntent();
		// Both extras default to 0 when the intent lacks them, which layoutUpdate treats as select
		// the first tab.
		selectedTagId = intent.getLongExtra("tagid", 0);
		position = intent.getIntExtra("position", 0);

		scrollTab = (ScrollView) findViewById(R.id.scrollTab);

		host = getTabHost();
		// Tab inflate!!
		tagList = mTagDao.findAll();

		// The host is empty here, so tabs are added without clearing first.
		tabUpdate();

		// New Tag Button
		newtag = (ImageButton) findViewById(R.id.newtag);

		// New Scan Button
		newscan = (ImageButton) findViewById(R.id.newscan);

		// Tag Sort Button
		tag_sort = (ImageButton) findViewById(R.id.tag_sort);

		// タグソートボタンを押された場合
		tag_sort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tagSort();
			}
		});

		// newタグボタンを押された場合
		newtag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tagListDialog(true, null, 0);
			}
		});

		// newスキャンボタンを押された場合
		newscan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newScan();
			}
		});

		// Delete and Sort Button Click
		mButtonSort = (ImageButton) findViewById(R.id.sort_and_delete);
		// Both delete buttons call the same toggle: this one enters delete mode and the OK button
		// leaves it.
		mButtonSort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete();
			}
		});

		// Delete OK Button Click
		mButtonSortOK = (ImageButton) findViewById(R.id.sort_and_delete_ok);
		mButtonSortOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete();
			}
		});

		// The OK button appears only while delete mode is on.
		mButtonSortOK.setVisibility(View.GONE);

		// 初回のみバージョンアップ処理を実行

		SharedPreferences pref = this.getSharedPreferences("init",
				Context.MODE_PRIVATE);
		// 0 is read only before the first store below, so VersionUpAsyncTask runs on the first
		// launch only; the value is then written as 1 on every launch.
		int initcount = pref.getInt("versionup", 0);

		if (initcount == 0) {

			VersionUpAsyncTask mVersionUpAsyncTask = new VersionUpAsyncTask(
					HomeSearchActivity.this);
			mVersionUpAsyncTask.execute("");

		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("versionup", 1);
		// commit writes synchronously, so the flag is stored before onCreate returns.
		editor.commit();
	}

	// Allows a new scan only while fewer than 20 scraps are stored; at 20 or more it shows a
	// dialog offering the store page, otherwise it opens CameraActivity.
	private void newScan() {

		ScrapDao mScrapDao = new ScrapDao(this);
		if (mScrapDao.findAll().size() >= 20) {
			// Layoutの生成 free版は保存数の上限に達したら警告を表示
			LayoutInflater inflater = LayoutInflater.from(HomeSearchActivity.this);
			View layout = inflater.inflate(R.layout.freetosharecameradialog,
					(ViewGroup) findViewById(R.id.freetosharecamera));
			AlertDialog.Builder ad = new AlertDialog.Builder(this)
					.setTitle(R.string.freesharecameratitle)
					.setView(layout)
					.setPositiveButton(R.string.freesharemarket,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									Intent googlePlayIntent = new Intent(
											"android.intent.action.VIEW");
									// Opens the market URI given here in any app that handles it.
									googlePlayIntent
											.setData(Uri
													.parse("market://details?id=jp.qualevel.anywherescanner"));
									startActivity(googlePlayIntent);
								}
							})
			// キャンセルボタンの設定
					.setNegativeButton(R.string.menu_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();

								}

							});
			// Create message box
			mDialog = ad.create();
			mDialog.show();
			// Consuming search, menu and back keeps the dialog open until one of its two buttons
			// is pressed.
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface dialog,
						final int keyCode, final KeyEvent event) {
					// Menuボタン、検索ボタン、バックキー押下時に何もしないようにする
					if (KeyEvent.KEYCODE_SEARCH == keyCode
							|| KeyEvent.KEYCODE_MENU == keyCode
							|| KeyEvent.KEYCODE_BACK == keyCode) {
						return true;
					}
					return false;
				}
			});

		} else {

			Intent intent = new Intent(HomeSearchActivity.this, CameraActivity.class);

			// 次画面のアクティビティ起動
			startActivity(intent);
			// Finishing removes this activity from the back stack behind the camera screen.
			finish();
		}

	}

	// アイコンの消去とソートボタンのクリックイベント処理
	private void delete() {
		// Entering delete mode hides the strip, the list and the other buttons, then moves to the
		// hidden mirror of the current tab; leaving reverses it. Both directions assume
		// tagList.size() still equals the N used by the last tabUpdate.
		if (!delete_flag) {
			scrollTab.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			mButtonSort.setVisibility(View.GONE);
			mButtonSortOK.setVisibility(View.VISIBLE);
			newscan.setVisibility(View.GONE);
			newtag.setVisibility(View.GONE);
			tag_sort.setVisibility(View.GONE);

			int currentTab = host.getCurrentTab();
			// tabUpdate places the mirror of tab i at N + 1 + i. With N = 3 tags, tab 1 maps to
			// tab 5, the mirror of the same tag.
			host.setCurrentTab(tagList.size() + 1 + currentTab);

			List<TagData> list = mTagDao.findAll();

			mTagAdapter.clear();

			for (int i = 0; i < list.size(); i++) {
				if (i == 0) {
					list.get(i).setTagName(
							"\u2193");
					mTagAdapter.add(list.get(i));
				} else {
					mTagAdapter.add(list.get(i));
				}
			}
			// The adapter is refilled here so the list is current if sort mode is entered next.
			listView.invalidateViews();
			delete_flag = true;

		} else {
			// When sort mode is also on, leaving delete mode shows the sort list rather than the
			// tab strip.
			if (!tag_sort_flag) {
				scrollTab.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
			}
			mButtonSortOK.setVisibility(View.GONE);
			mButtonSort.setVisibility(View.VISIBLE);
			newscan.setVisibility(View.VISIBLE);
			newtag.setVisibility(View.VISIBLE);
			tag_sort.setVisibility(View.VISIBLE);

			int currentTab = host.getCurrentTab();
			// Inverse of the entry offset: with N = 3, tab 5 returns to tab 1.
			host.setCurrentTab(currentTab - (tagList.size() + 1));
			delete_flag = false;

		}

	}

	// タグソートのクリックイベント処理
	private void tagSort() {
		// Entering sort mode selects tab N, the blank tab whose tag id is Long.MAX_VALUE, hides
		// the strip and shows the draggable list; the sort button becomes the OK button.
		if (!tag_sort_flag) {
			host.setCurrentTab(tagList.size());
			scrollTab.setVisibility(View.GONE);
			listView.setSortable(true);
			listView.setVisibility(View.VISIBLE);
			tag_sort_flag = true;
			tag_sort.setImageResource(R.drawable.icon_menu_ok);

			newtag.setVisibility(View.GONE);
			newscan.setVisibility(View.GONE);
			mButtonSort.setVisibility(View.GONE);
			mButtonSortOK.setVisibility(View.GONE);

		} else {
			scrollTab.setVisibility(View.VISIBLE);
			listView.setSortable(false);
			listView.setVisibility(View.GONE);

			// Leaving reloads the tags, since drags have saved new tagnums, and rebuilds the tabs
			// so the strip follows the new order.
			tagList = mTagDao.findAll();

			host.setCurrentTab(0);
			host.clearAllTabs();
			tabUpdate();

			tag_sort_flag = false;
			tag_sort.setImageResource(R.drawable.icon_menu_tag_sort);
			newtag.setVisibility(View.VISIBLE);
			newscan.setVisibility(View.VISIBLE);
			// Shows whichever delete-area button matches the delete mode still in effect.
			if (!delete_flag) {
				mButtonSort.setVisibility(View.VISIBLE);
			} else {
				mButtonSortOK.setVisibility(View.VISIBLE);
			}

		}

	}

	// Runs on every resume: selects the tab of selectedTagId, then turns off any active mode, sort
	// first and then delete.
	private void layoutUpdate() {

		// 前画面で選択されていたタグのタブを表示
		if (selectedTagId != 0) {
			// Finds the index of the selected tag; with ids [1, 4, 7] and selectedTagId 7, j
			// becomes 2. An id not found leaves j at 0, the first tab.
			tagList = mTagDao.findAll();
			int j = 0;

			for (int i = 0; i < tagList.size(); i++) {
				if (selectedTagId.equals(tagList.get(i).getId())) {
					j = i;
					break;
				}
			}
			host.setCurrentTab(j);

		} else {
			host.setCurrentTab(0);

		}
		if (tag_sort_flag) {
			// Each toggle called here turns its mode off, because the matching flag is true.
			tagSort();
		}
		if (delete_flag) {
			delete();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		layoutUpdate();
	}

	@Override
	public void onDestroy() {
		// Both Drive clients are disconnected and dropped when the activity is destroyed.
		super.onDestroy();

		// 各種Google DriveのApiClient切断
		if (mExportGoogleApiClient != null) {
			mExportGoogleApiClient.disconnect();
			mExportGoogleApiClient = null;
		}

		if (mImportGoogleApiClient != null) {
			mImportGoogleApiClient.disconnect();
			mImportGoogleApiClient = null;
		}

	}

	// タグの作成
	public void tabUpdate() {
		// Appends 2N + 2 tabs for N tags. With N = 3: tabs 0–2 are visible (tab 0 labeled "ALL"),
		// 3 is the hidden blank tab used by sort mode, 4–6 are hidden mirrors for delete mode, and
		// 7 is a hidden trailing tab.
		tagList = mTagDao.findAll();
		host = getTabHost();

		for (int i = 0; i < tagList.size(); i++) {
			// タグはcolorの色も決めなきゃいけない
			if (i == 0) {
				// 一番左端にはALLつける
				host.addTab(createTabSpec(host, R.drawable.icon, "ALL",
						R.layout.tab_item_v, true, tagList.get(i).getId(), 0));
			} else {
				// Visible tabs carry sort_and_delete 0; every other tab passes 1, which
				// createTabSpec hides.
				host.addTab(createTabSpec(host, R.drawable.icon, tagList
						.get(i).getTagName(), R.layout.tab_item_v, false,
						tagList.get(i).getId(), 0));
			}
		}

		// 消去ボタンタブの作成
		host.addTab(createTabSpec(host, R.drawable.icon, "",
				R.layout.tab_item_v, false, Long.MAX_VALUE, 1));

		// 消去モード用のタブ
		for (int i = 0; i < tagList.size(); i++) {
			// タグはcolorの色も決めなきゃいけない
			if (i == 0) {
				// 一番左端にはALLつける
				host.addTab(createTabSpec(host, R.drawable.icon, "ALL2",
						R.layout.tab_item_v, true, tagList.get(i).getId(), 1));
			} else {
				// Mirror labels get a "2" suffix, so each spec string differs from its visible
				// twin, since createTabSpec uses the label as the spec's tag.
				host.addTab(createTabSpec(host, R.drawable.icon, tagList
						.get(i).getTagName() + "2", R.layout.tab_item_v, false,
						tagList.get(i).getId(), 1));
			}
		}

		// ダミータブ（最後の閉じるボタンのため）
		host.addTab(createTabSpec(host, R.drawable.icon, " ",
				R.layout.tab_item_v, false, Long.MAX_VALUE, 1));

	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {

		// Stays true when back only ends a mode, so that key up is consumed.
		boolean returnvar = true;

		// Back is handled on key up. Sort mode ends first, then delete mode. Only when neither is
		// active is the interstitial shown and back passed on, and only for a key down that
		// onKeyDown passed on too: one that ended a mode there is not tracked, and its up ends here.
		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// tag_sortが有効の場合
				if (tag_sort_flag) {
					tagSort();
					break;
				}
				if (delete_flag) {
					delete();
					break;
				} else if (getWindow().getDecorView().getKeyDispatcherState().isTracking(event)) {
					// バックを押した際は広告を表示
					displayInterstitial();
					// Back goes on to the default handling only after the ad show request.
					returnvar = super.dispatchKeyEvent(event);
				}
				break;
			default:
				returnvar = super.dispatchKeyEvent(event);
				break;
			}
			break;
		// Key downs and other actions go to the default path, which is what calls onKeyDown below.
		default:
			returnvar = super.dispatchKeyEvent(event);
			break;
		}

		return returnvar;
	}
	// Starts InitializeDatabaseAsyncTask when the database file is missing or Common reports it
	// uninitialized; the completion listener does nothing, so no caller waits for the task.
	private void initDatabase() {
		DataBaseOpenHelper helper = new DataBaseOpenHelper(this);
		if (!helper.isDataBaseExists()
				|| !Common.isDatabaseInitialized(this)) {
			InitializeDatabaseAsyncTask task = new InitializeDatabaseAsyncTask(
					this);

			task.setOnCompleteListener(new InitializeDatabaseAsyncTask.OnCompleteListener() {
				@Override
				public void onComplete() {
				}
			});
			task.execute();
		}
	}

	// 戻るキー押下時はソート・消去モードを解除する
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// true means consumed: when back ends a mode, super is not called, so the framework does
		// not start tracking that back press.
		boolean returnvar = true;

		// 「戻る」「メニュー」ボタンの場合
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu always goes to default handling, whatever mode is active.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				returnvar = super.onKeyDown(keyCode, event);
			} else {
				if (!tag_sort_flag) {
					if (!delete_flag) {
						returnvar = super.onKeyDown(keyCode, event);
					} else {
						delete();

					}
				} else {
					// Sort mode is ended before delete mode is considered, the same order as in
					// dispatchKeyEvent.
					tagSort();

				}
			}

		} else {
			returnvar = super.onKeyDown(keyCode, event);
		}

		return returnvar;
	}

	// タグ一覧（新規作成・削除）
	public void tagListDialog(boolean all, ArrayList<Integer> tagIds,
			int spinnernum) {

		// Lists every tag except the first as a single choice. With tags [ALL, A, B], items are
		// [A, B], and choice 1 means listTag element 2, B. The array size is clamped at 0 when
		// there are no tags.
		listTag = mTagDao.findAll();
		// Reset because choice 0 is preselected and the listener fires only when the user taps a
		// row.
		listposition = 0;

		CharSequence[] items = new CharSequence[((listTag.size() - 1 >= 0) ? listTag.size() - 1 : 0)];

		for (int i = 1; i < listTag.size(); i++) {
			items[i - 1] = listTag.get(i).getTagName();
		}

		// Create and show the confirm dialog!!!!
		// Layoutの生成
		AlertDialog.Builder ad = new AlertDialog.Builder(this)
				// アラートダイアログのタイトルを設定します
				.setTitle(R.string.tag_modify_title)

				// リストを表示
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int position) {
						listposition = position;
					}

				})

				// 新規作成ボタンの設定
				.setPositiveButton(R.string.new_tag,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int position) {

								dialog.cancel();

								// newCreateTag shows its own dialog; its cancel, empty-name and
								// duplicate-name paths reopen this list.
								newCreateTag();
								listposition = 0;
							}
						})
				.setNeutralButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int i) {

								// More than one tag means at least one deletable tag beyond the
								// first; otherwise only an error dialog is shown.
								if (listTag.size() > 1) {
									mTag = listTag.get(listposition + 1);
									// アラートダイアログのタイトルを設定します
									AlertDialog.Builder ad = new AlertDialog.Builder(
											HomeSearchActivity.this)
											.setTitle(
													mTag.getTagName()
															+ " "
															+ getString(R.string.tag_delete_dialog_title))
											.setPositiveButton(
													R.string.yes,
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog1,
																final int position) {
															// The task gets the host; its completion listener
															// reloads tagList, refills the adapter and rebuilds
															// the tabs, the same refresh used after import.
															TagDeleteAsyncTask task = new TagDeleteAsyncTask(
																	HomeSearchActivity.this,
																	host);

															task.setOnTagDeleteCompleteListener(new TagDeleteAsyncTask.OnTagDeleteCompleteListener() {

																@Override
																public void onTagDeleteComplete() {
																	if (host.getCurrentTab() == 0) {
																		// ALLにいたらALL以外にいくようにする
																		host.setCurrentTab(1);
																	}
																	tagList = mTagDao
																			.findAll();
																	List<TagData> list = mTagDao
																			.findAll();

																	mTagAdapter
																			.clear();

																	for (int i = 0; i < list
																			.size(); i++) {
																		if (i == 0) {
																			list.get(
																					i)
																					.setTagName(
																							"\u2193");
																			mTagAdapter
																					.add(list
																							.get(i));
																		} else {
																			mTagAdapter
																					.add(list
																							.get(i));
																		}
																	}

																	listView.invalidateViews();
																	host.setCurrentTab(0);

																	host.clearAllTabs();
																	tabUpdate();
																}
															});
															// Both dialogs close right away; the refresh runs
															// later, when the task reports completion.
															task.execute(mTag
																	.getId());
															dialog1.cancel();

															// dialog is the tag-list dialog from the outer
															// click, so it closes along with the confirmation.
															dialog.dismiss();
														}

													})
											// いいえボタンの設定
											.setNeutralButton(
													R.string.no,
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog1,
																final int id) {
															dialog1.cancel();

														}
													});

									// Create message box
									mDialogDelete = ad.create();
									mDialogDelete
											.setOnKeyListener(new DialogInterface.OnKeyListener() {
												@Override
												public boolean onKey(
														final DialogInterface dialog,
														final int keyCode,
														final KeyEvent event) {
													// Returning false leaves keys to the dialog's
													// default handling, so back still dismisses it.
													return false;
												}
											});
									mDialogDelete.show();

								} else {
									AlertDialog.Builder ad = new AlertDialog.Builder(
											HomeSearchActivity.this)
											.setTitle(
													getString(R.string.error_no_tag))
											.setPositiveButton(
													R.string.ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog1,
																final int position) {
															dialog1.cancel();
														}

													});

									// Create message box
									mDialogDelete = ad.create();
									mDialogDelete
											.setOnKeyListener(new DialogInterface.OnKeyListener() {
												@Override
												public boolean onKey(
														final DialogInterface dialog,
														final int keyCode,
														final KeyEvent event) {
													return false;
												}
											});
									mDialogDelete.show();

								}
							}

						});

		// Create message box
		mDialog = ad.create();
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode,
					final KeyEvent event) {
				return false;
			}
		});

		mDialog.show();

	}

	// アラートダイアログの生成
	public void newCreateTag() {

		// Layoutの生成
		LayoutInflater inflater = LayoutInflater.from(HomeSearchActivity.this);
		// Inflates the name-entry layout; tagName keeps its EditText for the create button below.
		View layout = inflater.inflate(R.layout.dialognewnote,
				(ViewGroup) findViewById(R.id.dialognewnote));

		// dialognewnote.xmlよりEditTextを取得
		tagName = (EditText) layout.findViewById(R.id.dialogtitleedit);
		tagName.setHint(R.string.new_tag_dialog_hint);

		// dialogtitleよりTextViewを取得
		TextView title = (TextView) layout.findViewById(R.id.dialogtitle);
		title.setText(R.string.new_tag_dialog_comment);

		AlertDialog.Builder ad = new AlertDialog.Builder(this)
				// アラートダイアログのタイトルを設定します
				.setTitle(R.string.new_tag_dialog_title).setView(layout)

				// 作成ボタンの設定
				.setPositiveButton(R.string.create_tag,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {

								// An empty name shows an error and reopens the tag list without
								// saving.
								if (tagName.getText().toString().equals("")) {
									// Dialogの表示
									new AlertDialog.Builder(
											HomeSearchActivity.this)
											.setTitle(R.string.msg_tag_null)
											.setNeutralButton(
													R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																final DialogInterface dialog,
																final int id) {
															dialog.dismiss();

															tagListDialog(true,
																	null, 0);
														}

													}).show();

								} else if (mTagDao.searchTagName(tagName
										.getText().toString())) {
									// Dialogの表示
									new AlertDialog.Builder(
											HomeSearchActivity.this)
											.setTitle(
													R.string.error_tag_double)
											.setNeutralButton(
													R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																final DialogInterface dialog,
																final int id) {
															dialog.dismiss();
															tagListDialog(true,
																	null, 0);
														}

													}).show();

								} else {
									mTag = new TagData();
									mTag.setTagName(tagName.getText()
											.toString());
									// The new tag's tagnum is the tagnum of the findAll element at
									// index getCount() - 1, plus one; a value of 5 there gives 6.
									// At least one stored tag is required, since a count of 0
									// would give index -1.
									mTag.setTagnum((mTagDao.findAll()
											.get(mTagDao.getCount() - 1))
											.getTagnum() + 1);
									// New tags start with the orange color.
									mTag.setColor(TagData.TAG_ORANGE);
									// The id is copied from the saved entity back onto mTag.
									mTag.setId(mTagDao.save(mTag).getId());
									tagList = mTagDao.findAll();
									List<TagData> list = mTagDao.findAll();

									mTagAdapter.clear();
									for (int i = 0; i < list.size(); i++) {
										if (i == 0) {
											list.get(i)
													.setTagName(
															"\u2193");
											mTagAdapter.add(list.get(i));
										} else {
											mTagAdapter.add(list.get(i));
										}
									}

									listView.invalidateViews();
									// Tabs are cleared first because tabUpdate only appends.
									host.clearAllTabs();
									tabUpdate();

									dialog.dismiss();

								}

							}
						})

				// Cancelの設定
				.setNeutralButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();

								tagListDialog(true, null, 0);
							}

						});

		// ダイアログの表示
		ad.show();

	}

	// タブロングプレス カラー
	private void tabColorSelect(final Long tagid) {
		// Layoutの生成
		LayoutInflater inflater = LayoutInflater.from(HomeSearchActivity.this);
		// Each of the seven color views saves its color to the tag with this id, rebuilds the tabs
		// and closes the dialog; the cancel button closes it without saving.
		View layout = inflater.inflate(R.layout.tagcolordialog,
				(ViewGroup) findViewById(R.id.tagselect));

		layout.findViewById(R.id.orange).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						TagData mTagData = mTagDao.findById(tagid);
						mTagData.setColor(TagData.TAG_ORANGE);
						mTagDao.save(mTagData);

						host.setCurrentTab(0);
						host.clearAllTabs();
						tabUpdate();
						// mDialog is assigned below, after these listeners are attached, and by
						// the time a color is tapped it holds this color dialog.
						if (mDialog != null)
							mDialog.dismiss();
					}
				});
		layout.findViewById(R.id.blue).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						TagData mTagData = mTagDao.findById(tagid);
						mTagData.setColor(TagData.TAG_BLUE);
						mTagDao.save(mTagData);

						host.setCurrentTab(0);
						host.clearAllTabs();
						tabUpdate();
						if (mDialog != null)
							mDialog.dismiss();

					}
				});

		layout.findViewById(R.id.brown).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						TagData mTagData = mTagDao.findById(tagid);
						mTagData.setColor(TagData.TAG_BROWN);
						mTagDao.save(mTagData);

						host.setCurrentTab(0);
						host.clearAllTabs();
						tabUpdate();
						if (mDialog != null)
							mDialog.dismiss();
					}
				});

		layout.findViewById(R.id.glay).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						TagData mTagData = mTagDao.findById(tagid);
						mTagData.setColor(TagData.TAG_GLAY);
						mTagDao.save(mTagData);

						host.setCurrentTab(0);
						host.clearAllTabs();
						tabUpdate();
						if (mDialog != null)
							mDialog.dismiss();
					}
				});

		layout.findViewById(R.id.green).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						TagData mTagData = mTagDao.findById(tagid);
						mTagData.setColor(TagData.TAG_GREEN);
						mTagDao.save(mTagData);

						host.setCurrentTab(0);
						host.clearAllTabs();
						tabUpdate();
						if (mDialog != null)
							mDialog.dismiss();
					}
				});

		layout.findViewById(R.id.pink).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						TagData mTagData = mTagDao.findById(tagid);
						mTagData.setColor(TagData.TAG_PINK);
						mTagDao.save(mTagData);
						host.setCurrentTab(0);
						host.clearAllTabs();
						tabUpdate();
						if (mDialog != null)
							mDialog.dismiss();
					}
				});

		layout.findViewById(R.id.purple).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						TagData mTagData = mTagDao.findById(tagid);
						mTagData.setColor(TagData.TAG_PURPLE);
						mTagDao.save(mTagData);
						host.setCurrentTab(0);
						host.clearAllTabs();
						tabUpdate();
						if (mDialog != null)
							mDialog.dismiss();
					}
				});

		// アラートダイアログの設定
		AlertDialog.Builder ad = new AlertDialog.Builder(this)
				// アラートダイアログのタイトルを設定します
				.setTitle(R.string.msg_tag_color).setView(layout)
		// Cancelの設定
				.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int position) {
								dialog.cancel();
							}

						});

		// Create message box
		mDialog = ad.create();

		mDialog.show();

	}

	// Createing tab content
	private TabHost.TabSpec createTabSpec(final TabHost host, final int icon, final String text,
			final int layout, final boolean isFirst, final Long tagid,
			final int sort_and_delete) {

		// Inflate a view following the layout defined above
		TabSortableView v = (TabSortableView) LayoutInflater.from(this).inflate(layout,
				null);

		// Long.MAX_VALUE marks a placeholder tab with no database row, so it gets the plain
		// selector background instead of a color lookup.
		if (tagid == Long.MAX_VALUE) {
			v.setBackgroundResource(R.drawable.selector_tab_v);
		} else {
			// タブのカラー設定
			v.setBackgroundResource(TagData.colors[mTagDao.findById(tagid)
					.getColor()]);
		}

		// Both flags travel to the child activity: allflag for the first tag, nothingflag for the
		// placeholder tabs.
		boolean allflag = false;
		boolean nothingflag = false;

		// セパレータは常に透明にする
		if (isFirst) {

			v.findViewById(R.id.tab_item_separator).setBackgroundColor(
					android.graphics.Color.TRANSPARENT);
			allflag = true;

		} else {
			v.findViewById(R.id.tab_item_separator).setBackgroundColor(
					android.graphics.Color.TRANSPARENT);
			// ロングプレスでカラー選択
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					// ダイアログの表示
					tabColorSelect(tagid);

					return true;
				}
			});

		}

		// 消去ボタンのタグ時は特殊
		if (tagid == Long.MAX_VALUE) {
			nothingflag = true;
		}

		// set the label
		((TextView) v.findViewById(R.id.tab_item_text)).setText(text);

		// 消去ボタンタブの場合は隠す
		if (sort_and_delete == 1) {
			// ダミータブ
			v.setVisibility(View.GONE);

		}

		// finally create the tab content to be associated to a tab
		TabHost.TabSpec spec = host.newTabSpec(text);
		spec.setIndicator(v);
		Intent intent = new Intent();
		intent.setClass(HomeSearchActivity.this, ChildDisplayActivity.class);
		intent.putExtra(ChildDisplayActivity.DISPLAY_NAME, text);
		intent.putExtra("allflag", allflag);
		intent.putExtra("tagid", tagid);
		intent.putExtra("sort_and_delete", sort_and_delete);
		intent.putExtra("nothingflag", nothingflag);

		// 前画面のタグと一致する場合は表示位置を渡す
		if (selectedTagId.equals(tagid)) {
			intent.putExtra("position", position);
		}

		// Tab content is an intent, so each tab runs its own ChildDisplayActivity instance.
		spec.setContent(intent);
		return spec;
	}

	// タグ用アダブター（アイコン表示可）
	class TagAdapter extends ArrayAdapter<TagData> {
		/**
		 * The same list object given to the ArrayAdapter constructor, which uses it as its backing
		 * list, so clear, add, remove and insert on the adapter show up here as well.
		 */
		private ArrayList<TagData> items;
		private LayoutInflater inflater;

		// タグ用アダブタの初期化
		public TagAdapter(final Context context, final int layout,
				final ArrayList<TagData> items) {
			super(context, layout, items);
			this.items = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// 表示時
		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflates only when there is no recycled view to reuse.
				view = inflater.inflate(R.layout.taglayout, null);
			}

			TagData tag_item = items.get(position);

			TextView textView = (TextView) view.findViewById(R.id.tagtextView);

			if (tag_item != null) {
				textView.setText(tag_item.getTagName());

			}
			ImageView imageback = (ImageView) view
					.findViewById(R.id.tagimageback);

			ImageView image = (ImageView) view.findViewById(R.id.tagimage);

			imageback.setBackgroundResource(R.drawable.tab_selected);// 選択時の色
																				// .png画像

			image.setTag(Integer.toString(position));
			String tag = image.getTag().toString();

			if (tag.equals(image.getTag())) {

				// Rows other than 0 show the drag handle image; row 0 hides it, matching
				// onDuringDrag, which never moves position 0.
				if (position == (tagList.size() - 1)) {
					image.setImageResource(R.drawable.tag_with_sort);
					image.setVisibility(View.VISIBLE);
				} else if (position == 0) {
					image.setVisibility(View.GONE);
				} else {
					image.setImageResource(R.drawable.tag_with_sort);
					image.setVisibility(View.VISIBLE);
				}

			}

			// The row at mDraggingPosition is drawn invisible during a drag; -1 means no drag, so
			// every row is visible.
			if (mDraggingPosition == position) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}

			return view;
		}
	}

	// ドラッグリスナー
	class DragListener extends SortableListView.SimpleDragListener {
		@Override
		public int onStartDrag(final int position) {
			// ドラッグ開始時

			mDraggingPosition = position;
			listView.invalidateViews();
			return position;
		}

		@Override
		public int onDuringDrag(final int positionFrom, final int positionTo) {
			// ドラッグ中

			// ALLより上及びallは動かさない
			if (positionFrom >= 1 && positionTo >= 1) {

				int duringFrom = positionFrom;
				int duringTo = positionTo;

				if (positionFrom != positionTo) {
					// The row moves in the adapter first; the tagnum updates below persist the
					// same move.
					TagData tagData = mTagAdapter.getItem(positionFrom);
					mTagAdapter.remove(tagData);
					mTagAdapter.insert(tagData, positionTo);

					// ここでソートを行う
					int tmpNum = tagList.get(duringFrom).getTagnum();
					TagData tmpTag;

					// 2つ以上離れた位置への移動
					if (Math.abs(duringFrom - duringTo) > 1) {
						// 上から下に移動動かすとき
						if (duringFrom < duringTo) {
							// 移動先の順位を保存
							tmpNum = tagList.get(duringTo).getTagnum();
							// Moving down, from 1 to 3 with tagnums [1, 2, 3] at positions 1–3:
							// the tags at 2 and 3 drop to 1 and 2, and the dragged tag takes 3.
							for (int i = duringFrom + 1; i < duringTo + 1; i++) {
								// 上からひとかけずつずらす
								tmpTag = tagList.get(i);
								tmpTag.setTagnum(tmpTag.getTagnum() - 1);
								mTagDao.save(tmpTag);

							}
							// 最後に自分の順位を変える
							tmpTag = tagList.get(duringFrom);
							tmpTag.setTagnum(tmpNum);
							mTagDao.save(tmpTag);
						} else {
							// 移動先の順位を保存
							tmpNum = tagList.get(duringTo).getTagnum();
							// Moving up, from 3 to 1 with tagnums [1, 2, 3]: the tags at 1 and 2
							// rise to 2 and 3, and the dragged tag takes 1.
							for (int i = duringTo; i < duringFrom; i++) {
								// 上からひとかけずつずらす
								tmpTag = tagList.get(i);
								tmpTag.setTagnum(tmpTag.getTagnum() + 1);
								mTagDao.save(tmpTag);

							}
							// 最後に自分の順位を変える
							tmpTag = tagList.get(duringFrom);
							tmpTag.setTagnum(tmpNum);
							mTagDao.save(tmpTag);

						}

					} else {
						// 隣同士の入れ替え
						// Neighbours just exchange tagnums. tmpNum still holds the dragged tag's
						// own value here.
						tmpTag = tagList.get(duringFrom);
						tmpTag.setTagnum((tagList.get(duringTo)).getTagnum());
						mTagDao.save(tmpTag);

						tmpTag = tagList.get(duringTo);
						tmpTag.setTagnum(tmpNum);
						mTagDao.save(tmpTag);

					}

					// Reloaded so the next step reads the saved tagnums; the index arithmetic
					// above requires tagList element i to be the tag at adapter position i.
					tagList = mTagDao.findAll();

					listView.invalidateViews();
					// The hidden row follows the item to its new position.
					mDraggingPosition = duringTo;
				}
				return positionTo;
			}
			// 動かせない場合は元の位置のまま
			return positionFrom;
		}

		@Override
		public boolean onStopDrag(final int positionFrom, final int positionTo) {
			// ドラッグ終了時
			mDraggingPosition = -1;
			listView.invalidateViews();
			return super.onStopDrag(positionFrom, positionTo);

		}
	}

	// ドラッグ中の要素を保持
	private int mDraggingPosition = -1;

	///////////////////////////////////////////////////////////////////

	private void showExportConfirmDialog() {
		// Both startExport and the export onConnected callback call this; the flag keeps a second
		// call from stacking another dialog.
		if (!mIsExportDialogShowing) {
			mIsExportDialogShowing = true;
			final EditText edit = (EditText) getLayoutInflater().inflate(
					R.layout.export_confirm_dialog, null).findViewById(
					R.id.edit_comment);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_confirm_export_dialog);
			builder.setMessage(R.string.msg_confirm_export);
			// The EditText's parent view from the inflated layout, not the EditText alone, becomes
			// the dialog body.
			builder.setView((View) edit.getParent());
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							mIsExportDialogShowing = false;
							// The typed comment goes to ExportDataTask, whose result returns
							// through onExport.
							exportData(edit.getText().toString());
						}
					});
			// Not cancelable, so only the two buttons close it, and those are the only places that
			// clear the showing flag.
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							mIsExportDialogShowing = false;
						}
					});
			builder.create().show();
		}
	}

	private void exportData(String comment) {
		ExportDataTask exportDataTask = new ExportDataTask(this);
		exportDataTask.setComment(comment);
		exportDataTask.setOnExportListener(this);
		exportDataTask.execute();
	}

	/**
	 * ExportDataTask.OnExportListener
	 */
	@Override
	public void onExport(final boolean result, final ExportFile exportFile) {
		// On success, the file is handed to the Drive save screen on the export client; its
		// outcome arrives in onActivityResult under REQUEST_CODE_CREATE_FILE. On failure, only a
		// toast is shown.
		if (result) {
			GoogleDriveUtil.requesetSaveZipFileToDrive(this,
					mExportGoogleApiClient, REQUEST_CODE_CREATE_FILE,
					exportFile.getFile());
		} else {
			Toast.makeText(this, getString(R.string.backup_failure),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * RestoreDataTask.OnImportListener
	 */
	@Override
	public void onImport(RestoreDataTask.Result result) {
		// On success the restored tags replace the current ones, so tagList, the adapter and every
		// tab are rebuilt after the message. On failure, only the error dialog is shown.
		if (result.isSucceed()) {

			// Google Drive からのImportイベントを送信しておく
			sendEventOnRestoreFromGoogleDrive();

			if (result.isSortOptionRestoreSucceed()) {
				Toast.makeText(HomeSearchActivity.this,
						R.string.msg_restore_data_succeed, Toast.LENGTH_LONG)
						.show();
			} else { // 指定されたデータは復元済みだが、ソート順の復元に失敗したケース.警告を表示して終了.
				// The data is already restored in this case, so the UI refresh below still runs
				// after the warning.
				showRestoreSuccessWithWarningDialog(result);
			}

			if (host.getCurrentTab() == 0) {
				// ALLにいたらALL以外にいくようにする
				host.setCurrentTab(1);
			}
			tagList = mTagDao.findAll();
			List<TagData> list = mTagDao.findAll();
			mTagAdapter.clear();
			for (int i = 0; i < list.size(); i++) {
				if (i == 0) {
					list.get(i).setTagName("\u2193");
					mTagAdapter.add(list.get(i));
				} else {
					mTagAdapter.add(list.get(i));
				}
			}
			listView.invalidateViews();
			host.setCurrentTab(0);
			host.clearAllTabs();
			tabUpdate();

		} else {
			showRestoreErrorDialog(result);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results are routed by request code; codes not listed here are ignored.
		switch (requestCode) {
		case REQUEST_CODE_CREATE_FILE:
			// A cancelled save is dropped without any message.
			if (resultCode == RESULT_CANCELED) {
				// キャンセル時は何もしない
				return;
			}
			
			if (resultCode == RESULT_OK) {
				sendEventOnExportToGoogleDrive();
				
				String message = getString(R.string.msg_create_file_to_google_drive_success);
				DialogUtil.showAlertDialog(this, getString(R.string.title_backup_completed), message);
			} else {
				String message =getString(R.string.error_create_file_to_google_drive);
				DialogUtil.showAlertDialog(this, message);
			}
			break;
		
		case REQUEST_CODE_SELECT_FILE:
			if (resultCode == RESULT_CANCELED) {
				// キャンセル時は何もしない
				return;
			}
			
			switch (resultCode) {
			case RESULT_OK:
				// The picked file's DriveId is resolved on the import client and downloaded; the
				// result comes back to onDownloadFromGoogleDriveSuccess or
				// onDownloadFromGoogleDriveFailed.
				DriveId driveId = intent.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
		        DriveFile driveFile = Drive.DriveApi.getFile(mImportGoogleApiClient, driveId);
		        
		        (new DownloadFileFromGoogleDriveTask(this, mImportGoogleApiClient, driveFile, this)).execute();
				break;
			
			default:
				final String message = getString(R.string.error_select_file_from_google_drive);
				DialogUtil.showAlertDialog(this, message);
				break;
			}
			break;
			
		case REQUEST_CODE_RESOLUTION:
			// After a resolution succeeds, the action recorded by the last startExport or
			// startImport call runs again, this time with a fresh connection attempt.
			if (resultCode == RESULT_OK) {
				if (mLastClickButtonId == IMPORT_BUTTON_ID) {
					startImport();
				} else if (mLastClickButtonId == EXPORT_BUTTON_ID) {
					startExport();
				}
			}
			break;
		}
	}

	@Override
	public void onDownloadFromGoogleDriveSuccess(File file) {
		Logger.i("download from GoogleDrive Success: " + file.getPath());

		// The download is wrapped with an empty comment and passed through the same validation as
		// any restore.
		ExportFile exportFile = new ExportFile(file, "");
		restoreData(exportFile);
	}

	@Override
	public void onDownloadFromGoogleDriveFailed() {
		DialogUtil.showAlertDialog(this, getString(R.string.error_download_file_from_google_drive));
	}

	// onConnected shows the confirm dialog; a suspension does nothing, and the next startExport
	// checks isConnected again.
	private GoogleApiClient.ConnectionCallbacks mExportConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

		@Override
		public void onConnected(@Nullable Bundle bundle) {
			showExportConfirmDialog();
		}

		@Override
		public void onConnectionSuspended(int i) {
		}
	};

	// onConnected opens the Drive file picker; a suspension does nothing.
	private GoogleApiClient.ConnectionCallbacks mImportConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		
		@Override
		public void onConnected(@Nullable Bundle bundle) {
			requestSelectFileFromGoogleDrive();
		}
		
		@Override
		public void onConnectionSuspended(int i) {
		}
	};
	
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
	    Logger.e("GoogleApiClient connection failed: " + result.toString());
	    // Without a resolution, Play services shows its own error dialog; its request code 0 is
	    // not handled in onActivityResult.
	    if (!result.hasResolution()) {
	    	GoogleApiAvailability.getInstance()
				.getErrorDialog(this, result.getErrorCode(), 0)
				.show();
	        return;
	    }
	    try {
	        // The resolution screen reports back under REQUEST_CODE_RESOLUTION, where
	        // onActivityResult retries the last action.
	        result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
	    } catch (IntentSender.SendIntentException e) {
	    	final String message = getString(R.string.error_can_not_use_google_drive);
	    	DialogUtil.showAlertDialog(this, message);
	        Logger.e(String.format("Exception while starting resolution activity: %s\n%s",
	    			e.getMessage(), e.getStackTrace().toString()));
	    }
	}
	
	/**
	 * GoogleDriveからファイルを選択
	 */
	private void requestSelectFileFromGoogleDrive() {
		// Opens Drive's picker on the import client; the chosen file returns under
		// REQUEST_CODE_SELECT_FILE.
		GoogleDriveUtil.requestOpenZipFileSelector(this, mImportGoogleApiClient, REQUEST_CODE_SELECT_FILE);
	}

	// Sends one analytics event with value 1 after a successful Drive save.
	private void sendEventOnExportToGoogleDrive() {
		Tracker t = ((AnalyticsTrackerApp) getApplication()).getTracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.GA_Category_ImportExport))
				.setAction(getString(R.string.GA_Action_Export))
				.setLabel(getString(R.string.GA_Label_GoogleDrive))
				.setValue(1).build());
	}

	// Sends one analytics event with value 1 after each successful restore.
	private void sendEventOnRestoreFromGoogleDrive() {
		Tracker t = ((AnalyticsTrackerApp) getApplication()).getTracker();
		t.send(new HitBuilders.EventBuilder()
			.setCategory(getString(R.string.GA_Category_ImportExport))
			.setAction(getString(R.string.GA_Action_Import))
			.setLabel(getString(R.string.GA_Label_GoogleDrive))
			.setValue(1).build());
	}
	
	private void restoreData(ExportFile exportFile) {
		ExportManager exportHelper = new ExportManager(this);
		// A file that ExportManager rejects gets a toast and is not restored.
		if (!exportHelper.isValidExportFile(exportFile.getFile())) {
			Toast.makeText(this, R.string.error_not_match_export_file,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		RestoreDataTask restoreTask = new RestoreDataTask(this, exportFile);
		restoreTask.setOnImportListener(this);
		restoreTask.execute();
		
	}
	
	/////////////////////////////////////////////////////////////////
	/*
	 * 処理結果の表示メソッド郡
	 */
	/////////////////////////////////////////////////////////////////
	
	//指定ファイルは復元されたが、ソート順の復元に失敗したケース.
	//データ復元済みであるため、警告メッセージを表示する.
	private void showRestoreSuccessWithWarningDialog(RestoreDataTask.Result result) {
		// Any exception while building or showing the dialog falls back to a toast using the
		// result's error message id.
		try {
			new AlertDialog.Builder(this)
					.setMessage(R.string.msg_restore_data_succeed_but_sort_option_failed)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.create()
					.show();
		} catch (Exception e) {
			Toast.makeText(this, result.getErrorMessageId(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void showRestoreErrorDialog(RestoreDataTask.Result result) {
		// Same toast fallback as the warning dialog, so the error message is shown either way.
		try {
			new AlertDialog.Builder(this)
					.setMessage(result.getErrorMessageId())
					.setCancelable(false)
					.setPositiveButton(R.string.close, null)
					.create()
					.show();
		} catch (Exception e) {
			Toast.makeText(this, result.getErrorMessageId(), Toast.LENGTH_LONG).show();
		}
	}
}
