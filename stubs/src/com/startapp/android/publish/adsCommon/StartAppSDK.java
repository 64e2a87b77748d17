/*
 * Stand-in for the StartApp ad SDK, which no registry serves: it loads no ads and only writes
 * each call to the log.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public final class StartAppSDK {

    /**
     * Both IDs are dropped, unlike the real SDK.
     */
    public static void init(Context context, String developerId, String applicationId, boolean returnAds) {
        Log.i("StartApp", "init");
    }
}
