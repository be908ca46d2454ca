/*
 * Stand-in for Google Play services (Drive), written for this project: the bytes of a Drive file
 * as read by DriveFile.open(), and an output stream that collects the bytes of a new file.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

	private final byte[] mData;
	final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();

	DriveContents(byte[] data) {
		mData = data;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(mData);
	}

	public OutputStream getOutputStream() {
		return mOutput;
	}

	public void discard(GoogleApiClient googleApiClient) {
		// Nothing is held open: the contents were read whole and nothing is written back.
	}
}
