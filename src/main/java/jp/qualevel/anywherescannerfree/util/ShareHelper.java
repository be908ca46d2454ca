/*
 * Saves a bitmap as a compressed image file in a "share" folder under Common.manageFilepath, then
 * hands that file to other apps through an ACTION_SEND intent. shareImage runs the whole path:
 * getShareFilePath builds the target path, bitmapToByteArray compresses the bitmap in memory, the
 * bytes are written out, and getContentType picks the MIME type for the intent. Any exception
 * along the way reaches the caller as a ShareFailedException that carries the original message and
 * stack trace.
 */
package jp.qualevel.anywherescannerfree.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ShareHelper {

	/**
	 * Context
	 */
	private Context mContext = null;

	public ShareHelper(Context context) {
		this.mContext = context;
	}
	
	/**
	 * 渡したbitmapデータを共有に飛ばすメソッド
	 * @param filename ファイル名
	 * @param bitmap bitmap画像データ
	 * @param quality 画像の質
	 * @param format 圧縮形式
	 * @throws ShareFailedException 保存または共有に失敗した場合
	 */
	public void shareImage(String filename, Bitmap bitmap, int quality, Bitmap.CompressFormat format)
			throws ShareFailedException {
		BufferedOutputStream out = null;
		byte[] data = null;

		try {
			String filepath = getShareFilePath(filename);
			File file = new File(filepath);
			// mkdirs creates every missing parent level, while getShareFilePath's mkdir creates
			// only the last folder.
			file.getParentFile().mkdirs();

			// A file left from an earlier share with the same name is removed, so the new bytes
			// replace it.
			if (file.exists()) {
				file.delete();
			}
			out = new BufferedOutputStream(new FileOutputStream(filepath));
		
			// OutputStreamに書き込み
			data = bitmapToByteArray(bitmap, format, quality);
			// If compression threw, data is null and this line throws NullPointerException, which
			// the catch below reports as ShareFailedException.
			out.write(data, 0, data.length);
			out.flush();
			out.close();
			// Clearing out after the explicit close keeps the finally block from closing the
			// stream a second time.
			data = null;
			out = null;

			if (!file.exists()) {
				throw new FileNotFoundException("save file not found");
			}

			Uri uri = Uri.fromFile(file);

			// For formats other than JPEG or PNG the type set here is null.
			Intent intent =
					new Intent(Intent.ACTION_SEND)
							.setType(getContentType(format))
							.putExtra(Intent.EXTRA_STREAM, uri);
			mContext.startActivity(intent);

		} catch (Exception e) {
			// Copying the stack trace makes the new exception point at the original failure site.
			ShareFailedException sfe = new ShareFailedException(e.getMessage());
			sfe.setStackTrace(e.getStackTrace());
			throw sfe;
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception e) {}	// 何もしない
			}
		}
	}

	/**
	 * 共有用のファイルパスの生成メソッド
	 * @param filename ファイル名
	 * @return 保存ファイルパス
	 */
	private String getShareFilePath(String filename) {
		StringBuilder builder = new StringBuilder();

		String folderpath= Common.manageFilepath+"/share/";
		
		// 作業フォルダが無かった場合は作る
		File fileApp = new File(folderpath);
		if(! fileApp.exists() ){
			fileApp.mkdir();
		}
		builder.append(folderpath);
		builder.append(filename);

		return builder.toString();
	}

	/**
	 * bitmapを指定形式で圧縮したバイト配列に変換する
	 * @param bitmap 変換するbitmap
	 * @param format 圧縮形式
	 * @param quality 画像の質
	 * @return 圧縮データ(失敗時はnull)
	 */
	private byte[] bitmapToByteArray(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		byte[] data = null;
		ByteArrayOutputStream out = null;

		try {
			// Any exception during compression is caught below and turned into a null result
			// rather than thrown.
			out = new ByteArrayOutputStream();
			bitmap.compress(format, quality, out);
			out.flush();
			data = out.toByteArray();
			out.close();

		} catch (Exception e) {
			if (out != null) {
				try { out.close(); } catch (Exception e1) {}
			}
			data = null;
		}

		return data;
	}

	/**
	 * 圧縮形式に対応するMIMEタイプを返す
	 * @param format 圧縮形式
	 * @return MIMEタイプ(JPEG・PNG以外はnull)
	 */
	private String getContentType(Bitmap.CompressFormat format) {
		if (format == Bitmap.CompressFormat.JPEG) {
			return "image/jpeg";
		} else if (format == Bitmap.CompressFormat.PNG) {
			return "image/png";
		} else {
			return null;
		}
	}
}
