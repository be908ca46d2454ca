/*
 * Stand-in for Google Play services (Drive), written for this project: entry points to the
 * stand-in Drive, a folder on this machine (see Drive).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveApi {

	/** Contents read from a Drive file or made for a new one; null when the status failed. */
	public static class DriveContentsResult {
		private final Status mStatus;
		private final DriveContents mDriveContents;

		DriveContentsResult(Status status, DriveContents driveContents) {
			mStatus = status;
			mDriveContents = driveContents;
		}

		public Status getStatus() {
			return mStatus;
		}

		public DriveContents getDriveContents() {
			return mDriveContents;
		}
	}

	DriveApi() {
	}

	public DriveFile getFile(GoogleApiClient googleApiClient, DriveId driveId) {
		return new DriveFile(driveId);
	}

	/** Empty contents for a new file, to be written and handed to CreateFileActivityBuilder. */
	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient googleApiClient) {
		return new PendingResult<DriveContentsResult>(
				new DriveContentsResult(new Status(true), new DriveContents(new byte[0])));
	}

	public CreateFileActivityBuilder newCreateFileActivityBuilder() {
		return new CreateFileActivityBuilder();
	}

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		return new OpenFileActivityBuilder();
	}
}
