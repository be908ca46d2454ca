/*
 * Reads and writes rows of the SQLite scrap table and maps each row to a ScrapData; linked photo
 * and thumbnail rows are read or removed through PhotoDao. Each method that queries gets a fresh
 * handle from the helper and, on its normal path, closes its cursor and handle before returning,
 * so no connection is held between calls. Failures are logged and turned into a neutral result: 0,
 * false, null or an empty list. When one method here calls another, it does so outside its own
 * open handle: getCountPerPage and paginate call getCount before opening, deleteById looks the
 * scrap up before opening, and updateSortOrder closes before calling findById. Rows are read by
 * cursor position, so the twelve columns from _id to scrapnum must come back in a fixed order.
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
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.Logger;

public class ScrapDao {
    /**
     * Source of database handles; every method asks it for a new readable or writable handle and
     * closes that handle itself.
     */
    private DataBaseOpenHelper mDatabaseHelper = null;
    /**
     * Used to load a thumbnail's bytes and to remove the photo and thumbnail rows linked to a
     * scrap.
     */
    private PhotoDao mPhotoDao;
	/**
	 * Match modes for tagsearch: SEARCH_AND also requires key_B, SEARCH_OR also accepts key_B, and
	 * SEARCH_NORMAL or any other value filters on key_A alone.
	 */
	public final static int SEARCH_NORMAL = 0;
	public final static int SEARCH_AND = 1;
	public final static int SEARCH_OR = 2;
	/**
	 * Kept so deleteById can build a separate ScrapDao for its lookup.
	 */
	private Context mContext;
	
    /**
     * Only builds the helper and PhotoDao from the given context; no database is opened until a
     * method runs.
     */
    public ScrapDao(Context context) {
        mDatabaseHelper = new DataBaseOpenHelper(context);
        mPhotoDao = new PhotoDao(context);
        mContext = context;
    }

    /**
     * Returns the number of scrap rows, or 0 if the query fails. A count(*) query always yields
     * exactly one row, so moving to the first row needs no emptiness check.
     */
    public int getCount() {
        int result = 0;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseHelper.getReadableDatabase();

            String sql = "select count(*) from scrap";
            Log.d("DEBUG", "sql="+sql);

            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
            // Setting the cursor and handle to null after a normal close tells the finally block
            // that nothing is left open; errors while closing there are ignored.
            cursor = null;

            db.close();
            db = null;
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#getCount, error="+e.getMessage());
        }
        finally {
            try {
                if (cursor != null)cursor.close();
                if (db != null)db.close();
            }
            catch (Exception ex) {
                ;
            }
        }
        return result;
    }

    /**
     * Returns the highest sort_order in the table, or 0 when the table is empty or the query
     * fails. For stored values 3, 7 and 5 the descending query limited to one row yields 7.
     */
    public int getMaxSortOrder() {
        int result = 0;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseHelper.getReadableDatabase();

            String sql = "select sort_order from scrap order by sort_order desc limit 1";
            Logger.d("sql="+sql);

            cursor = db.rawQuery(sql, null);
            // An empty table gives no row, so the cursor is only read when one exists.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
            cursor.close();
            cursor = null;

            db.close();
            db = null;
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#getMaxSortOrder, error="+e.getMessage());
        }

        finally {
            try {
                if (cursor != null)cursor.close();
                if (db != null)db.close();
            }
            catch (Exception ex) {
                ;
            }
        }
        return result;
    }

    /**
     * Lists every scrap _id in descending sort_order. On failure any ids already collected are
     * dropped and an empty list is returned.
     */
    public List<Long> getAllIds() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<Long> result = new ArrayList<Long>();
        try {
            db = mDatabaseHelper.getReadableDatabase();

            String sql = "select _id from scrap order by sort_order desc";

            cursor = db.rawQuery(sql, null);
            // On an empty result moveToFirst leaves the cursor with no current row and isAfterLast
            // is true, so the loop runs zero times.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                result.add(cursor.getLong(0));
                cursor.moveToNext();
            }
            cursor.close();
            cursor = null;

            db.close();
            db = null;
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#getAllIds: "+e.getMessage());

            // This method has no finally block, so the catch itself closes whatever is still open.
            if(cursor != null)cursor.close();
            if(db != null)db.close();

            result = new ArrayList<Long>();
        }
        return result;
    }

    /**
     * Returns the bytes of the photo row that the scrap's thumbnailid points to, or null. A
     * missing scrap makes findById return null and the chained call throw, which is caught like
     * any other exception; an OutOfMemoryError while loading the bytes is caught too and also
     * gives null.
     */
    public byte[] getThubmnailById(Long _id) {
    	ScrapData scrap = null;
    	byte[] result = null;
        try {
            scrap = findById(_id);
            // The stored int thumbnail id is widened to the Long key that PhotoDao.findById takes.
            result = mPhotoDao.findById(Long.valueOf(scrap.getThumbnailid())).getPhoto();
        }catch(OutOfMemoryError e){
        }catch(Exception e){
        }finally{
        	if( scrap != null ){    scrap.setPhotoid(0);scrap.setThumbnailid(0);}
        }
        return result;
    }

    /**
     * Returns how many rows a given page would hold, by running the page query and counting the
     * rows it returns. sort_key and sort_order go into the SQL text as given, so they must be a
     * column name and a direction. With 25 rows and per_page 10, q is 2, r is 5 and max_page is 3;
     * page 3 uses offset 20 and counts 5, while page 4 returns 0 without a query.
     */
    public int getCountPerPage(String sort_key, String sort_order, int per_page, int page) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        int result = 0;
        // Counted before this method opens its own handle, since getCount opens and closes one
        // itself.
        int count = getCount();

        try {
            db = mDatabaseHelper.getReadableDatabase();

            // A per_page of 0 throws ArithmeticException here, which the catch turns into a result
            // of 0.
            int q = count / per_page;
            int r = count % per_page;
            int max_page = q;
            if (r != 0)max_page = q + 1;

            if (page > max_page) {
                // This early return still passes through finally, which closes the handle opened
                // above.
                return 0;
            }else {
                int offset = (page - 1) * per_page;

                String sql = "select _id from scrap order by " + sort_key + " " + sort_order + " limit " +per_page+ " offset " +offset;
                Logger.d("sql="+sql);

                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    result++;
                    cursor.moveToNext();
                }
                cursor.close();
                cursor = null;

                db.close();
                db = null;
            }
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#getCountPerPage, error="+e.getMessage());
            result = 0;
        }
        finally {
            try {
                if (cursor != null)cursor.close();
                if (db != null)db.close();
            }
            catch (Exception ex) {
                ;
            }
        }
        return result;
    }

    /**
     * Returns one page of scraps in the given order, or an empty list on any failure. Pages start
     * at 1: with per_page 10, page 2 gives offset 10, so the 11th to 20th rows of the ordering are
     * read. sort_key and sort_order are placed in the SQL text as given.
     */
    public List<ScrapData> paginate(String sort_key, String sort_order, int per_page, int page) {
    	Cursor cursor = null;
        SQLiteDatabase db = null;
        List<ScrapData> result =  null;
        int count = getCount();

        try {
            db = mDatabaseHelper.getReadableDatabase();

            // A per_page of 0 throws here; the catch sets result to null and the end of the method
            // turns that into an empty list.
            int q = count / per_page;
            int r = count % per_page;
            int max_page = q;
            if (r != 0)max_page = q + 1;
            int offset = (page - 1) * per_page;

            /** SQL作成 */
    	    String[] mColumns = { "_id",
    			                  "title",
    			                  "tagfirst",
    			                  "tagsecond",
    			                  "tagthird",
    			                  "memo",
    			                  "thumbnailid",
    			                  "photoid",
    			                  "sort_order",
    			                  "created_at",
        		                  "updated_at",
                                  "scrapnum" };

    	    // The select list is the twelve names above joined with commas; their order fixes the
    	    // cursor positions 0 to 11 that the loop reads.
    	    StringBuilder selectItems = new StringBuilder();
    	    for( int idx = 0; idx < mColumns.length; idx++ ){
    	    	selectItems.append(mColumns[idx]);
    	    	if( idx != (mColumns.length -1) ){
    	    		selectItems.append(", ");
    	    	}
    	    }

            String sql = "select " +selectItems.toString()+ " from scrap order by " +sort_key+ " " +sort_order+ " limit " +per_page+ " offset " +offset;
            Logger.d("sql="+sql);

            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            result = new ArrayList<ScrapData>();
            while (cursor.isAfterLast() == false) {
            	ScrapData data = new ScrapData();
            	data.setId( cursor.getLong(0) );
            	data.setTitle( cursor.getString(1) );
            	data.setTagfirst( cursor.getInt(2) );
            	data.setTagsecond( cursor.getInt(3) );
            	data.setTagthird( cursor.getInt(4) );
            	data.setMemo( cursor.getString(5) );
            	data.setThumbnailid( cursor.getInt(6) );
            	data.setPhotoid( cursor.getInt(7) );
            	data.setSortOrder( cursor.getInt(8) );
            	data.setCreatedAt( cursor.getString(9) );
            	data.setUpdatedAt( cursor.getString(10) );
            	data.setScrapnum( cursor.getInt(11) );

            	result.add(data);
                cursor.moveToNext();
            }
            cursor.close();
            cursor = null;

            db.close();
            db = null;
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#paginate, error="+e.getMessage());
            result = null;
        }
        finally {
            try {
                if (cursor != null)cursor.close();
                if (db != null)db.close();
            }
            catch (Exception ex) {
                ;
            }
        }

    	// Replaces the null left by the catch, so a caller always gets a list.
    	if(result == null)result = new ArrayList<ScrapData>();
    	return result;
    }

    /**
     * Returns scraps whose named column equals the keyword, mapped to ScrapData. The list is
     * returned from inside the try on success; any failure falls through to the end and yields a
     * new empty list, so rows gathered before the failure are dropped.
     */
    public List<ScrapData> search(String column, Object keyword, String sort_order, int per_page, int page) {
        List<ScrapData> result = new ArrayList<ScrapData>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseHelper.getReadableDatabase();
            // A null handle is turned into an SQLiteException so it takes the same logging path as
            // any other database failure.
            if (db == null) {
                throw new SQLiteException("can't open writeable database");
            }

            /** SQL作成 */
    	    String[] mColumns = { "_id",
                "title",
                "tagfirst",
                "tagsecond",
                "tagthird",
                "memo",
                "thumbnailid",
                "photoid",
                "sort_order",
                "created_at",
                "updated_at",
                "scrapnum" };

    	    // Same twelve-column select list as in paginate, in the order the loop below reads it.
    	    StringBuilder selectItems = new StringBuilder();
    	    for( int idx = 0; idx < mColumns.length; idx++ ){
    	    	selectItems.append(mColumns[idx]);
    	    	if( idx != (mColumns.length -1) ){
    	    		selectItems.append(", ");
    	    	}
    	    }

            // The filter column goes into the SQL text as given, so it must be a scrap column
            // name; the keyword is bound as a parameter. Results always come back by
            // sort_order descending. A null keyword throws, which is caught and gives an empty
            // list.
            String sql = "select " +selectItems.toString()+ " from scrap where "+column+" = ? order by sort_order desc";
            Logger.d("sql="+sql);

            cursor = db.rawQuery(sql, new String[] { keyword.toString() });
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
            	ScrapData data = new ScrapData();
            	data.setId( cursor.getLong(0) );
            	data.setTitle( cursor.getString(1) );
            	data.setTagfirst( cursor.getInt(2) );
            	data.setTagsecond( cursor.getInt(3) );
            	data.setTagthird( cursor.getInt(4) );
            	data.setMemo( cursor.getString(5) );
            	data.setThumbnailid( cursor.getInt(6) );
            	data.setPhotoid( cursor.getInt(7) );
            	data.setSortOrder( cursor.getInt(8) );
            	data.setCreatedAt( cursor.getString(9) );
            	data.setUpdatedAt( cursor.getString(10) );
            	data.setScrapnum( cursor.getInt(11) );

            	result.add(data);
                cursor.moveToNext();
            }
            cursor.close();

            db.close();

            return result;
        }
        catch (SQLException e) {
            Logger.e(this.getClass()+"#findAll, error="+e.getMessage()+", stackTrace="+e.getStackTrace());
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#findAll, error="+e.getMessage());
        }
        finally {
            try {
                if (cursor != null)cursor.close();
                if (db != null)db.close();
            }
            catch (Exception ex) {
                ;
            }
        }
        result = new ArrayList<ScrapData>();
        return result;
    }
    /**
     * Returns scraps that carry key_A in any of their three tag columns, combined with key_B
     * according to match. Both keys go into the SQL text as quoted literals through toString. With
     * SEARCH_AND, key_A 4 and key_B 9, a row qualifies only if one tag is 4 and one tag is 9; with
     * SEARCH_OR a row with either tag qualifies. Any failure yields an empty list.
     */
    public List<ScrapData> tagsearch(Object key_A, Object key_B, String sort_order, int match, int per_page, int page) {
        List<ScrapData> result = new ArrayList<ScrapData>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseHelper.getReadableDatabase();
            if (db == null) {
                throw new SQLiteException("can't open writeable database");
            }

            /** SQL作成 */
    	    String[] mColumns = { "_id",
                "title",
                "tagfirst",
                "tagsecond",
                "tagthird",
                "memo",
                "thumbnailid",
                "photoid",
                "sort_order",
                "created_at",
                "updated_at",
                "scrapnum" };

    	    StringBuilder selectItems = new StringBuilder();
    	    for( int idx = 0; idx < mColumns.length; idx++ ){
    	    	selectItems.append(mColumns[idx]);
    	    	if( idx != (mColumns.length -1) ){
    	    		selectItems.append(", ");
    	    	}
    	    }

    	    // A key that is the same Integer object as Integer.valueOf(1) is replaced with 0
    	    // before the query is built.
    	    if(key_A == Integer.valueOf(1))key_A = 0;
    	    if(key_B == Integer.valueOf(1))key_B = 0;

    	    // Stays empty for SEARCH_NORMAL and any other match value, so key_B is then never
    	    // turned into text and may be null.
    	    String and_or = "";
    	    switch(match){
    	    case SEARCH_AND://AND
    	    	and_or = "and ( tagfirst = '"+key_B.toString()+"' " +
    	    			        "or tagsecond = '"+key_B.toString()+"' " +
    	    			        "or tagthird = '"+key_B.toString()+"' ) ";break;
    	    case SEARCH_OR://OR
    	    	and_or = "or ( tagfirst = '"+key_B.toString()+"' " +
	    			           "or tagsecond = '"+key_B.toString()+"' " +
	    			           "or tagthird = '"+key_B.toString()+"' ) ";break;
    	    default:
    	    	break;
    	    }

    	    // Results from this query are always ordered by scrapnum, highest first.
    	    String sort_key = "scrapnum";

    	    final String sql = "select "+selectItems.toString()+" "+
    	                    "from scrap "+
    	                    "where ( tagfirst = '"+key_A.toString()+"' " +
    	                            "or tagsecond = '"+key_A.toString()+"' " +
    	                            "or tagthird = '"+key_A.toString()+"' ) " +
    	                             and_or +
    	                    " order by "+sort_key+" desc";
            Logger.d("sql="+sql);

            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
            	ScrapData data = new ScrapData();
            	data.setId( cursor.getLong(0) );
            	data.setTitle( cursor.getString(1) );
            	data.setTagfirst( cursor.getInt(2) );
            	data.setTagsecond( cursor.getInt(3) );
            	data.setTagthird( cursor.getInt(4) );
            	data.setMemo( cursor.getString(5) );
            	data.setThumbnailid( cursor.getInt(6) );
            	data.setPhotoid( cursor.getInt(7) );
            	data.setSortOrder( cursor.getInt(8) );
            	data.setCreatedAt( cursor.getString(9) );
            	data.setUpdatedAt( cursor.getString(10) );
            	data.setScrapnum( cursor.getInt(11) );

            	result.add(data);
                cursor.moveToNext();
            }
            cursor.close();

            db.close();

            return result;
        }
        catch (SQLException e) {
            Logger.e(this.getClass()+"#findAll, error="+e.getMessage()+", stackTrace="+e.getStackTrace());
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#findAll, error="+e.getMessage());
        }
        finally {
            try {
                if (cursor != null)cursor.close();
                if (db != null)db.close();
            }
            catch (Exception ex) {
                ;
            }
        }
        result = new ArrayList<ScrapData>();
        return result;
    }

    /**
     * Returns every scrap, highest scrapnum first, or an empty list if anything fails.
     */
    public List<ScrapData> findAll() {
        List<ScrapData> result = new ArrayList<ScrapData>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            if (db == null) {
                throw new SQLiteException("can't open writeable database");
            }

            /** SQL作成 */
    	    String[] mColumns = { "_id",
                "title",
                "tagfirst",
                "tagsecond",
                "tagthird",
                "memo",
                "thumbnailid",
                "photoid",
                "sort_order",
                "created_at",
                "updated_at",
                "scrapnum" };

    	    StringBuilder selectItems = new StringBuilder();
    	    for( int idx = 0; idx < mColumns.length; idx++ ){
    	    	selectItems.append(mColumns[idx]);
    	    	if( idx != (mColumns.length -1) ){
    	    		selectItems.append(", ");
    	    	}
    	    }

            String sql = "select " +selectItems.toString()+ " from scrap order by scrapnum desc";
            Logger.d("sql="+sql);

            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
            	ScrapData data = new ScrapData();
            	data.setId( cursor.getLong(0) );
            	data.setTitle( cursor.getString(1) );
            	data.setTagfirst( cursor.getInt(2) );
            	data.setTagsecond( cursor.getInt(3) );
            	data.setTagthird( cursor.getInt(4) );
            	data.setMemo( cursor.getString(5) );
            	data.setThumbnailid( cursor.getInt(6) );
            	data.setPhotoid( cursor.getInt(7) );
            	data.setSortOrder( cursor.getInt(8) );
            	data.setCreatedAt( cursor.getString(9) );
            	data.setUpdatedAt( cursor.getString(10) );
            	data.setScrapnum( cursor.getInt(11) );

            	result.add(data);
                cursor.moveToNext();
            }
            cursor.close();

            db.close();

            return result;
        }
        catch (SQLException e) {
            Logger.e(this.getClass()+"#findAll, error="+e.getMessage()+", stackTrace="+e.getStackTrace());
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#findAll, error="+e.getMessage());
        }
        result = new ArrayList<ScrapData>();
        return result;
    }

    /**
     * Removes a scrap together with its linked photo and thumbnail rows and returns true when the
     * scrap row is gone afterwards. A null id returns false at once. The lookup runs on a separate
     * ScrapDao before this method opens its writable handle.
     */
    public boolean deleteById(Long _id) {
        boolean result = false;
        SQLiteDatabase db = null;
        if(_id == null){
            return result;
        }
        ScrapDao dao = new ScrapDao(mContext);
        ScrapData data = dao.findById(_id);

        // The photo and thumbnail rows are removed before the scrap row. Their stored int ids are
        // widened to the Long key that PhotoDao takes. A scrap already gone has none to remove.
        if( data != null ){
            mPhotoDao.deleteById(Long.valueOf(data.getPhotoid()));
            mPhotoDao.deleteById(Long.valueOf(data.getThumbnailid()));
        }

        Cursor cursor = null;
        try {
        	db = mDatabaseHelper.getWritableDatabase();
        	if( db == null )throw new SQLiteException("can't open writeable database");

        	// The existence check separates a row that is already gone, which counts as success,
        	// from a delete whose affected row count must then be checked.
        	String sql = "select * from scrap where _id = ?";
        	cursor = db.rawQuery(sql,new String[] { String.valueOf(_id) });
        	if (0 == cursor.getCount()) {
                cursor.close();
                cursor = null;
                db.close();
                db = null;
                // Nothing left to delete counts as success
                result = true;
            }
        	else{
        		cursor.close();
                cursor = null;
                int affectedRows = db.delete("scrap","_id = ?", new String[] { String.valueOf(_id) });
                db.close();
                db = null;

                // Any count other than 1 is raised as an SQLException, caught below, and leaves
                // result false.
                if( affectedRows == 1 ){result = true;}
                else{throw new SQLException("affectedRows must be 1. affectedRows=" + affectedRows);}
        	}
		}catch (SQLException e) {
			Logger.e(this.getClass()+"#delete, sql error="+e.getMessage()+", stackTrace="+e.getStackTrace());
		}catch(Exception e){
			Logger.e(this.getClass()+"#delete, error="+e.getMessage());
		}finally{
			try{if(cursor != null)cursor.close();if(db != null)db.close();}catch(Exception e){;}
		}
        return result;
    }

    /**
     * Deletes every scrap row in one statement, then counts what remains on the same handle and
     * returns true only if the count is 0. A failure at any step leaves result false.
     */
    public boolean deleteAll() {
        boolean result = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        int count = 0;
        try {
        	db = mDatabaseHelper.getWritableDatabase();
        	String sql = "delete from scrap";
            db.execSQL(sql);

        	sql = "select count(*) from scrap";
            Log.d("DEBUG", "sql="+sql);
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            cursor = null;
            db.close();
            db = null;

            if(count == 0){result = true;}
		}catch (SQLException e) {
			Logger.e(this.getClass()+"#delteAll, error="+e.getMessage()+", stackTrace="+e.getStackTrace());
		}catch(Exception e){
			Logger.e(this.getClass()+"#delteAll, error="+e.getMessage()+", stackTrace="+e.getStackTrace());
		}finally{
			try{if(cursor != null)cursor.close();if(db != null)db.close();}catch(Exception e){;}
		}
        return result;
    }

    /**
     * Inserts the scrap when its id is null and otherwise updates the row with that id, then
     * selects that _id and returns true only when exactly one row comes back. The timestamps are
     * written into the caller's object before the write, so they stay set even if the save then
     * fails.
     */
    public boolean save(ScrapData data) {
        /** 永続化可能か調べる */
        SQLiteDatabase db = null;

        Cursor cursor = null;
        try {
            db = mDatabaseHelper.getWritableDatabase();
            if (db == null) {
                throw new SQLiteException("can't open writeable database");
            }

            // One timestamp is used for both created_at and updated_at on insert, so a new row
            // starts with equal values.
            String now_dt = Common.getSystemDate();

            Long _id = data.getId();
            if (_id == null) {
                data.setCreatedAt(now_dt);
                data.setUpdatedAt(now_dt);
            }
            else {
                data.setUpdatedAt(now_dt);
            }

            ContentValues values = new ContentValues();
            values.put("memo", data.getMemo());
            values.put("title", data.getTitle());
            values.put("tagfirst", data.getTagfirst());
            values.put("tagsecond", data.getTagsecond());
            values.put("tagthird", data.getTagthird());
            values.put("thumbnailid", data.getThumbnailid());
            values.put("photoid", data.getPhotoid());
            values.put("sort_order", data.getSortOrder());
            values.put("created_at", data.getCreatedAt());
            values.put("updated_at", data.getUpdatedAt());
            values.put("scrapnum", data.getScrapnum());

            if (_id == null) {
            	/* 新規登録 */
                _id = db.insertOrThrow("scrap", null, values);
                // The caller's object receives the new row id, so saving the same object again
                // takes the update branch.
                data.setId(_id);
            }
            else {
            	/* 更新 */
                db.update("scrap", values, "_id=?", new String[] { String.valueOf(_id) });
            }
            // An update of an id with no row changes nothing, so this check finds 0 rows and the
            // method returns false. The id is a Long here, taken from the insert or from the
            // object, so it is placed in the SQL as a number.
            String sql = "select _id from scrap where _id = " + _id;
            Logger.d("sql="+sql);

            cursor = db.rawQuery(sql, null);

            int result = 0;
            if (cursor != null) {
                result = cursor.getCount();
            }
            cursor.close();
            cursor = null;

            db.close();
            db = null;

            // Any other count falls through to the false at the end.
            if (1 == result) {
            	Logger.d(this.getClass()+"#save OK");
                return true;
            }
        } catch (SQLException e) {
            Logger.e(this.getClass()+"#save, sql error="+e.getMessage()+", stackTrace="+e.getStackTrace());
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#save, error="+e.getMessage());
        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
                if (db != null)
                    db.close();
            }
            catch (Exception ex) {
                ;
            }
        }
        return false;
    }

    /**
     * Returns the scrap with that _id, or null if no row matches or the query fails. Passing null
     * columns makes the query return every table column, which getScrapData then reads by
     * position. A null id becomes the text null through String.valueOf and so matches no integer
     * _id.
     */
    public ScrapData findById(Long _id) {
        ScrapData data = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseHelper.getReadableDatabase();
            cursor = db.query("scrap", null, "_id=?", new String[] { String.valueOf(_id) }, null, null,
                    null);

            // The empty branch leaves the handle open; the finally block closes it.
            if (0 == cursor.getCount()) {
                cursor.close();
                cursor = null;
            }
            else {
                cursor.moveToFirst();
                data = getScrapData(cursor);

                cursor.close();
                cursor = null;

                db.close();
                db = null;
            }
        }catch (Exception e) {
            Logger.e(this.getClass()+"#findById, error="+e.getMessage());
        }
        finally {
            try {
                if (cursor != null)cursor.close();
                if (db != null)db.close();
            }
            catch (Exception ex) {
                ;
            }
        }
        return data;
    }

    /**
     * Writes only sort_order for the row with rowdata's id. Returns true when exactly one row
     * changed and a fresh read of that row gives the requested sort order; a null id returns false
     * without writing.
     */
    public boolean updateSortOrder(ScrapData rowdata) {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseHelper.getWritableDatabase();
            if (db == null) {
                throw new SQLiteException("can't open writeable database");
            }

            int affectedRows = 0;
            Long _id = rowdata.getId();
            if( _id != null ){
                ContentValues values = new ContentValues();
                values.put("sort_order", rowdata.getSortOrder());

                affectedRows = db.update("scrap", values,  "_id=?", new String[] { String.valueOf(_id) });

                // Closed before findById, which opens and closes its own handle.
                db.close();
                db = null;

                if( affectedRows == 1 ){
                    ScrapData data = findById(_id);
                    // If the row has gone between the update and this read, findById returns null
                    // and the resulting exception is caught, leaving result false.
                    if( data.getSortOrder() == rowdata.getSortOrder() ){
                        result = true;
                    }
                }
            }
        } catch (SQLException e) {
            Logger.e(this.getClass()+"#save, sql error="+e.getMessage()+", stackTrace="+e.getStackTrace());
        }
        catch (Exception e) {
            Logger.e(this.getClass()+"#save, error="+e.getMessage());
        }
        finally {
            try {
                if (db != null)
                    db.close();
            }
            catch (Exception ex) {
                ;
            }
        }
        return result;
    }

    /**
     * Maps the current cursor row to a ScrapData by position, so the columns must come in the
     * order _id, title, tagfirst, tagsecond, tagthird, memo, thumbnailid, photoid, sort_order,
     * created_at, updated_at, scrapnum. findById passes a cursor holding all table columns, so it
     * relies on the table's own column order matching this.
     */
    private ScrapData getScrapData(Cursor cursor) {
       ScrapData data = new ScrapData();
       data.setId(cursor.getLong(0));
       data.setTitle( cursor.getString(1) );
       data.setTagfirst( cursor.getInt(2) );
       data.setTagsecond( cursor.getInt(3) );
       data.setTagthird( cursor.getInt(4) );
       data.setMemo( cursor.getString(5) );
       data.setThumbnailid( cursor.getInt(6) );
       data.setPhotoid( cursor.getInt(7) );
       data.setSortOrder( cursor.getInt(8) );
       data.setCreatedAt( cursor.getString(9) );
       data.setUpdatedAt( cursor.getString(10) );
       data.setScrapnum( cursor.getInt(11) );

        return data;
    }
}
