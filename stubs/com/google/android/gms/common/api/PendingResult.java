/*
 * Stand-in for Google Play services (common), written for this project: the stand-in's calls work
 * on this device and finish at once, so the result is already there: await() returns it and
 * setResultCallback() hands it over straight away.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public R await() {
		return mResult;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(mResult);
	}
}
