/*
 * Starts Flurry analytics once when the process starts, after the base Application setup has run.
 */
package az.mvsofts.besttube;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class AnApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    }
}
