/*
 * Stand-in for Google Play services (Drive), written for this project: Drive's create-file
 * screen. build() writes the contents into the stand-in Drive folder (see Drive) under the
 * title, replacing a file of that name, and returns an IntentSender for an Intent with action
 * ACTION_CREATE_FILE and the extras "title" and "mime_type". That screen belongs to the host:
 * a run answers it, RESULT_OK for saved (the file is already there) or RESULT_CANCELED (the file
 * stays too).
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreateFileActivityBuilder {

	public static final String ACTION_CREATE_FILE = "com.google.android.gms.drive.stub.CREATE_FILE";

	private MetadataChangeSet mMetadata;
	private DriveContents mContents;

	CreateFileActivityBuilder() {
	}

	public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
		mMetadata = metadata;
		return this;
	}

	public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
		mContents = contents;
		return this;
	}

	public IntentSender build(GoogleApiClient googleApiClient) {
		Context context = googleApiClient.getContext();
		File folder = Drive.getFolder(context);
		folder.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, mMetadata.mTitle));
			try {
				mContents.mOutput.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot write to the stand-in Drive folder", e);
		}
		Intent intent = new Intent(ACTION_CREATE_FILE)
				.putExtra("title", mMetadata.mTitle)
				.putExtra("mime_type", mMetadata.mMimeType);
		return PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
	}
}
