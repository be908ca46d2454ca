/*
 * Gathers static helpers shared across the app: external-storage paths and folder setup, screen
 * size and density values, database-initialization flags, an out-of-memory dialog, a UTC
 * timestamp, tag text for a scrap and a half-width character count. Several path statics are
 * computed once when the class loads. SCALE and the window sizes stay 0 until a setter or getter
 * fills them. setDatabaseInitializedFlag writes the flag that isDatabaseInitialized later reads,
 * under the same preference file and key.
 */
package jp.qualevel.anywherescannerfree.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.qualevel.anywherescannerfree.HomeSearchActivity;
import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.database.DataBaseOpenHelper;
import jp.qualevel.anywherescannerfree.model.ScrapData;

public class Common {
	
	public static final String APP_TAG = "atlas";
	
	public static final String PACKAGE_NAME = "jp.qualevel.anywherescannerfree";
	public static final String PREF_NAME = "jp.qualevel.anywherescannerfree";
	public static final String PREF_KEY_DATABASE_INITIALIZED = "database_initialized";
	public static final String PREF_KEY_PURCHACE_DB_INITIALIZED = "ServiceDatabaseInitialized";
	
	
	public static final int SCREEN_WIDTH= 480;
	public static final int SCREEN_HEIGHT= 710;

	public static int WINDOWSIZE_WIDTH = 0;
	public static int WINDOWSIZE_HEIGHT = 0;

	public static final int MAX_SAVE_PHOTO_NUM = 20;
	
	public static String manageFilepath = Environment.getExternalStorageDirectory().getPath()
	+ "/AnywhereScannerFree/";
	
	public static String timeNameApp = "AnywhereManager.jpg";
		
	/**
	 * Static initializers run in textual order, so this must stay below manageFilepath and
	 * timeNameApp; a forward reference by simple name would not compile.
	 */
	public static String tmpfilepath = manageFilepath + timeNameApp;
	
	/**
	 * Evaluated once when Common loads, by calling getExternalStoragePath.
	 */
	public static String exportFilepath = getExternalStoragePath() + "/AnywhereScannerBackup/";
	
	/**
	 * Stays 0 until setSCALE copies the display density into it; getSCALE never fills it by
	 * itself.
	 */
	public static float SCALE = 0.0F;

	/**
	 * Returns the ext_sd subfolder of external storage if it exists, else external_sd if that
	 * exists, else the external storage root itself.
	 */
	public static String getExternalStoragePath() { 
	    String path = Environment.getExternalStorageDirectory().getPath();
	    File file = new File(path + "/ext_sd");
	    if (file.exists()) {
	        path = file.getPath();
	    } else {
	        file = new File(path + "/external_sd");
	        if (file.exists()) {
	            path = file.getPath();
	        } else if (null == path) {
	            path = System.getenv("EXTERNAL_ALT_STORAGE");
	            if (null == path) {
	                path = System.getenv("EXTERNAL_STORAGE2");
	            }
	        }
	    }
	    
	    return path;
	}
	
	public static boolean isTabletMode(Context mContext) {
		
		Resources r = mContext.getResources();
		return r.getBoolean(R.bool.is_tablet);
	}
	
	public static float getSCALE() {
		return SCALE;
	}

	public static void setSCALE(Context mContext) {
		SCALE = mContext.getResources().getDisplayMetrics().density;
	}
	
	public static void setWINDOWSIZE_WIDTH_AND_HEIGHT(Context mContext, int width, int height) {
		
	    // commit writes synchronously, so both values are stored when this returns.
	    SharedPreferences sp = mContext.getSharedPreferences("width_height", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putInt("width", width);
	    editor.putInt("height", height);
	    editor.commit();
	}
	
	/**
	 * Reads the width_height preferences, defaulting to 0 when nothing was stored, and overwrites
	 * the static field with that value.
	 */
	public static int getWINDOWSIZE_WIDTH(Context mContext) {
		
	    SharedPreferences sp = mContext.getSharedPreferences("width_height", Context.MODE_PRIVATE);
	    WINDOWSIZE_WIDTH = sp.getInt("width", 0);
	    return WINDOWSIZE_WIDTH;
	}

	/**
	 * Sets only the static field; the next getWINDOWSIZE_WIDTH call replaces it with the stored
	 * preference value.
	 */
	public static void setWINDOWSIZE_WIDTH(int wINDOWSIZE_WIDTH) {
		WINDOWSIZE_WIDTH = wINDOWSIZE_WIDTH;
	}

	public static int getWINDOWSIZE_HEIGHT(Context mContext) {
		
	    SharedPreferences sp = mContext.getSharedPreferences("width_height", Context.MODE_PRIVATE);
	    WINDOWSIZE_HEIGHT = sp.getInt("height", 0);
	    return WINDOWSIZE_HEIGHT;
	}

	/**
	 * This leaves the stored preference unchanged, so getWINDOWSIZE_HEIGHT overwrites the value.
	 */
	public static void setWINDOWSIZE_HEIGHT(int wINDOWSIZE_HEIGHT) {
		WINDOWSIZE_HEIGHT = wINDOWSIZE_HEIGHT;
	}

	public static String getAtlasAppsUrl() {
		
		String url = "http://catalog.example/";
		// Only the exact ja_JP locale equals Locale.JAPAN; a Japanese locale with no country falls
		// to the en branch.
		if(Locale.JAPAN.equals(Locale.getDefault())) {
			
			url += "?l=ja";
		} else {
			
			url += "?l=en";
		}
		return url;
		
	}
	
	public static Rect getDrawViewSize(Context context) {
		
		DisplayUtil displayUtil = new DisplayUtil(context);
		displayUtil.getDisplay();
		int w = 480;
		int h = 640;

		// The rectangle is always 0,0 to 480,640; the display fetched above does not change it.
		return new Rect(0, 0, w, h);
	}

	/**
	 * 現在日時字列取得
	 * @return
	 */
	public static String getSystemDate() {
		
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Formats in UTC whatever the device zone is, with a 24-hour HH field.
		sdf.setTimeZone(tz);
		
		return sdf.format(calendar.getTime());
	}
	
	/**
	 * OutOfMemoryエラーダイアログ作成
	 * 
	 * @param activity 呼び出し元Activity
	 * @return 作成したダイアログ
	 */
	public static AlertDialog createOutOfMemoryAlertDialog(final Activity activity) {
		
		// Builds the dialog but does not show it; callers show it. Both buttons finish the given
		// activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.error_memory);
		builder.setMessage(R.string.error_out_of_memory);
		builder.setPositiveButton(R.string.back_previous_activity, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            	dialog.dismiss();
				// Finishes this screen and opens HomeSearchActivity in its place.
				activity.finish();
				
				Intent intent = new Intent(activity, HomeSearchActivity.class);
				activity.startActivity(intent);
            }
		});
		builder.setNegativeButton(R.string.finish_application, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				activity.moveTaskToBack(true);
				activity.finish();
				
				try {
					
					// Sleeps two seconds on the UI thread, which runs click handlers, before
					// killing the app's own process; any exception here is dropped.
					Thread.sleep(2000);
					android.os.Process.killProcess(android.os.Process.myPid());
					ActivityManager am = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
					am.restartPackage(activity.getPackageName());
					
				} catch (Exception e) {
				}
			}
		});
		return builder.create();
	}
	
	public static boolean isDatabaseInitialized(Context context) {
		
		SharedPreferences preferences = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		// Defaults to false when the flag was never written.
		return preferences.getBoolean(PREF_KEY_DATABASE_INITIALIZED, false);
	}
	
	public static boolean setDatabaseInitializedFlag(Context context, boolean value) {
		
		SharedPreferences preferences = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_KEY_DATABASE_INITIALIZED, value);
		// Returns whether commit stored the value.
		return editor.commit();
	}
	
	public static void initDatabase(final Context context) {
		
		try {
			
			DataBaseOpenHelper mDataBaseOpenHelper = new DataBaseOpenHelper(context);
			boolean initialized = mDataBaseOpenHelper.initializeDatabase();
			if(!initialized) {
				
				Logger.e("initialize Database Failed");
				
				// Deletes the database after a failed initialization, before the dialog is shown.
				mDataBaseOpenHelper.deleteDatabase();
				
				// Reached only when initialization failed. A context that is not an Activity
				// throws here, the catch below logs it, and no dialog appears.
				final Activity activity = (Activity)context;
				
				AlertDialog errorDialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.error)
					.setMessage(R.string.error_init_database)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
	
							activity.finish();
						}
					}).create();
				errorDialog.show();
			}
		} catch (Exception e) {
			
			Logger.e("initDatabase: " + e.getMessage());
		}
	}
	
	// クリップ表示用のタグ名一覧
	public static String taglist(ScrapData mScrap, TagDao mTagDao) {
		
        // Puts a space before each of the three tag slots, so tag ids 5, 0 and 7 naming a and b
        // give " a  b". A zero slot id adds nothing after its space.
        StringBuffer text = new StringBuffer();

        text.append(" ");
		if(mScrap.getTagfirst() != 0) {

	    	// The lookup result is dereferenced directly, so an id of 0 on it is what marks a
	    	// missing tag; the name is then read by a second lookup.
	    	if(mTagDao.findById(Long.valueOf(mScrap.getTagfirst())).getId() != 0) {
	        	text.append(mTagDao.findById(Long.valueOf(mScrap.getTagfirst())).getTagName());
			}
    	}
        text.append(" ");
		if(mScrap.getTagsecond() != 0) {

	    	if(mTagDao.findById(Long.valueOf(mScrap.getTagsecond())).getId() != 0) {
	        	text.append(mTagDao.findById(Long.valueOf(mScrap.getTagsecond())).getTagName());
			}
    	}
        text.append(" ");
		if(mScrap.getTagthird() != 0) {

	    	if(mTagDao.findById(Long.valueOf(mScrap.getTagthird())).getId() != 0) {
	        	text.append(mTagDao.findById(Long.valueOf(mScrap.getTagthird())).getTagName());
			}
    	}
		return text.toString();
	}
	
	/*
	 * 半角文字列の長さを取得
	 * 
	 * 返り値：半角文字列の長さ
	 */
	public static int halfStringCount(CharSequence source) {

		// Counts only characters in printable ASCII (0x20 to 0x7E) or the half-width katakana
		// block (0xFF61 to 0xFF9F); tabs and full-width text are skipped. So "ab1" plus one
		// full-width kana gives 3, and empty input gives 0.
		int bufferLength = source.length();
		int length = 0;

		for (int i = 0; i < bufferLength; i++) {

			char code = source.charAt(i);
			if ((0x20 <= code && code <= 0x7e) || (0xff61 <= code && code <= 0xff9f)) {

				// 半角文字数加算
				length++;
			} else {

				// 半角文字以外は無視する
				continue;
			}
		}
		return length;
	}
	
	/**
	 * Creates the folder only if it is missing. mkdir makes one level and needs the storage root
	 * present. The .nomedia marker is written, in append mode, only when the folder is created.
	 */
	public static void folderChack() {
		
		File fileApp = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/AnywhereScannerFree/");
		
		if (!fileApp.exists()) {
			
			fileApp.mkdir();
			/*ギャラリーに表示されないようにするために.nomediaというファイルを作成*/
			String fileNoView = Environment.getExternalStorageDirectory().getPath()
								+ "/AnywhereScannerFree/.nomedia";
			try {
				
				BufferedWriter bw = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(fileNoView,
				true), "UTF-8"));
				String write_str = "This file prevents Android from showing these in the gallery\n";
				bw.write(write_str);
				bw.close();
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same steps as folderChack on the same folder; VersionUpAsyncTask calls this before copying
	 * into it.
	 */
	public static void exportFolderChack() {
		
		File fileApp = new File(Environment.getExternalStorageDirectory().getPath() 
				+ "/AnywhereScannerFree/");

		if (!fileApp.exists()) {
			
			fileApp.mkdir();
			/*ギャラリーに表示されないようにするために.nomediaというファイルを作成*/
			String fileNoView = Environment.getExternalStorageDirectory().getPath() 
								+ "/AnywhereScannerFree/.nomedia";
			try {
				
				BufferedWriter bw = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(fileNoView,
				true), "UTF-8"));
				String write_str = "This file prevents Android from showing these in the gallery\n";
				bw.write(write_str);
				bw.close();
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
