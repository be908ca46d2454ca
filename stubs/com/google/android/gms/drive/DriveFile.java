/*
 * Stand-in for Google Play services (Drive), written for this project: a file in the stand-in
 * Drive folder (see Drive). open() reads it whole; a missing or unreadable file gives a failed
 * Status and no contents.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DriveFile {

	public static final int MODE_READ_ONLY = 1;

	/** Download progress; the stand-in reads the file at once and reports none. */
	public interface DownloadProgressListener {
	}

	private final DriveId mDriveId;

	DriveFile(DriveId driveId) {
		mDriveId = driveId;
	}

	public DriveId getDriveId() {
		return mDriveId;
	}

	/** Only reading is served, whatever the mode. */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient googleApiClient,
			int mode, DownloadProgressListener listener) {
		File file = new File(Drive.getFolder(googleApiClient.getContext()), mDriveId.mTitle);
		DriveApi.DriveContentsResult result;
		try {
			result = new DriveApi.DriveContentsResult(new Status(true),
					new DriveContents(Files.readAllBytes(file.toPath())));
		} catch (IOException e) {
			result = new DriveApi.DriveContentsResult(new Status(false), null);
		}
		return new PendingResult<DriveApi.DriveContentsResult>(result);
	}
}
