/*
 * Stores and reads rows of the tag table through a DataBaseOpenHelper that each instance builds
 * for itself. Every public method opens the database, runs one query or change, and closes its
 * cursor and connection. On any exception it logs and returns a fallback (0, false, null or an
 * empty list) instead of throwing. save inserts or updates and then re-reads the row with
 * findById, and paginate calls getCount before its own query. Every row read goes through
 * getTagData, which maps columns by the fixed indexes in TagData, and updateThumbnail is a wrapper
 * around save.
 */
package jp.qualevel.anywherescannerfree.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.qualevel.anywherescannerfree.database.DataBaseOpenHelper;
import jp.qualevel.anywherescannerfree.model.TagData;
import jp.qualevel.anywherescannerfree.util.Logger;

public class TagDao {
	/**
	 * Built in the constructor with new rather than DataBaseOpenHelper.getInstance, so each TagDao
	 * has its own helper.
	 */
	private DataBaseOpenHelper mDatabaseHelper = null;

	/**
	 * コンテキスト
	 */
	private Context mContext;

	public TagDao(Context context) {
		//DatabaseHelperからデータベースのオブジェクトを生成
		mDatabaseHelper = new DataBaseOpenHelper(context);

		mContext = context; // コンテキストを保持
	}

	/**
	 * テーブルのレコード数を取得する
	 *
	 * @return テーブルのレコード数
	 */
	public int getCount() {

		SQLiteDatabase db = null;
		Cursor c = null;

		// Stays 0 when the query fails, so callers cannot tell an error from an empty table.
		int count = 0;

		try {

			// DBのインスタンス生成
			db = mDatabaseHelper.getReadableDatabase();

			// SQL文の作成
			String sql = "select count(*) from " + DataBaseOpenHelper.TABLE_NAME;
			Log.d("DEBUG", "sql=" + sql);

			c = db.rawQuery(sql, null);

			// count(*) always yields exactly one row, so the cursor can be read at column 0
			// without checking moveToFirst.
			c.moveToFirst();
			count = c.getInt(0);
			c.close();
			c = null;

			// On the success path the connection is closed here; the catch block closes it only
			// when an exception skipped this line.
			db.close();

		} catch (Exception e) {

			Logger.e(this.getClass() + "#getCount, error=" + e.getMessage());

			try {
				if (c != null) c.close();
				if (db != null) db.close();
			} catch (Exception ee) {
				// Activityを破棄したときなどcloseで
				// 例外が発生することがあるので無視
			}

		}

		return count;
	}

	/**
	 * ID指定して削除する
	 *
	 * @param id ID
	 * @return true :削除に成功 false :削除に失敗
	 */
	public boolean deleteById(Long id) {
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor c = null;

		// A null id returns false without opening the database.
		if (id != null) {

			try {

				// DBのインスタンス生成
				db = mDatabaseHelper.getWritableDatabase();
				if (db == null) {
					throw new SQLiteException("can't open writeable database");
				}

				String sql = "select * from " + DataBaseOpenHelper.TABLE_NAME + " where "
						+ DataBaseOpenHelper._ID + " = ?";

				c = db.rawQuery(sql, new String[]{String
						.valueOf(id)});

				// No row with this id counts as success: deleting a missing tag returns true. The
				// cursor is closed here, and the still non-null db is closed by the finally block.
				if (c.getCount() == 0) {
					c.close();
					return true;
				}
				c.close();
				c = null;

				int affectedRows = db.delete(DataBaseOpenHelper.TABLE_NAME,
						DataBaseOpenHelper._ID
								+ " = ?", new String[]{String
								.valueOf(id)});
				db.close();
				db = null;

				// Exactly one deleted row means success. Any other count throws SQLException,
				// which the catch below logs, so result stays false.
				if (affectedRows == 1) {
					result = true;
				} else {
					throw new SQLException(
							"affectedRows must be 1. affectedRows="
									+ affectedRows);
				}

			} catch (SQLException e) {

				Logger.e(this.getClass() + "#delete, sql error="
						+ e.getMessage() + ", stackTrace=" + e.getStackTrace());

			} catch (Exception e) {

				Logger.e(this.getClass() + "#delete, error=" + e.getMessage());

			} finally {

				// Also runs after the early return above, which is what closes db on that path.
				try {
					if (c != null) c.close();
					if (db != null) db.close();
				} catch (Exception e) {
					// Activityを破棄したときなどcloseで
					// 例外が発生することがあるので無視
				}

			}
		}
		return result;
	}

	/**
	 * タグ削除する
	 *
	 * @return true :削除に成功 false :削除に失敗
	 */
	public boolean deleteAll() {
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor c = null;

		try {

			// DBのインスタンス生成
			db = mDatabaseHelper.getWritableDatabase();

			// SQLに該当するデータは無ければエラーは出ないが、念のため
			String sql = "delete from " + DataBaseOpenHelper.TABLE_NAME;
			// execSQL returns nothing, so the table is counted again on the same connection to
			// check the result.
			db.execSQL(sql);

			sql = "select count(*) from " + DataBaseOpenHelper.TABLE_NAME;
			Log.d("DEBUG", "sql=" + sql);

			c = db.rawQuery(sql, null);

			c.moveToFirst();
			int count = c.getInt(0);
			c.close();
			c = null;

			db.close();

			// True only when the recount is 0; an exception at any step leaves result false.
			if (count == 0) {
				result = true;
			}

		} catch (Exception e) {

			Logger.e(this.getClass() + "#delteAll, error=" + e.getMessage() + ", stackTrace=" + e.getStackTrace());

			try {
				if (c != null) c.close();
				if (db != null) db.close();
			} catch (Exception ee) {
				// Activityを破棄したときなどcloseで
				// 例外が発生することがあるので無視
			}

		}

		return result;
	}

	/**
	 * 指定したタグを登録／更新を行う
	 *
	 * @param tagData TagDataオブジェクト
	 * @return TagDataオブジェクト
	 */
	public TagData save(TagData tagData) {
		TagData saved = null;
		SQLiteDatabase db = null;

		try {

			db = mDatabaseHelper.getWritableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}

			// A null id means a new row is inserted; otherwise the row with that _id is updated
			// with all four columns.
			Long id = tagData.getId();

			ContentValues values = new ContentValues();
			values.put(DataBaseOpenHelper.TAGNAME,
					tagData.getTagName());
			values.put(DataBaseOpenHelper.CODE,
					tagData.getCode());
			values.put(DataBaseOpenHelper.TAGNUM,
					tagData.getTagnum());
			values.put(DataBaseOpenHelper.COLOR,
					tagData.getColor());

			if (id == null) {

				// 新規挿入
				id = db.insertOrThrow(DataBaseOpenHelper.TABLE_NAME, null,
						values);

			} else {

				// 更新
				db.update(DataBaseOpenHelper.TABLE_NAME, values,
						DataBaseOpenHelper._ID + "=?",
						new String[]{String.valueOf(id)});

			}
			// Closed and nulled before findById, which opens its own connection; nulling also
			// keeps the close at the end from running a second time.
			db.close();
			db = null;

			// The returned object is re-read from the table, so it holds the stored values and,
			// after an insert, the new id.
			saved = findById(id);

		} catch (SQLException e) {

			Logger.e(this.getClass() + "#save, sql error=" + e.getMessage() + ", stackTrace=" + e.getStackTrace());

		} catch (Exception e) {

			Logger.e(this.getClass() + "#save, error=" + e.getMessage());

		}

		// db is non-null here only when an exception was thrown before the early close above.
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				// Activityを破棄したときなどcloseで
				// 例外が発生することがあるので無視
			}
		}

		return saved;
	}

	/**
	 * テーブルに登録されているすべてのレコードを取得する
	 *
	 * @return TagData一覧
	 */
	public List<TagData> findAll() {
		// Default order is tagnum ascending.
		return findAll(DataBaseOpenHelper.TAGNUM,"asc");
	}

	/**
	 * テーブルに登録されているすべてのレコードを取得する
	 *
	 * @return TagData一覧
	 */
	public List<TagData> findAll(String orderBy,String sort) {
		List<TagData> list = new ArrayList<TagData>();
		SQLiteDatabase db = null;
		Cursor c = null;

		// sort is placed directly into the SQL text, so anything other than "asc" or "desc",
		// including null, becomes "asc". For example, "DESC" becomes "asc" because the comparison
		// is case-sensitive.
		if (sort == null || (!sort.equals("asc") && !sort.equals("desc"))) {
			sort = "asc";
		}

		try {

			db = mDatabaseHelper.getWritableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}

			String sql = "select * from " + DataBaseOpenHelper.TABLE_NAME + " order by "+ orderBy + " "+ sort;

			c = db.rawQuery(sql, null);
			c.moveToFirst();

			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and the list stays empty.
			while (c.isAfterLast() == false) {

				// タグの情報を取得
				TagData tagData = getTagData(c);
				list.add(tagData);

				c.moveToNext();

			}
			c.close();
			c = null;

			db.close();

        } catch (Exception e) {
            Logger.e(this.getClass() + "#findAll, error=" + e.getMessage());
            try {
                if (c != null) c.close();
                if (db != null) db.close();
            } catch (Exception ee) {
            }

            // A failure part-way discards any rows already collected and returns an empty list.
            list = new ArrayList<TagData>();
        }
        return list;
    }

	/**
	 * タグコードが指定の物を取得する
	 *
	 * @param code タグコード
	 * @return TagDataのインスタンス、該当なしの場合はnull
	 */
	public TagData findByCode(String code) {
		Cursor c = null;
		SQLiteDatabase db = null;
		TagData tagData = null;

		try {

			db = mDatabaseHelper.getReadableDatabase();

			// The code is bound as a string argument; String.valueOf turns a null code into the
			// text "null".
			c = db.query(DataBaseOpenHelper.TABLE_NAME, null,
					DataBaseOpenHelper.CODE + "=?",
					new String[]{String.valueOf(code)}, null, null, null);

			// No match returns null. When several rows share the code, only the first row the
			// cursor returns is used.
			if (c.getCount() == 0) {
				c.close();
				c = null;
				db.close();
			} else {

				c.moveToFirst();

				// タグの情報を取得
				tagData = getTagData(c);

				c.close();
				c = null;
				db.close();
			}

		} catch (Exception e) {

			Logger.e(this.getClass() + "#findByCode, error="
					+ e.getMessage());

			try {

				if (c != null)
					c.close();
				if (db != null)
					db.close();

			} catch (Exception ee) {
				// Activityを破棄したときなどcloseで
				// 例外が発生することがあるので無視
			}
		}

		return tagData;
	}

	/**
	 * タグID指定して取得する
	 *
	 * @param id ID
	 * @return TagDataのインスタンス
	 */
	public TagData findById(Long id) {
		Cursor c = null;
		SQLiteDatabase db = null;
		TagData tagData = null;

		try {

			db = mDatabaseHelper.getReadableDatabase();

			// A null id is bound as the text "null", which no integer _id equals, so the result is
			// null.
			c = db.query(DataBaseOpenHelper.TABLE_NAME, null,
					DataBaseOpenHelper._ID + "=?",
					new String[]{String.valueOf(id)}, null, null, null);

			if (c.getCount() == 0) {
				c.close();
				c = null;
				db.close();
			} else {

				c.moveToFirst();

				// タグの情報を取得
				tagData = getTagData(c);

				c.close();
				c = null;
				db.close();
			}

		} catch (Exception e) {

			Logger.e(this.getClass() + "#findById, error="
					+ e.getMessage());

			try {

				if (c != null)
					c.close();
				if (db != null)
					db.close();

			} catch (Exception ee) {
				// Activityを破棄したときなどcloseで
				// 例外が発生することがあるので無視
			}
		}

		return tagData;
	}

	/**
	 * 一件のレコードで必要な項目を取得する
	 *
	 * @param c Cursor
	 * @return TagData
	 */
	private TagData getTagData(Cursor c) {
		// Reads by column position, not by name, so the column order of the tag table must match
		// the TagData index constants. The cursor must already be on a row.
		TagData obj = new TagData();

		obj.setId(c.getLong(TagData.COLUMN_INDEX_ID));
		obj.setCode(c.getInt(TagData.COLUMN_INDEX_CODE));
		obj.setTagName(c.getString(TagData.COLUMN_INDEX_TAGNAME));
		obj.setTagnum(c.getInt(TagData.COLUMN_INDEX_TAGNUM));
		obj.setColor(c.getInt(TagData.COLUMN_INDEX_TAGCOLOR));

		return obj;
	}

	/**
	 * テーブル情報をページ単位で取得
	 *
	 * @param perPage 1ページあたりの件数
	 * @param page ページ番号(1始まり)
	 */
	public List<TagData> paginate(String orderBy,String sort,int perPage, int page) {
		Cursor c = null;
		SQLiteDatabase db = null;
		List<TagData> list;
		// getCount opens and closes its own connection before this method opens another; a failure
		// there gives total 0.
		int total = getCount();
		try {
			db = mDatabaseHelper.getReadableDatabase();

			int pageMax = total / perPage;
			if (total % perPage != 0) {
				pageMax = pageMax + 1;
			}
			// page is 1-based. With perPage 10 and page 3, offset is 20, so rows 21 to 30 are
			// returned. perPage 0 throws ArithmeticException in the division above, and an empty
			// list is returned.
			int offset = (page - 1) * perPage;

			// orderBy, sort and the numbers are joined into the SQL text, not bound as arguments.
			String sql = "select * from " + DataBaseOpenHelper.TABLE_NAME + " order by " + orderBy + " " + sort + " limit " + perPage + " offset " + offset;
			Logger.d("sql=" + sql);
			c = db.rawQuery(sql, null);
			c.moveToFirst();

			list = new ArrayList<TagData>();

			while (c.isAfterLast() == false) {

				// タグの情報を取得
				TagData tagData = getTagData(c);
				list.add(tagData);

				c.moveToNext();

			}
			c.close();
			c = null;

			db.close();

		} catch (Exception e) {

			Logger.e(this.getClass() + "#paginate, error="
					+ e.getMessage());

			try {

				if (c != null)
					c.close();
				if (db != null)
					db.close();

			} catch (Exception ee) {
				// Activityを破棄したときなどcloseで
				// 例外が発生することがあるので無視
			}

			// Any failure gives an empty list rather than a partial page.
			list = new ArrayList<TagData>();
		}

		return list;
	}

	/**
	 * 指定のタグ名が登録済みかどうかを確認する
	 *
	 * @param tagName タグ名
	 * @return true :登録済み false :未登録
	 */
	public boolean searchTagName(String tagName) {
		Cursor c = null;
		SQLiteDatabase db = null;
		boolean res = false;

		try {

			db = mDatabaseHelper.getReadableDatabase();

			// Exact, case-sensitive match on tagname, with the name bound as an argument.
			c = db.query(DataBaseOpenHelper.TABLE_NAME, null,
					DataBaseOpenHelper.TAGNAME + "=?",
					new String[]{String.valueOf(tagName)}, null, null, null);

			// Any number of matching rows above zero counts as registered; an error returns false.
			if (c.getCount() == 0) {
				res = false;
				c.close();
				db.close();
			} else {
				res = true;
				c.close();
				c = null;
				db.close();
			}

		} catch (Exception e) {

			Logger.e(this.getClass() + "#findByName, error="
					+ e.getMessage());

			try {

				if (c != null)
					c.close();
				if (db != null)
					db.close();

			} catch (Exception ee) {
				// Activityを破棄したときなどcloseで
				// 例外が発生することがあるので無視
			}
		}

		return res;
	}


	/**
	 * テンプレートのサムネイルを更新する
	 *
	 * @param tagData 保存するTagData
	 */
	public void updateThumbnail(TagData tagData) {
		// The caller gets no result; the only trace of a failed save is the log written inside
		// save and the stack trace below.
		TagData t = save(tagData);
		// 保存に失敗した場合
		if (t == null) {
			// Builds and prints an exception only to record the failure; nothing is thrown to the
			// caller.
			try {
				throw new Exception("save failed!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		// 保存後のインスタンスのタグ名をクリア
		t.setTagName(null);
	}

}
