/*
 * Stand-in for the StartApp ad SDK, which no registry serves: it shows no ads and only writes
 * each call to the log.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    private static final String TAG = "StartApp";

    /**
     * Drops the context, which real StartAppAd keeps.
     */
    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
        Log.i(TAG, "disableSplash");
    }

    public static void onBackPressed(Context context) {
        Log.i(TAG, "onBackPressed");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }
}
