/*
 * Robolectric tests of the start screen and the rules that depend on the launch count. launch
 * stores usage_count before building the activity, so each test picks which launch the activity
 * sees; the activity raises the count by one, as the start-screen test shows. Other tests cover
 * the menu, a stored notification shown once, suggestion dialogs by count, the ad SDK's launches
 * and the permission toast. Preferences, plus Robolectric's log and dialog shadows, carry state
 * between launches within one test.
 */
package az.mvsofts.besttube;

import static az.mvsofts.besttube.AppTestSupport.chooseItem;
import static az.mvsofts.besttube.AppTestSupport.latestDialog;
import static az.mvsofts.besttube.AppTestSupport.settings;
import static az.mvsofts.besttube.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import az.alisofts.videodownloader.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch(int usageCountBefore) {
        // commit writes synchronously, unlike apply, so the activity reads the new value as it
        // starts.
        settings().edit().putInt("usage_count", usageCountBefore).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void analyticsStartsWithTheApplicationBeforeAnyActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AnApplication);
        // The first log under the analytics tag must be init, written by the application class
        // before any activity is built.
        assertEquals("init", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
    }

    @Test
    public void startScreenShowsSearchBoxCopyrightAndBannerThatOpensTheSite() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A fresh install starts from zero, so the first launch records 1.
        assertEquals(1, settings().getInt("usage_count", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutEditTextPanel).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.textViewCopyright)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        ImageView banner = (ImageView) activity.findViewById(R.id.imageViewAds);
        // The banner is hidden while AdsLoaderTask decodes it, so waiting for visibility also
        // waits for the bitmap.
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertNotNull(banner.getDrawable());
        assertNotNull(activity.findViewById(R.id.fabMenu));

        banner.performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example", site.getDataString());

        // A second launch in the same test shares the preferences, taking the count to 2.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, settings().getInt("usage_count", 0));
    }

    @Test
    public void menuShowsHelpCountsFollowsAndWritesToSupport() throws Exception {
        MainActivity activity = launch(1);

        // clickMenuItem runs the activity's menu handler without opening the menu.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(activity.getString(R.string.dialog_help_title), latestDialog().getTitleView().getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_follow_us);
        // Item 3 is the fourth entry, in the same order as SocialNetworks. It opens Twitter's app
        // URI and raises follow_count to 1.
        chooseItem(latestDialog(), 3);
        assertEquals("twitter://user?user_id=1234567890", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, settings().getInt("follow_count", 0));

        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        // The activity starts a chooser, so the email intent is read from the chooser's
        // EXTRA_INTENT, as Utils.sendEmail builds it.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("support@app.example", email.getData().getSchemeSpecificPart());
    }

    @Test
    public void notificationShowsOnceFromStoredValuesAndLaunchExtras() {
        // A notification saved in preferences plus a read-more URL in the launch intent must give
        // one dialog. Its HTML message is shown as plain text, and the stored title is cleared so
        // the dialog shows only once.
        settings().edit().putString("notification_title", "New version")
                .putString("notification_message", "It is <b>faster</b>").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification_read_more_url", "https://news.example/1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        MaterialDialog dialog = latestDialog();
        assertEquals("New version", dialog.getTitleView().getText().toString());
        assertEquals("It is faster", dialog.getContentView().getText().toString());
        assertNull(settings().getString("notification_title", null));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://news.example/1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void suggestionsFollowTheLaunchCount() throws Exception {
        // A stored count of 4 makes this the fifth launch, which must offer sharing. Declining it
        // stores -100 in share_count.
        launch(4);
        MaterialDialog share = latestDialog();
        assertEquals("Share with friends", share.getTitleView().getText().toString());
        share.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(-100, settings().getInt("share_count", 0));

        launch(9);
        // The tenth launch after declining must not show the share dialog again: the latest dialog
        // is either the dismissed one or not showing.
        assertTrue(latestDialog() == share || !latestDialog().isShowing());

        // The seventh launch offers following instead.
        launch(6);
        assertEquals("Follow us", latestDialog().getTitleView().getText().toString());

        // With allow_rate on, three launches at count 1 must raise the rate dialog. It is a
        // platform AlertDialog rather than a MaterialDialog, so a different shadow reads it.
        settings().edit().putBoolean("allow_rate", true).commit();
        for (int i = 0; i < 3; i++) {
            launch(1);
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_rate_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void startAppFromTheFourthLaunchWithItsInterstitialOnEvenLaunchesFromTheSixth() {
        // The third launch must not initialise the ad SDK at all.
        launch(2);
        assertTrue(ShadowLog.getLogsForTag("StartApp").isEmpty());

        // The sixth launch initialises the SDK, and because it is an even launch from the sixth
        // on, its back press goes through the SDK.
        MainActivity sixth = launch(5);
        assertEquals("init", ShadowLog.getLogsForTag("StartApp").get(0).msg);
        sixth.onBackPressed();
        assertTrue(ShadowLog.getLogsForTag("StartApp").stream().anyMatch(log -> log.msg.equals("onBackPressed")));
    }

    @Test
    public void permissionResultIsToasted() {
        MainActivity activity = launch(1);
        // Request code 100 with a grant toasts success. An empty results array, which Android
        // delivers when the request is cancelled, counts as denied.
        activity.onRequestPermissionsResult(100, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Congrats. Now you can download any video!", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(100, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[0]);
        assertEquals("You should allow/permit to download videos!", ShadowToast.getTextOfLatestToast());
    }
}
