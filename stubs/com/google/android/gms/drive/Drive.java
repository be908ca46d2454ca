/*
 * Stand-in for Google Play services (Drive), written for this project. The stand-in Drive is a
 * folder on this machine: new File(context.getFilesDir(), "drive"), under the app's files folder.
 * A file created through CreateFileActivityBuilder is written there under its title; a DriveId
 * names a file in that folder by its name.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {

	public static final Api API = new Api();
	public static final Scope SCOPE_FILE = new Scope();
	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}

	/** The folder that stands in for the user's Drive. */
	public static File getFolder(Context context) {
		return new File(context.getFilesDir(), "drive");
	}
}
