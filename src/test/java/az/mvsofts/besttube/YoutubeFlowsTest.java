/*
 * Drives MainActivity and PlayerActivity under Robolectric through searching, browsing by
 * conditions, paging, playing, sharing and downloading, with YouTube answered by the local
 * YoutubeServer that @Before starts. Each test builds its activity with setup() and acts through
 * views found by id or by their position in a button panel. Before asserting, it waits for the
 * background requests with AppTestSupport's waitUntil and waitForResults. Outcomes are read from
 * Robolectric shadows: started intents, requested permissions, toasts, network state and
 * DownloadManager requests. The tests set the status of those requests to move the download
 * progress rows on. The one test that changes the JVM-wide default time zone restores it in
 * finally.
 */
package az.mvsofts.besttube;

import static az.mvsofts.besttube.AppTestSupport.chooseItem;
import static az.mvsofts.besttube.AppTestSupport.column;
import static az.mvsofts.besttube.AppTestSupport.latestDialog;
import static az.mvsofts.besttube.AppTestSupport.settings;
import static az.mvsofts.besttube.AppTestSupport.waitForResults;
import static az.mvsofts.besttube.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import az.alisofts.videodownloader.R;
import az.mvsofts.besttube.models.Video;
import az.mvsofts.besttube.utils.ConstantHolder;

import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import youtube.YoutubeServer;

/**
 * What the app does with YouTube, run against the replacement in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeFlowsTest {
    /**
     * Matches shown durations such as 3:07 or 1:02:03, meaning minutes and seconds with an
     * optional further two-digit group.
     */
    private static final String DURATION = "\\d+:\\d\\d(:\\d\\d)?";

    @Before
    public void startYoutube() throws Exception {
        // start() returns at once when the server is already running, so only the first test loads
        // the catalog and binds the port. The player test stops the server and starts it again
        // itself.
        YoutubeServer.start();
    }

    private static MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, and the activity gets no
        // extras.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Search relies on the first child of the button panel being the search button. The
     * searchWithoutTextNetworkOrResults test checks this through the minimum-length toast.
     */
    private static RecyclerView search(MainActivity activity, String text) throws Exception {
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText(text);
        ((ViewGroup) activity.findViewById(R.id.layoutButtonPanel)).getChildAt(0).performClick();
        // This waits for the search's background request to finish and returns the results list.
        return waitForResults(activity);
    }

    private static void tapRow(RecyclerView list, int position) throws Exception {
        // RecyclerView only has a holder for positions that have been laid out, so
        // findViewHolderForAdapterPosition can return null right after the data arrives.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static List<String> itemsOf(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // MaterialDialog items are CharSequences, so they are turned into Strings so that
        // assertEquals can compare them with plain string lists.
        return dialog.getItems().stream().map(CharSequence::toString).collect(Collectors.toList());
    }

    @Test
    public void searchByTextListsVideosWithDurations() throws Exception {
        MainActivity activity = launch();
        RecyclerView list = search(activity, "Funny CATS");

        // The server lowercases the query and keeps titles that contain any one of its words.
        // Mixed-case input therefore still finds the single match.
        assertEquals(Arrays.asList("Funny cats compilation"), column(list, R.id.textViewTitle));
        assertTrue(column(list, R.id.textViewDuration).get(0).matches(DURATION));
        assertEquals(View.GONE, activity.findViewById(R.id.imageViewAds).getVisibility());
    }

    @Test
    public void searchWithoutTextNetworkOrResults() throws Exception {
        MainActivity activity = launch();
        EditText searchBox = (EditText) activity.findViewById(R.id.editTextSearch);
        ((ViewGroup) activity.findViewById(R.id.layoutButtonPanel)).getChildAt(0).performClick();
        // With an empty box the search button only shows the minimum-length toast.
        assertEquals(activity.getString(R.string.msg_search_text_min_length), ShadowToast.getTextOfLatestToast());

        searchBox.setText("zebra");
        // The keyboard's search action starts a search just as the button does.
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForResults(activity);
        // "zebra" matches no title, so the no-results text is shown instead of rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoResults).getVisibility());

        ((ViewGroup) activity.findViewById(R.id.layoutEditTextPanel)).getChildAt(1).performClick();
        // The second child of the edit-text panel is the clear button.
        assertEquals("", searchBox.getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app learns there is no connection. The search then ends
        // in the network-error snackbar, and the no-results text stays visible.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search(activity, "cats");
        assertEquals(activity.getString(R.string.msg_error_network_connection_not_found),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoResults).getVisibility());
    }

    @Test
    public void browsePopularNowByDurationAndCategoryRemembered() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally to keep it from leaking into
        // later tests. The offset is 14 hours ahead of UTC, so popular-now results are checked
        // while local time is far ahead of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
        try {
            MainActivity activity = launch();
            activity.findViewById(R.id.fabSearchConditionList).performClick();
            // The first item of the search-conditions dialog starts the popular-now browse and
            // shows the conditions panel.
            chooseItem(latestDialog(), 0);
            RecyclerView list = waitForResults(activity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearchConditions).getVisibility());
            assertEquals(24, list.getAdapter().getItemCount());
            assertTrue(column(list, R.id.textViewTitle).contains("Football highlights of the week"));

            ((RadioButton) activity.findViewById(R.id.radioGroupVideoDuration).findViewWithTag("long")).performClick();
            // Choosing "long" runs the query again. The server counts only videos over 1200
            // seconds as long, and a single one of them is left.
            waitForResults(activity);
            assertEquals(Arrays.asList("Short animated film"), column(list, R.id.textViewTitle));

            MaterialSpinner categories = (MaterialSpinner) activity.findViewById(R.id.spinnerVideoCategory);
            categories.expand();
            // MaterialSpinner leaves the selected entry out of its drop-down list. With the first
            // entry selected, list position 2 is therefore entry index 3, which is the index the
            // relaunched activity reports.
            categories.getListView().performItemClick(null, 2, 2);
            waitForResults(activity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoResults).getVisibility());

            // A fresh MainActivity reads back the chosen duration and category, which shows that
            // both choices are saved across launches.
            MainActivity relaunched = launch();
            assertTrue(((RadioButton) relaunched.findViewById(R.id.radioGroupVideoDuration).findViewWithTag("long")).isChecked());
            assertEquals(3, ((MaterialSpinner) relaunched.findViewById(R.id.spinnerVideoCategory)).getSelectedIndex());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheLast() throws Exception {
        MainActivity activity = launch();
        RecyclerView list = search(activity, "guitar");
        // The first page stops at 50, the server's per-page cap, and the server returns
        // nextPageToken "50".
        assertEquals(50, list.getAdapter().getItemCount());

        list.scrollToPosition(49);
        // Reaching the last row loads the next page. The server answers offset 50 with the
        // remaining 6 videos, so the list holds 56.
        waitUntil(() -> list.getAdapter().getItemCount() == 56);
        waitForResults(activity);
        list.scrollToPosition(55);
        // Offset 50 plus 50 is not below 56, so that answer has no nextPageToken. Reaching the end
        // again must leave the count at 56 once the loading bar is gone.
        waitUntil(() -> activity.findViewById(R.id.progressBarLoadingMore).getVisibility() == View.GONE);
        assertEquals(56, list.getAdapter().getItemCount());
    }

    @Test
    public void resultActionsPlayShareAndDownload() throws Exception {
        MainActivity activity = launch();
        RecyclerView list = search(activity, "cats");

        tapRow(list, 0);
        assertEquals("Funny cats compilation", latestDialog().getTitleView().getText().toString());
        // Item 0 of the actions dialog plays the video. It starts PlayerActivity with the Video
        // under the "video_bean" extra.
        chooseItem(latestDialog(), 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Funny cats compilation", ((Video) play.getSerializableExtra("video_bean")).getTitle());

        tapRow(list, 0);
        chooseItem(latestDialog(), 3);
        // Item 3 shares the video. The started activity is a chooser whose EXTRA_INTENT holds the
        // share intent with the watch URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://www.youtube.com/watch?v="));

        tapRow(list, 0);
        chooseItem(latestDialog(), 1);
        // Item 1 downloads the video. Without WRITE_EXTERNAL_STORAGE the app only asks for the
        // permission, and nothing is enqueued.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(0, downloads.getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapRow(list, 0);
        chooseItem(latestDialog(), 1);
        // The format dialog opens only after the watch page has been fetched, so the test waits
        // for its title before reading the items.
        waitUntil(() -> latestDialog().getTitleView().getText().toString().equals("Funny cats compilation"));
        assertEquals(Arrays.asList("Download MP4 (HD 1080p)", "Download MP4 (H 720p)", "Download MP4 (M 360p)",
                "Download 3GP (H 240p)", "Download 3GP (L 144p)"), itemsOf(latestDialog()));
        // Index 2 is "M 360p", which is itag 18 in the stream map. That is why the enqueued URI
        // must contain itag=18.
        chooseItem(latestDialog(), 2);

        DownloadManager.Request request = downloads.getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().contains("itag=18"));
        // The file goes to the default video downloads folder and is named after the title with
        // .mp4 added.
        assertEquals(new File(ConstantHolder.PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT, "Funny cats compilation.mp4").getPath(),
                shadowOf(request).getDestination().getPath());
        ViewGroup progressRows = (ViewGroup) activity.findViewById(R.id.layoutDownloadProgress);
        assertEquals(2, progressRows.getChildCount());

        // The progress view polls DownloadManager every 500 ms. Setting the shadow request's
        // status lets the next poll report success, and the app then removes the rows and shows
        // the toast.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitUntil(() -> progressRows.getChildCount() == 0);
        assertEquals("Funny cats compilation Downloaded Successfully!", ShadowToast.getTextOfLatestToast());

        // This DownloadManager throws from enqueue and stands in for the context's download
        // service. The test checks that the app survives the failure, adds no progress row and
        // shows the failure toast.
        DownloadManager refusing = new DownloadManager(activity) {
            @Override
            public long enqueue(DownloadManager.Request request) {
                throw new SecurityException("Unsupported path");
            }
        };
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService(Context.DOWNLOAD_SERVICE, refusing);
        tapRow(list, 0);
        chooseItem(latestDialog(), 1);
        waitUntil(() -> latestDialog().getTitleView().getText().toString().equals("Funny cats compilation"));
        chooseItem(latestDialog(), 2);
        assertEquals(0, progressRows.getChildCount());
        assertEquals(activity.getString(R.string.msg_download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingOnInstagramOffersMp4OnlyAndVideosWithoutFormatsUseTheServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        RecyclerView list = search(activity, "cats");
        tapRow(list, 0);
        // Item 2 of the actions dialog shares to Instagram. Only the three MP4 formats are
        // offered, out of the five that the download dialog lists.
        chooseItem(latestDialog(), 2);
        waitUntil(() -> latestDialog().getTitleView().getText().toString().equals("Funny cats compilation"));
        assertEquals(Arrays.asList("Share MP4 (HD 1080p)", "Share MP4 (H 720p)", "Share MP4 (M 360p)"), itemsOf(latestDialog()));

        // The "capo" result has no formats, so its watch page carries no stream map.
        list = search(activity, "capo");
        tapRow(list, 0);
        chooseItem(latestDialog(), 1);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // For this video the app enqueues a request to the downloads server at once, with no
        // format dialog, so the test waits on the request count.
        waitUntil(() -> downloads.getRequestCount() == 1);
        assertTrue(shadowOf(downloads.getRequest(0)).getUri().toString().startsWith("http://s3.downloads.example/videoDownloader.php?youtubeId="));

        // A failed status reaches the app on the progress view's next poll. The app then removes
        // the rows and shows the failure toast.
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        ViewGroup progressRows = (ViewGroup) activity.findViewById(R.id.layoutDownloadProgress);
        waitUntil(() -> progressRows.getChildCount() == 0);
        assertEquals(activity.getString(R.string.msg_download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedYoutubeLinkOpensTheAppSearchingForIt() throws Exception {
        // The stored usage count is set before launch. With it, no dialog and no ad image may
        // appear, as the last two asserts check.
        settings().edit().putInt("usage_count", 4).commit();
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Funny cats https://youtu.be/OF8EFd0Nhcy");
        shared.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // A plain-text ACTION_SEND whose text holds a youtu.be link, addressed to MainActivity,
        // makes the activity search for that video as soon as it launches.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shared).setup().get();

        RecyclerView list = waitForResults(activity);
        assertEquals(Arrays.asList("Funny cats compilation"), column(list, R.id.textViewTitle));
        assertNull(((android.widget.ImageView) activity.findViewById(R.id.imageViewAds)).getDrawable());
        assertNull(latestDialog());
    }

    @Test
    public void playerListsRelatedVideosAndDownloadsOrSharesTheCurrentOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PlayerActivity reads the video from "video_bean", the same extra that MainActivity
        // passes when playing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("video_bean", new Video("OF8EFd0Nhcy", "Funny cats compilation"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        RecyclerView list = waitForResults(player);
        List<String> related = column(list, R.id.textViewTitle);
        // The server answers a relatedToVideoId search with the ids listed in that video's catalog
        // row, six of them here.
        assertEquals(6, related.size());
        assertTrue(column(list, R.id.textViewDuration).stream().allMatch(duration -> duration.matches(DURATION)));

        tapRow(list, 5);
        // Tapping a related row makes that video the current one, and the list reloads with its
        // related videos. The test waits until the titles change.
        waitUntil(() -> !column(list, R.id.textViewTitle).equals(related));
        waitForResults(player);
        assertEquals(6, list.getAdapter().getItemCount());

        ((ViewGroup) player.findViewById(R.id.layoutButtonPanel)).getChildAt(1).performClick();
        // The second panel button shares the current video, now the one from row 5, as the chooser
        // intent's subject shows.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(related.get(5), share.getStringExtra(Intent.EXTRA_SUBJECT));

        ((ViewGroup) player.findViewById(R.id.layoutButtonPanel)).getChildAt(0).performClick();
        // The first panel button opens the download dialog for the current video, whose items stay
        // null until its formats have loaded.
        waitUntil(() -> latestDialog() != null && latestDialog().getTitleView().getText().toString().equals(related.get(5))
                && latestDialog().getItems() != null);
        assertFalse(latestDialog().getItems().isEmpty());

        List<String> shown = column(list, R.id.textViewTitle);
        // With the server stopped, the next related-videos request fails. The list keeps its old
        // rows and shows the error snackbar.
        YoutubeServer.stop();
        tapRow(list, 0);
        waitUntil(() -> player.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(shown, column(list, R.id.textViewTitle));
        assertEquals(player.getString(R.string.msg_error_suggested_videos),
                ((TextView) player.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        YoutubeServer.start();
        // Once the server is back, the snackbar's action retries the request and the list changes.
        player.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitUntil(() -> !column(list, R.id.textViewTitle).equals(shown));
    }
}
