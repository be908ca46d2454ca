/*
 * Stores and reads rows of a SQLite table named photo, each with an id, an image blob and a file
 * path, through a DataBaseOpenHelper built from the given Context. The query methods each open
 * their own database handle, run one query, then close the cursor and the handle. On an exception
 * they close whatever is still open and return a neutral result: 0, false, null or an empty list.
 * Writes go through save, which inserts when the id is null and updates otherwise, then reads the
 * row back through findById. When a row cannot be read, findById and findByIdRestore copy an image
 * file to a name built from the id and rewrite the row to point at that file with no blob.
 */
package jp.qualevel.anywherescannerfree.dao;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.anywherescannerfree.database.DataBaseOpenHelper;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.Logger;

public class PhotoDao {
	/**
	 * Created once per instance; each method asks it for a fresh database and closes that database
	 * before returning.
	 */
	private DataBaseOpenHelper mDatabaseHelper = null;
	private AlertDialog mOutOfMemoryAlertDialog;
	private Context mContext;

	public PhotoDao(Context context) {
		mDatabaseHelper = new DataBaseOpenHelper(context);
		mContext = context;
	}
	
	/**
	 * Returns the number of rows in photo, or 0 if the query fails, so a failure cannot be told
	 * apart from an empty table.
	 */
	public int getCount(){
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDatabaseHelper.getReadableDatabase();

			StringBuilder sb = new StringBuilder();
			sb.append("select count(*) from photo");

			String sql = sb.toString();
			Log.d("DEBUG", "sql=" + sql);

			cursor = db.rawQuery(sql, null);
			// count(*) always yields exactly one row, so moving to the first row and reading
			// column 0 gives the count.
			cursor.moveToFirst();

			count = cursor.getInt(0);

			cursor.close();
			cursor = null;
			db.close();

		} catch (Exception e) {
			Logger.e(this.getClass() + "#getCount, error=" + e.getMessage());
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (Exception e1) {
				// do nothing
			}
		}

		return count;
	}

	/**
	 * IDをキーにして該当するPhotoを削除します。
	 * 
	 * @param id
	 * @return 削除に成功した場合にはtrueを、失敗した場合にはfalseを返します。
	 */
	public boolean deleteById(Long id) {
		boolean result = false;

		SQLiteDatabase db = null;
		Cursor cursor = null;

		// A null id skips all database work and returns false.
		if (id != null) {

			try {
				db = mDatabaseHelper.getWritableDatabase();
				if (db == null) {
					throw new SQLiteException("can't open writeable database");
				}

				// photoを取り出す
				String sql = "select * from photo where _id = ?";
				cursor = db.rawQuery(sql,
						new String[] { String.valueOf(id) });
				// A missing row counts as already deleted: for id 5 with no row, true is returned
				// without calling delete.
				if (cursor.getCount() == 0) {
					cursor.close();
					cursor = null;
					db.close();
					db = null;
					return true;
				}
				cursor.close();
				cursor = null;

				int affectedRows = db.delete("photo", "_id = ?",
						new String[] { String.valueOf(id) });
				db.close();
				db = null;

				// Since _id is the key, anything but exactly one deleted row is treated as
				// failure; the exception thrown here is caught below and the method returns false.
				if (affectedRows != 1) {
					throw new SQLException("affectedRows must be 1. affectedRows=" + affectedRows);
				}

				result = true;

			} catch (SQLException e) {
				Logger.e(this.getClass() + "#delete, sql error=" + e.getMessage() + ", stackTrace=" + e.getStackTrace());
			} catch (Exception e) {
				Logger.e(this.getClass() + "#delete, error=" + e.getMessage());
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		return result;
	}
	
	/**
	 * @return 削除に成功した場合にはtrueを、失敗した場合にはfalseを返します。
	 */
	public boolean deleteAll(){
		boolean result = false;
		int count = 0;

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try{
			db = mDatabaseHelper.getWritableDatabase();

			String sql = "delete from photo";
			db.execSQL(sql);

			// Success is judged by counting the rows afterwards, because execSQL returns nothing;
			// a count above zero leaves result false.
			sql = "select count(*) from photo";

			Log.d("DEBUG", "sql=" + sql);

			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();

			count = cursor.getInt(0);

			cursor.close();
			cursor = null;
			db.close();

			if(count == 0){ result = true; }

		}catch(Exception e){
			Logger.e(this.getClass() + "#delteAll, error=" + e.getMessage() + ", stackTrace=" + e.getStackTrace());
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (Exception e1) {}
		}
		return result;
	}

	public PhotoData save(PhotoData photoData) {
		PhotoData result = null;

		SQLiteDatabase db = null;
		try {
			db = mDatabaseHelper.getWritableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}

			Long id = photoData.getId();
			ContentValues values = new ContentValues();
			values.put("photo", photoData.getPhoto());
			values.put("filepath", photoData.getFilepath());

			// A null id means a new row, and insertOrThrow returns the new rowid, which is then
			// used for the read-back. Otherwise the row with that id is updated; if no such row
			// exists, nothing changes and findById returns null.
			if (id == null) {
				id = db.insertOrThrow("photo", null, values);
			} else {
				db.update("photo", values, "_id=?", new String[] { String.valueOf(id) });
			}
			// The handle is closed and nulled before findById opens its own, so the close after
			// the catch blocks only acts on a handle left open by an exception.
			db.close();
			db = null;

			result = findById(id);

		} catch (SQLException e) {
			Logger.e(this.getClass() + "#save, sql error=" + e.getMessage() + ", stackTrace=" + e.getStackTrace());
		} catch (Exception e) {
			Logger.e(this.getClass() + "#save, error=" + e.getMessage());
		}

		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				// do nothing
			}
		}
		return result;
	}
	public PhotoData saveRestore(PhotoData photoData, String filepath) {
		PhotoData result = null;
		SQLiteDatabase db = null;
		try {
			db = mDatabaseHelper.getWritableDatabase();
			if (db == null) {throw new SQLiteException("can't open writeable database");}
			Long id = photoData.getId();

			ContentValues values = new ContentValues();
			values.put("photo", photoData.getPhoto());
			values.put("filepath", photoData.getFilepath());

			if (id == null) {id = db.insertOrThrow("photo", null, values);}
			else {db.update("photo", values, "_id=?", new String[] { String.valueOf(id)});}
			db.close();
			db = null;
			// The caller's blob is cleared once it has been written. The read-back goes through
			// findByIdRestore, whose fallback copies from the given filepath rather than from the
			// temp file.
			photoData.setPhoto(null);
			result = findByIdRestore(id, filepath);
		} catch (SQLException e) {
			Logger.e(this.getClass() + "#save, sql error=" + e.getMessage() + ", stackTrace=" + e.getStackTrace());
		} catch (Exception e) {
			Logger.e(this.getClass() + "#save, error=" + e.getMessage());
		}
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				// do nothing
			}
		}
		return result;
	}

	public List<PhotoData> findAll(){
		// Defaults to ascending order by _id.
		return findAll("_id", "asc");
	}

	public List<PhotoData> findAll(String column, String order) {
		List<PhotoData> result = new ArrayList<PhotoData>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Only asc or desc are kept; null or anything else, such as DESC in upper case, becomes
		// asc.
		if (order == null || !(order.equals("asc") || order.equals("desc"))) {
			order = "asc";
		}

		try {
			db = mDatabaseHelper.getWritableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}

			String sql = "select * from photo order by " + column + " " + order;
			cursor = db.rawQuery(sql, null);
			// On an empty result isAfterLast is already true, so the loop adds nothing.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PhotoData photoData = getPhotoData(cursor);
				result.add(photoData);
				cursor.moveToNext();
			}

			cursor.close();
			cursor = null;
			db.close();

		} catch (Exception e) {
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (Exception e1) {
				// do nothing
			}
			// A failure returns a fresh empty list, dropping any rows already added.
			result = new ArrayList<PhotoData>();
		}

		return result;
	}
	
	public List<Long> findIDAll() {
		List<Long> result = new ArrayList<Long>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String column = "_id";
		String order = "asc";
		
		if (order == null || !(order.equals("asc") || order.equals("desc"))) {
			order = "asc";
		}

		try {
			db = mDatabaseHelper.getWritableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}

			// Only the _id column is selected, so getPhotoID reads column 0.
			String sql = "select " + column + " from photo order by " + column + " " + order;
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Long photoID = getPhotoID(cursor);
				result.add(photoID);
				cursor.moveToNext();
			}

			cursor.close();
			cursor = null;
			db.close();

		} catch (Exception e) {
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (Exception e1) {
				// do nothing
			}
			result = new ArrayList<Long>();
		}

		return result;
	}
	
	public PhotoData findByIdRestore(Long id, String filepath) {
		// Starts as an empty PhotoData so the fallback below can fill it in.
		PhotoData result = new PhotoData();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("photo", null, "_id=?",new String[] { String.valueOf(id)}, null, null, null);
			// No matching row yields null without any copying; only an exception during the query
			// or the read starts the fallback.
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			} else {
				cursor.moveToFirst();
				result = getPhotoData(cursor);

				cursor.close();
				cursor = null;
				db.close();
				db = null;
			}
			
		} catch (Exception e) {
			Logger.e(this.getClass() + "#findById, error=" + e.getMessage());

			// 読み出しに失敗した場合は画像ファイルを管理フォルダへコピーして登録し直す
			Common.exportFolderChack();
			// For id 7 the copy goes to Common.manageFilepath followed by AnywhereScanner7.jpg;
			// the source is the filepath argument.
			String timeNameApp = "AnywhereScanner" + id + ".jpg";
			String imgNameApp = Common.manageFilepath + timeNameApp;

			File srcFile = new File(filepath);
			File dstFile = new File(imgNameApp);
			
			InputStream input = null;
			OutputStream output = null;
			boolean copied = false;
			try {
				input = new FileInputStream(srcFile);
				output = new FileOutputStream(dstFile);
				int DEFAULT_BUFFER_SIZE = 1024 * 4;
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				int n = 0;
				while (-1 != (n = input.read(buffer))) {
					output.write(buffer, 0, n);
				}
				input.close();
				output.close();
				copied = true;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (IOException e1) {
					// do nothing
				}
			}

			result.setId(id);
			result.setPhoto(null);
			result.setFilepath(imgNameApp);
			// save() keeps the same id, so this updates the existing row; it returns null if the
			// row still cannot be read back. A failed copy leaves the row as it is and gives null.
			result = copied ? save(result) : null;

			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				db = null;
				} catch (Exception e1) {
					// do nothing
				}
			}
		return result;

	}

	public PhotoData findById(Long id) {
		PhotoData result = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		// Prepared up front so the fallback in the catch block can fill it with the id and the new
		// path.
		PhotoData photoData = new PhotoData();
		try {
			db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("photo", null, "_id=?",new String[] { String.valueOf(id)}, null, null, null);
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			} else {
				cursor.moveToFirst();
				result = getPhotoData(cursor);

				cursor.close();
				cursor = null;
				db.close();
				db = null;
			}
			
		} catch (Exception e) {
			// If the row cannot be read, the temp file at Common.tmpfilepath is copied to
			// AnywhereScanner<id>.jpg under the external AnywhereScannerFree folder, and the row
			// is rewritten with that path and no blob. For example, id 12 gives
			// AnywhereScanner12.jpg. A failed copy leaves the row as it is and gives null.
			Logger.e(this.getClass() + "#findById, error=" + e.getMessage());
			
			// 読み出しに失敗した場合は一時ファイルを保存フォルダへコピーして登録し直す
			Common.exportFolderChack();
			String timeNameApp = "AnywhereScanner" + id + ".jpg";
			String imgNameApp = Environment.getExternalStorageDirectory().getPath() + "/AnywhereScannerFree/" + timeNameApp;

			File srcFile = new File(Common.tmpfilepath);
			File dstFile = new File(imgNameApp);
			
			InputStream input = null;
			OutputStream output = null;
			boolean copied = false;
			try {
				input = new FileInputStream(srcFile);
				output = new FileOutputStream(dstFile);
				int DEFAULT_BUFFER_SIZE = 1024 * 4;
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				int n = 0;
				while (-1 != (n = input.read(buffer))) {
					output.write(buffer, 0, n);
				}
				input.close();
				output.close();
				copied = true;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (IOException e1) {
					// do nothing
				}
			}

			photoData.setId(id);
			photoData.setPhoto(null);
			photoData.setFilepath(imgNameApp);

			result = copied ? save(photoData) : null;

			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (Exception e1) {
				// do nothing
			}
		}
		return result;
	}

	/**
	 * Shows the dialog only if it is not already showing, so repeated calls do not stack it. Any
	 * exception from the dialog is swallowed.
	 */
	public void onOutOfMemory() {
		try {
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	public List<PhotoData> paginate(String column, String order, int perPage, int page) {
		List<PhotoData> result;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		// The total comes from getCount, which opens and closes its own handle before this method
		// opens one.
		int total = getCount();

		try {
			db = mDatabaseHelper.getReadableDatabase();

			// maxPage rounds up: 45 rows at 20 per page gives 45 / 20 = 2, plus 1 for the
			// remainder of 5, so 3 pages. A perPage of 0 throws ArithmeticException here, and the
			// catch returns an empty list.
			int maxPage = total / perPage;
			if (total % perPage != 0) {
				maxPage += 1;
			}

			// Pages count from 1: page 3 at 20 per page gives offset 40, so rows 41 to 60 in the
			// chosen order.
			int offset = (page - 1) * perPage;
			StringBuilder sb = new StringBuilder();
			sb.append("select * from photo order by ").append(column).append(" ").append(order);
			sb.append(" limit ").append(perPage).append(" offset ").append(offset);

			String sql = sb.toString();
			Logger.d("sql=" + sql);

			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			result = new ArrayList<PhotoData>();
			while (!cursor.isAfterLast()) {
				PhotoData photoData = getPhotoData(cursor);
				result.add(photoData);
				cursor.moveToNext();
			}

			cursor.close();
			cursor = null;
			db.close();

		} catch (Exception e) {
			Logger.e(this.getClass() + "#paginate, error=" + e.getMessage());
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (Exception e1) {
				// do nothing
			}
			result = new ArrayList<PhotoData>();
		}
		return result;
	}

	/**
	 * Saves the data; on failure it prints a stack trace and returns, so the caller is not told
	 * that the save failed.
	 */
	public void updateThumbnail(PhotoData photoData) {
		PhotoData saved = save(photoData);
		if (saved == null) {
			try {
				throw new Exception("save failed!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		// Clears the blob only on the object read back by save; the argument keeps its photo
		// bytes.
		saved.setPhoto(null);
	}

	/**
	 * Reads by the fixed column indexes in PhotoData, so with select * these must match the
	 * table's column order.
	 */
	private PhotoData getPhotoData(Cursor cursor) {
		PhotoData obj = new PhotoData();
		obj.setId(cursor.getLong(PhotoData.COLUMN_INDEX_ID));
		obj.setPhoto(cursor.getBlob(PhotoData.COLUMN_INDEX_PHOTO));
		obj.setFilepath(cursor.getString(PhotoData.COLUMN_INDEX_FILEPATH));
		return obj;
	}
	
	/**
	 * Used with queries that select only _id, so the id is always in column 0.
	 */
	private Long getPhotoID(Cursor cursor) {
		return cursor.getLong(0);
	}
}
