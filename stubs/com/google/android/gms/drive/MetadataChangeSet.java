/*
 * Stand-in for Google Play services (Drive), written for this project: the title and MIME type
 * of a file to be created in the stand-in Drive.
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {

	final String mTitle;
	final String mMimeType;

	private MetadataChangeSet(String title, String mimeType) {
		mTitle = title;
		mMimeType = mimeType;
	}

	public static class Builder {
		private String mTitle;
		private String mMimeType;

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			mMimeType = mimeType;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(mTitle, mMimeType);
		}
	}
}
