/*
 * Connects to Google Drive and hands zip files to Drive's own save and pick screens. A caller
 * first builds a client with createGoogleApiClient and connects it. requesetSaveZipFileToDrive
 * then asks Drive for empty contents asynchronously, and in the callback fills them and launches
 * the create screen. requestOpenZipFileSelector launches the picker at once.
 */
package jp.obraro.util;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.IOException;

/**
 * Google Drive for zip files: a Drive client, and Drive's own screens to save a zip file and to
 * choose one. Each screen's outcome returns to the activity's onActivityResult with the given
 * request code.
 */
public class GoogleDriveUtil {

	private static final String MIME_TYPE_ZIP = "application/zip";

	/**
	 * The client is built here but not connected. SCOPE_FILE limits access to files the app
	 * creates or the user opens with it, and the given callbacks report whether the connection
	 * succeeded or failed.
	 */
	public static GoogleApiClient createGoogleApiClient(Activity activity,
			GoogleApiClient.ConnectionCallbacks connectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
		return new GoogleApiClient.Builder(activity)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(onConnectionFailedListener)
				.build();
	}

	/**
	 * Copies the zip file into new Drive contents, then starts Drive's create-file screen with the
	 * file's name as title.
	 */
	public static void requesetSaveZipFileToDrive(final Activity activity,
			final GoogleApiClient googleApiClient, final int requestCode,
			final File file) {
		Drive.DriveApi.newDriveContents(googleApiClient).setResultCallback(
				new ResultCallback<DriveApi.DriveContentsResult>() {
					@Override
					public void onResult(DriveApi.DriveContentsResult result) {
						// If Drive could not supply contents, nothing is launched and the caller
						// gets neither a result nor an error.
						if (!result.getStatus().isSuccess()) {
							return;
						}
						DriveContents contents = result.getDriveContents();
						try {
							// The whole zip is read into memory and written in one call. A read
							// failure is only printed, and no screen opens.
							contents.getOutputStream().write(FileUtil.read(file));
							MetadataChangeSet metadata = new MetadataChangeSet.Builder()
									.setTitle(file.getName())
									.setMimeType(MIME_TYPE_ZIP).build();
							IntentSender intentSender = Drive.DriveApi
									.newCreateFileActivityBuilder()
									.setInitialMetadata(metadata)
									.setInitialDriveContents(contents)
									.build(googleApiClient);
							activity.startIntentSenderForResult(intentSender,
									requestCode, null, 0, 0, 0);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Starts Drive's open-file screen showing zip files.
	 */
	public static void requestOpenZipFileSelector(Activity activity,
			GoogleApiClient googleApiClient, int requestCode) {
		// Only files with the zip MIME type are offered in the picker.
		IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
				.setMimeType(new String[] { MIME_TYPE_ZIP })
				.build(googleApiClient);
		try {
			activity.startIntentSenderForResult(intentSender, requestCode, null,
					0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}
}
