/*
 * Base activity for the app's screens, plus static helpers that other activities call. onCreate
 * opens the "videodownloader-preferences" store into the shared settings field. It then applies
 * the language before the superclass sets up the activity, and locks the screen to portrait.
 * populateDuration sends one batched YouTube Data API request to fill in durations for a list of
 * videos, then refreshes the adapter. check4WriteExternalPermission starts a storage permission
 * request with code 100, and onRequestPermissionsResultImpl turns the answer to that request into
 * a toast; a subclass must forward its permission callback for that toast to appear.
 */
package az.mvsofts.besttube;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import az.mvsofts.besttube.models.Video;
import az.mvsofts.besttube.utils.ConstantHolder;
import az.mvsofts.besttube.utils.Utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnActivity extends AppCompatActivity implements ConstantHolder {
    private Dialog dialog;
    /**
     * Opened in onCreate before anything else, so subclasses can read it from their own onCreate
     * after calling super.
     */
    protected SharedPreferences settings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = getSharedPreferences("videodownloader-preferences", Context.MODE_PRIVATE);
        // Runs before super.onCreate so the locale is already on the resources when the activity's
        // views are created.
        loadLang();
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    /**
     * Reapplies the current configuration's language only, so a locale such as en_US becomes plain
     * "en" and loses its country.
     */
    protected void loadLang() {
        loadLang(getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * Changes the shared Resources configuration in place; any string looked up afterwards uses
     * the new locale.
     */
    protected void loadLang(String lang) {
        Locale locale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Builds the ad object first, then initialises the SDK and turns off its splash screen, and
     * returns the ad for the caller to show.
     */
    protected StartAppAd initStartApp() {
        StartAppAd startAppAd = new StartAppAd(this);
        StartAppSDK.init(this, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.disableSplash();
        return startAppAd;
    }
    /**
     * Joins all video ids into one request, so a single call covers the whole list.
     */
    public static void populateDuration(RequestQueue requestQueueDuration, final RecyclerView.Adapter adapter, final List<Video> videos) {
        String videoIdList = "";
        for (Video v : videos) {
            // Each id gets a leading comma, so ids "a" and "b" build ",a,b", and substring(1)
            // below turns that into "a,b".
            videoIdList += "," + v.getYoutubeId();
        }
        // An empty list leaves the string empty, so no request is sent and the adapter is not
        // refreshed.
        if(videoIdList.length()>=1) {
            // drop the leading comma
            final String urlVideoData = String.format("https://www.googleapis.com/youtube/v3/videos?part=contentDetails&id=%s&key=YOUR_YOUTUBE_API_KEY", videoIdList.substring(1));
            requestQueueDuration.add(new JsonObjectRequest(Request.Method.GET, urlVideoData, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray jsonVideosArr = response.getJSONArray("items");
                        for (int i = 0; i < jsonVideosArr.length(); i++) {
                            JSONObject jsonVideo = jsonVideosArr.getJSONObject(i);
                            // Each returned item is matched by id against every video, so
                            // duplicate ids in the list all get the same duration.
                            for (Video v : videos) {
                                if (v.getYoutubeId().equals(jsonVideo.getString("id"))) {
                                    v.setDuration(Utils.getFormattedDuration(jsonVideo.getJSONObject("contentDetails").getString("duration")));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("--BestTube--", "There was an error while getting and showing video durations for " + urlVideoData, e);
                    }
                    // Runs even after a parse error, so durations set before the failure still
                    // show.
                    adapter.notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the adapter is not refreshed and durations stay as they
                    // were.
                    Log.e("--BestTube--", "There was an error while getting video durations for " + urlVideoData, error.getCause());
                }
            }));
        }

    }
    /**
     * Returns true only if permission is already granted. Otherwise it starts the system prompt,
     * returns false, and the caller must run its action again after the user allows it.
     */
    public static boolean check4WriteExternalPermission(Activity activity, File folderDir) {
        boolean permitted = false;
        // The folder is created before the permission check, whatever the check returns, and the
        // mkdirs result is not checked.
        if (folderDir != null && !folderDir.exists()) {
            folderDir.mkdirs();
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "Allow If you want to download and save mp3/mp4 files", Toast.LENGTH_LONG).show();
            Log.w("--BestTube--", "WRITE_EXTERNAL_STORAGE Permission not granted. Show grant dialog");
            // Request code 100 is the only code that onRequestPermissionsResultImpl handles.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else {
            permitted = true;
        }
        return permitted;
    }

    /**
     * Other request codes fall through without any message.
     */
    public static void onRequestPermissionsResultImpl(Context context, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100: {
                String msg = "You should allow/permit to download videos!";
                // Only the first result is checked; an empty array, as when the prompt is
                // cancelled, gives the "should allow" message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    msg = "Congrats. Now you can download any video!";
                }
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

}
