/*
 * Stand-in for Google Play services (Drive), written for this project: names a file in the
 * stand-in Drive folder (see Drive) by its file name. It is Parcelable, so Drive's open-file
 * screen can return it in the extra OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID; a run
 * answering that screen makes one with new DriveId(fileName).
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {

	final String mTitle;

	public DriveId(String title) {
		mTitle = title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
	}

	public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel source) {
			return new DriveId(source.readString());
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};

	@Override
	public String toString() {
		return mTitle;
	}
}
