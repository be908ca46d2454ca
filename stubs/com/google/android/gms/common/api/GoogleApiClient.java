/*
 * Stand-in for Google Play services (common), written for this project: a client whose user is
 * signed in. connect() reports onConnected on the main thread (posted to the main Looper, so under
 * Robolectric it runs when the main looper idles); it never fails. The client keeps the Context
 * that the stand-in Drive finds its folder with.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		/** The stand-in never fails to connect, so it never calls the listener. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mCallbacks);
		}
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnected;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		mContext = context;
		mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	public Context getContext() {
		return mContext;
	}

	public void connect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void disconnect() {
		// A connect that has not been reported yet is dropped too.
		mHandler.removeCallbacksAndMessages(null);
		mConnected = false;
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		mCallbacks.remove(callbacks);
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
	}
}
