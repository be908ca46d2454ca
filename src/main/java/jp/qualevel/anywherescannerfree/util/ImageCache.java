/*
 * Keeps thumbnails in one process-wide map keyed by scrap id, with no size limit and no eviction.
 * Entries stay until clearCache, and putting the same key again replaces the old bitmap.
 */
package jp.qualevel.anywherescannerfree.util;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 一覧サムネイルのメモリキャッシュ
 * Keys are scrap ids as decimal strings. ImageViewAsyncTask fills it from its background thread
 * and HomeSearchActivity.onPause empties it, so access is synchronized.
 */
public class ImageCache {

	/**
	 * Each call is atomic on its own, but a get followed by a put is not. Two loads of one key may
	 * race, and the last put wins.
	 */
	private static final Map<String, Bitmap> sCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * キャッシュ画像を取得する
	 * @param key スクラップID
	 * @return 画像、無ければnull
	 */
	public static Bitmap getImage(String key) {
		return sCache.get(key);
	}

	/**
	 * 画像をキャッシュする
	 * @param key スクラップID
	 * @param image 画像
	 */
	public static void setImage(String key, Bitmap image) {
		sCache.put(key, image);
	}

	/**
	 * キャッシュを空にする
	 * The bitmaps are not recycled, since list rows may still show them.
	 */
	public static void clearCache() {
		sCache.clear();
	}
}
