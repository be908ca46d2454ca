/*
 * Computes SHA-1 hashes as hex text, either of a string's UTF-8 bytes or of a whole file read
 * through FileUtil.read. Both feed one private digest routine.
 */
package jp.obraro.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1ダイジェストユーティリティ
 * Both methods give 40 lowercase hex digits, the same for the same bytes, so a digest of a
 * string matches the digest of a file holding its UTF-8 bytes.
 */
public class SHA1 {

	/**
	 * 文字列(UTF-8)のダイジェストを取得する
	 * @param text 対象文字列
	 * @return 16進文字列
	 * @throws NoSuchAlgorithmException
	 */
	public static String hexdigest(String text) throws NoSuchAlgorithmException {
		return digest(text.getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * ファイルのダイジェストを取得する
	 * @param path ファイルパス
	 * @return 16進文字列
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String getFileDigest(String path) throws IOException, NoSuchAlgorithmException {
		return digest(FileUtil.read(new File(path)));
	}

	private static String digest(byte[] data) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			// Masking with 0xff turns the signed byte into 0..255, so %02x pads it to two digits.
			// For example, byte -1 becomes "ff" and 10 becomes "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
