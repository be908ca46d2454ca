/*
 * Opens scanmanager.db, whose tables come from a prebuilt database file in the app's assets rather
 * than from onCreate. initializeDatabase deletes any existing file, copies the asset file to the
 * database path, and inserts four default tag rows with codes 0 to 3. isDataBaseExists checks both
 * that the file exists and that it opens read-only. The column and table name constants are what
 * TagDao uses to build its queries. getInstance keeps one lazily created shared helper, though the
 * constructor is also public.
 */
package jp.qualevel.anywherescannerfree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.model.TagData;

public class DataBaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * Same name as DATABASE_NAME, so the copied file lands where SQLiteOpenHelper opens the
	 * database.
	 */
	private static final String ASSET_DB_FILE = "scanmanager.db";
	private static final String DATABASE_NAME = "scanmanager.db";
	private static final int DATABASE_VERSION = 1;
	private Context mContext;

	/**
	 * 自動採番カラム
	 */
	public static final String _ID = "_id";

	/**
	 * Created on the first getInstance call with that caller's context and reused after that.
	 */
	private static DataBaseOpenHelper dbConnection;

	/**
	 * Singleton DBへの接続を取得
	 *
	 * @param ctx
	 *            コンテキスト
	 * @return DataBaseOpenHelperオブジェクト
	 */
	public static DataBaseOpenHelper getInstance(Context ctx) {
		if (dbConnection == null) {
			dbConnection = new DataBaseOpenHelper(ctx);
		}

		return dbConnection;
	}

	/**
	 * Absolute path of the database file, used by the existence check, the delete and the asset
	 * copy.
	 */
	private final String DB_PATH;



	/**
	 * DataBaseOpenHelperクラスのコンストラクタ
	 *
	 * @param context
	 *            呼び出し元のコンテキスト
	 */
	public DataBaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		DB_PATH = context.getDatabasePath(DATABASE_NAME).getPath();

		//初期化処理
		mContext = context;
	}

	/**
	 * Left empty because the schema arrives with the copied asset file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * データベースが存在するかどうかを確認します
	 *
	 * @return true :存在する false :存在しない
	 */
	public boolean isDataBaseExists() {
		boolean result = false;
		SQLiteDatabase testOpen = null;

		File file = new File(DB_PATH);

		try {

			// A missing file returns false without trying to open it.
			if (file.exists()) {

				// A file that exists but cannot be opened as a database throws, which is caught
				// below, so the result stays false.
				testOpen = SQLiteDatabase.openDatabase(DB_PATH, null,
						SQLiteDatabase.OPEN_READONLY);
				testOpen.close();

				result = true;
			}

		} catch (Exception e) {

			// データベースのオープンに失敗したときは例外が発生する
			if (testOpen != null) {
				testOpen.close();
			}
		}

		return result;
	}

	/**
	 * 既存のDBを削除後、初期データファイルからDBを作成し直し、タグの初期データを登録する
	 *
	 * @return true:成功
	 */
	public boolean initializeDatabase() {
		// Any existing file is removed first so the copy below starts from the asset contents.
		if(isDataBaseExists()){
			deleteDatabase();
		}

		SQLiteDatabase db = null;
		Cursor cursor = null;
		// initialize
		try {
			// 初期データファイルをコピーし直す
			copyDataBaseFromAssets();

			// Opens the freshly copied file; the tag table must already exist in it for the
			// inserts below.
			db = getReadableDatabase();
			String sql;

			// create tag default data
			ContentValues tagNumber0Data = new ContentValues();
			// Four default rows follow, each with tagnum equal to its code (0 to 3), a name from
			// string resources and a color from TagData constants.
			tagNumber0Data.put(DataBaseOpenHelper.CODE, 0);
			tagNumber0Data.put(DataBaseOpenHelper.TAGNAME, mContext.getString(R.string.tag_none));
			tagNumber0Data.put(DataBaseOpenHelper.TAGNUM, 0);
			tagNumber0Data.put(DataBaseOpenHelper.COLOR, TagData.TAG_ORANGE);
			db.insert(DataBaseOpenHelper.TABLE_NAME, null, tagNumber0Data);

			ContentValues tagNumber1Data = new ContentValues();
			tagNumber1Data.put(DataBaseOpenHelper.CODE, 1);
			tagNumber1Data.put(DataBaseOpenHelper.TAGNAME, mContext.getString(R.string.tag_first));
			tagNumber1Data.put(DataBaseOpenHelper.TAGNUM, 1);
			tagNumber1Data.put(DataBaseOpenHelper.COLOR, TagData.TAG_GLAY);
			db.insert(DataBaseOpenHelper.TABLE_NAME, null, tagNumber1Data);

			ContentValues tagNumber2Data = new ContentValues();
			tagNumber2Data.put(DataBaseOpenHelper.CODE, 2);
			tagNumber2Data.put(DataBaseOpenHelper.TAGNAME, mContext.getString(R.string.tag_second));
			tagNumber2Data.put(DataBaseOpenHelper.TAGNUM, 2);
			tagNumber2Data.put(DataBaseOpenHelper.COLOR, TagData.TAG_BROWN);
			db.insert(DataBaseOpenHelper.TABLE_NAME, null, tagNumber2Data);

			ContentValues tagNumber3Data = new ContentValues();
			tagNumber3Data.put(DataBaseOpenHelper.CODE, 3);
			tagNumber3Data.put(DataBaseOpenHelper.TAGNAME, mContext.getString(R.string.tag_third));
			tagNumber3Data.put(DataBaseOpenHelper.TAGNUM, 3);
			tagNumber3Data.put(DataBaseOpenHelper.COLOR, TagData.TAG_PURPLE);
			db.insert(DataBaseOpenHelper.TABLE_NAME, null, tagNumber3Data);

			sql = "select * from android_metadata";
			cursor = db.rawQuery(sql, null);

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

			db.close();

		} catch (Exception ee) {
			if (cursor != null) cursor.close();
			if (db != null) db.close();

			// A failure in the copy or an insert returns false; rows inserted before the failure
			// stay in the file.
			return false;
		}

		return true;
	}

	/**
	 * データベースを削除します
	 *
	 * @return true:成功 false:失敗
	 */
	public boolean deleteDatabase() {
		File file = new File(DB_PATH);
		// File.delete returns false when the file is missing or cannot be removed.
		return file.delete();
	}

	/**
	 * assetsにある初期データファイルから、データベースファイルへデータをコピーします。
	 *
	 * @throws IOException
	 *             ファイルが存在しない、パーミッションがない等
	 */
	private void copyDataBaseFromAssets() throws IOException {

		InputStream input = null; // ファイルから読み込む
		OutputStream output = null; // ファイルに書き込む

		File dbFile = new File(DB_PATH);
		// Creates the databases directory, which may not exist yet if the database has never been
		// opened.
		dbFile.getParentFile().mkdirs();

		try {
			// FileOutputStream truncates any existing file, so the result is an exact copy of the
			// asset.
			output = new FileOutputStream(DB_PATH);
			int retry = 1;
			int len = 0;
			byte[] buf = new byte[1024 * 4];

			// retry starts at 1, so the outer loop body runs once.
			while (retry-- > 0) {
				input = mContext.getAssets().open(ASSET_DB_FILE);
				// read returns -1 at the end of the asset, so the copy runs in chunks of up to 4
				// KB until then.
				while ((len = input.read(buf)) > 0) {
					output.write(buf, 0, len);

				}

				output.flush();
				input.close();
				input = null;
			}

			output.close();

		} finally {
			// Closes whichever stream is still open after an exception; on success input is
			// already null.
			if (input != null)
				input.close();
			if (output != null)
				output.close();
		}
	}

	/**
	 * タグコード
	 */
	public static final String CODE = "code";

	/**
	 * タグ名
	 */
	public static final String TAGNAME = "tagname";

	/**
	 *　タグ番号
	 */
	public static final String TAGNUM = "tagnum";

	/**
	 *　タグカラー番号
	 */
	public static final String COLOR = "color";


	// テーブル名
	public static final String TABLE_NAME = "tag";
}
