/*
 * Reads, writes, empties and deletes local files. read and write each open one stream and close it
 * in a finally block even when the copy fails. touch goes through write, so it also creates
 * missing parent folders and cuts an existing file to zero length.
 */
package jp.obraro.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイル操作ユーティリティ
 */
public class FileUtil {

	/**
	 * ファイルの内容を全て読み込む
	 * @param file 対象ファイル
	 * @return ファイルの内容
	 * @throws IOException
	 */
	public static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 4];
			int n;
			// read returns -1 only at end of file, and each chunk of up to 4096 bytes is appended,
			// so an empty file yields a zero-length array.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * ファイルに書き込む(既存の内容は置き換える)
	 * Missing parent folders are created first: ExportManager writes its JSON files into a work
	 * folder that nothing else creates.
	 * @param file 対象ファイル
	 * @param data 書き込む内容
	 * @throws IOException
	 */
	public static void write(File file, byte[] data) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * 空のファイルを作成する
	 * @param file 対象ファイル
	 * @throws IOException
	 */
	public static void touch(File file) throws IOException {
		write(file, new byte[0]);
	}

	/**
	 * ファイルを削除する
	 * @param file 対象ファイル
	 * @return 削除できればtrue
	 */
	public static boolean delete(File file) {
		return file.delete();
	}

	/**
	 * ディレクトリを配下のファイルごと削除する(ファイルならそれだけを削除する)
	 * @param dir 対象ディレクトリ
	 * @return 全て削除できればtrue
	 */
	public static boolean deleteTree(File dir) {
		// listFiles gives null for a plain file or an unreadable folder, so recursion stops there
		// and only delete is tried. The return value is that of the final delete, which fails
		// while any child remains.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		return dir.delete();
	}
}
