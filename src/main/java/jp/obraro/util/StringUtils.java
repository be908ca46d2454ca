/*
 * Builds a string of the given length by drawing each character uniformly from 62 ASCII letters
 * and digits with one shared Random. A length of 0 gives an empty string.
 */
package jp.obraro.util;

import java.util.Random;

/**
 * 文字列ユーティリティ
 */
public class StringUtils {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Random sRandom = new Random();

	/**
	 * 英数字のランダム文字列を作成する
	 * @param length 文字数
	 * @return ランダム文字列
	 */
	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(sRandom.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
