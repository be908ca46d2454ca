/*
 * Packs a folder's tree into a zip and unpacks a zip into a folder. compress walks the folder
 * recursively through addEntries, writing a directory entry before each subfolder's contents.
 * decompress recreates folders and files from the entries in order. Both use copy to move the
 * bytes.
 */
package jp.obraro.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip圧縮・展開ユーティリティ
 * Entry names are paths relative to the compressed folder with "/" separators, e.g. "tags.json"
 * and "photos/12.jpg".
 */
public class ZipUtil {

	/**
	 * ディレクトリの中身をzipファイルにまとめる(ディレクトリ自体は含めない)
	 * @param zip 作成するzipファイル
	 * @param dir 圧縮するディレクトリ
	 * @throws IOException
	 */
	public static void compress(File zip, File dir) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
		try {
			addEntries(out, dir, "");
		} finally {
			out.close();
		}
	}

	private static void addEntries(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		// Sorting by path makes the entry order the same on every run for the same folder.
		Arrays.sort(children);
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				// A trailing slash marks the entry as a directory, so empty folders survive a
				// round trip.
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addEntries(out, child, name + "/");
			} else {
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new BufferedInputStream(new FileInputStream(child));
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * zipファイルをディレクトリの下に展開する
	 * @param zip 展開するzipファイル
	 * @param dir 展開先ディレクトリ
	 * @throws IOException
	 */
	public static void decompress(File zip, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parents are created here too, since a file entry may come before its folder
					// entry or without one.
					file.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				}
				in.closeEntry();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * copy leaves both streams open and the caller closes them. On a ZipInputStream it stops at
	 * the end of the current entry, because -1 is reported there.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024 * 4];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
