/*
 * Holds one Google Analytics tracker for the whole application. It is built from the app_tracker
 * XML config with advertising-ID collection on, created in onCreate and rebuilt on demand if
 * absent.
 */
package jp.obraro.tracker;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import jp.qualevel.anywherescannerfree.R;

public class AnalyticsTrackerApp extends Application{
    private Tracker mTracker;
    @Override
    public void onCreate() {
        super.onCreate();
        mTracker = createTracker();
    }

    /**
     * Synchronized so that two concurrent callers cannot both see null and build two trackers.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            mTracker = createTracker();
        }
        return mTracker;
    }
    
    private Tracker createTracker(){
	    Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
	    t.enableAdvertisingIdCollection(true);
	    return t;

    }
}
