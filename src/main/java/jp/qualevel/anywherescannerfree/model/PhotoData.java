/*
 * Row model for the photo table: the constants name its columns and their cursor positions, and an
 * instance carries an id, the raw image bytes and a file path. getPhotoBitmap turns whichever
 * source is present into a Bitmap, decodes again with a smaller pixel format after an
 * OutOfMemoryError and, if that also fails, calls onOutOfMemory before rethrowing. toJSON exports
 * only the id, and getPhotoDirectory builds the photos folder from Common.exportFilepath.
 */
package jp.qualevel.anywherescannerfree.model;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.qualevel.anywherescannerfree.util.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoData {
    public static final String TABLE_NAME = "photo";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PHOTO = "photo";
    public static final String COLUMN_FILEPATH = "filepath";

    public static final int COLUMN_INDEX_ID = 0;
    public static final int COLUMN_INDEX_PHOTO = 1;
    public static final int COLUMN_INDEX_FILEPATH = 2;

    private AlertDialog mOutOfMemoryAlertDialog;

    private String filepath;
    public String getFilepath() { return filepath; }
    public void setFilepath( String filepath ) { this.filepath = filepath; }

    private Long id;
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    private byte[] photo;
    public byte[] getPhoto() {
        return photo;
    }
    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    /**
     * Bytes and file path are left out; a null id leaves the object empty, since JSONObject.put
     * with a null value removes the key.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", getId());
        return json;
    }

    /**
     * 画像を取得する
     *
     * @return
     */
    public Bitmap getPhotoBitmap() {
        // Decodes from the file at filepath when photo is null, otherwise from the bytes; null when
        // there are neither bytes nor a readable file. On OutOfMemoryError the bytes, or the file,
        // are decoded again at lower quality.
        Bitmap bitmap = null;
        try {
            try {
                // a null photo raises NullPointerException here and falls back to the file
                if (photo == null && photo.length == 0) {
                    return bitmap;
                }
            } catch (NullPointerException e) {
                FileInputStream f = null;
                try {
                    // A null file path makes the FileInputStream constructor throw
                    // NullPointerException, caught below, so the method then returns null.
                    f = new FileInputStream(getFilepath());
                    BufferedInputStream buf = new BufferedInputStream(f);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 keeps full quality at 4 bytes per pixel.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    System.gc();
                    // The finally block closes the file after the decode has finished;
                    // decodeStream itself returns null for data it cannot decode.
                    return BitmapFactory.decodeStream(buf, null, options);

                } catch (NullPointerException ex) {
                    System.gc();

                } catch (FileNotFoundException ex) {
                    // A missing file is logged and treated as no image.
                    ex.printStackTrace();
                } finally {
                    try { if (f != null) f.close(); } catch (IOException ex) { }
                }
                // Neither bytes nor a readable file: there is no image.
                return bitmap;
            }

            System.gc();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Reached only with non-null bytes, since a null photo has already returned from the
            // fallback above.
            bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);

        } catch (OutOfMemoryError e) {
            try {
                System.gc();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4, e.g. a 2000x1500 image needs about
                // 6,000,000 bytes instead of 12,000,000.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // A null photo means the first failure came from the file decode, so the file is
                // read again; otherwise the bytes are.
                bitmap = photo == null ? BitmapFactory.decodeFile(getFilepath(), options)
                        : BitmapFactory.decodeByteArray(photo, 0, photo.length, options);

            } catch (OutOfMemoryError ex) {
                onOutOfMemory();
                // The first OutOfMemoryError is rethrown, not the retry's, so callers must be
                // ready to catch it.
                throw e;
            }
        }
        return bitmap;
    }
    public static File getPhotoDirectory() {
        // No separator is inserted, so the folder lies inside exportFilepath only when that value
        // ends with one.
        String path = Common.exportFilepath + "photos";
        return new File(path);
    }
    /**
     * Shows the dialog unless it is already showing; any exception thrown while checking or
     * showing it is swallowed.
     */
    public void onOutOfMemory (){
        try{
            if( !this.mOutOfMemoryAlertDialog.isShowing() ){
                this.mOutOfMemoryAlertDialog.show();
            }
        } catch (Exception e) {
        }
    }
}
