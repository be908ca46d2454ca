/*
 * Stand-in for Google Play services (Drive), written for this project: Drive's open-file screen.
 * build() returns an IntentSender for an Intent with action ACTION_OPEN_FILE and the extra
 * "mime_types" (the types offered). That screen belongs to the host: a run answers it with
 * RESULT_OK and an Intent holding the chosen file's DriveId under EXTRA_RESPONSE_DRIVE_ID.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {

	public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.stub.OPEN_FILE";
	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	private String[] mMimeTypes;

	OpenFileActivityBuilder() {
	}

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		mMimeTypes = mimeTypes;
		return this;
	}

	public IntentSender build(GoogleApiClient googleApiClient) {
		Intent intent = new Intent(ACTION_OPEN_FILE).putExtra("mime_types", mMimeTypes);
		return PendingIntent.getActivity(googleApiClient.getContext(), 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
	}
}
