/*
 * Shows a simple alert dialog with an optional title and a single OK button. The one-message form
 * passes a null title to the three-argument form, which builds and shows the dialog on the given
 * activity.
 */
package jp.obraro.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * ダイアログ関連ユーティリティ
 */
public class DialogUtil {

	/**
	 * OKボタンだけのアラートダイアログを表示する
	 * @param activity 呼び出し元Activity
	 * @param message メッセージ
	 */
	public static void showAlertDialog(Activity activity, String message) {
		showAlertDialog(activity, null, message);
	}

	/**
	 * タイトル付きでOKボタンだけのアラートダイアログを表示する
	 * @param activity 呼び出し元Activity
	 * @param title タイトル(nullならタイトル無し)
	 * @param message メッセージ
	 */
	public static void showAlertDialog(Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A null title skips setTitle, so the dialog shows only the message and the button.
		if (title != null) {
			builder.setTitle(title);
		}
		// OK only closes the dialog.
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
