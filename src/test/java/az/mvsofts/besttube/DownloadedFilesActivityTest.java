/*
 * Robolectric tests of the downloaded-files screen, reached as a user would, through the start
 * screen's button. Setup creates one empty video file in the default folder and waits for the list
 * to show it. The tests then play it, swipe it, delete it and switch folders through a chooser
 * dialog. The folder path comes from ConstantHolder, the same constant the app uses, so files on
 * disk and the stored preference together decide what the activity lists.
 */
package az.mvsofts.besttube;

import static az.mvsofts.besttube.AppTestSupport.chooseItem;
import static az.mvsofts.besttube.AppTestSupport.latestDialog;
import static az.mvsofts.besttube.AppTestSupport.settings;
import static az.mvsofts.besttube.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import az.alisofts.videodownloader.R;
import az.mvsofts.besttube.utils.ConstantHolder;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadedFilesActivityTest {
    private final File folder = new File(ConstantHolder.PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT);
    private DownloadedFilesActivity activity;
    private RecyclerView list;

    @Before
    public void openFromTheStartScreen() throws Exception {
        // Granted before any activity starts, so the screen's storage access is allowed under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        folder.mkdirs();
        // createNewFile leaves an empty file. The space and # in the name also check that titles
        // are shown unaltered.
        new File(folder, "Funny cats #1.mp4").createNewFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fabDownloadedVideos).performClick();
        // Robolectric only records the started intent, so the activity is built from that intent
        // to keep whatever the start screen put in it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = (DownloadedFilesActivity) Robolectric.buildActivity(DownloadedFilesActivity.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recyclerViewResults);
        // Waits for DownloadedFilesViewerTask to finish and its single row to be laid out.
        waitUntil(() -> list.getChildCount() == 1);
    }

    private String rowTitle(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.textViewTitle)).getText().toString();
    }

    /**
     * Drives a horizontal drag: a down, ten moves each covering a tenth of the distance 10 ms
     * apart, then an up at 110 ms. A positive distance swipes right and a negative one left.
     * Waiting for the item animator lets any removal finish before the caller checks the adapter.
     */
    private void swipe(int position, float distance) throws Exception {
        View row = list.getChildAt(position);
        float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x + distance * step / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x + distance, y, 0));
        waitUntil(() -> list.getItemAnimator() == null || !list.getItemAnimator().isRunning());
    }

    @Test
    public void listsPlaysAndDeletesDownloadedFiles() throws Exception {
        assertEquals(folder.getPath(), ((TextView) activity.findViewById(R.id.textViewDownloadFolder)).getText().toString());
        assertEquals("Funny cats #1.mp4", rowTitle(0));

        // A tap must fire ACTION_VIEW with read permission granted on the data URI, so an external
        // player can open it.
        list.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening and closing the stream proves the URI resolves to a readable file, and the last
        // path segment keeps the file name.
        activity.getContentResolver().openInputStream(play.getData()).close();
        assertEquals("Funny cats #1.mp4", play.getData().getLastPathSegment());
        // Playing a downloaded file also sets the allow_rate preference.
        assertTrue(settings().getBoolean("allow_rate", false));

        // With activity checking on, the view intent finds no handler, so the screen must toast
        // instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.getChildAt(0).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't find video Player"));

        // A right swipe must leave both the file on disk and the row in place.
        swipe(0, list.getWidth());
        assertTrue(new File(folder, "Funny cats #1.mp4").exists());
        assertEquals(1, list.getAdapter().getItemCount());

        // A left swipe asks for confirmation. Pressing its positive button deletes the file from
        // disk and removes the row.
        swipe(0, -list.getWidth());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(new File(folder, "Funny cats #1.mp4").exists());
    }

    @Test
    public void chosenFolderIsStoredAndListedUntilDefault() throws Exception {
        // A subfolder of the default folder gives the chooser somewhere to navigate to, and the
        // title check confirms item 1 led into Music before the choice is confirmed.
        File other = new File(folder, "Music");
        other.mkdirs();
        new File(other, "Piano.mp4").createNewFile();

        // The click handlers are called directly with a null view, so they must not use their
        // argument.
        activity.onEditDownloadFolderButtonClick(null);
        waitUntil(() -> latestDialog() != null);
        chooseItem(latestDialog(), 1);
        waitUntil(() -> latestDialog().getTitleView().getText().toString().endsWith("Music"));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        // The choice is stored as an absolute path under the key the viewer task reads, and the
        // list reloads from it.
        assertEquals(other.getAbsolutePath(), settings().getString("downloads_folder_video", null));
        waitUntil(() -> list.getChildCount() == 1 && rowTitle(0).equals("Piano.mp4"));
        assertEquals(other.getAbsolutePath(), ((TextView) activity.findViewById(R.id.textViewDownloadFolder)).getText().toString());

        // Resetting stores the default path explicitly instead of removing the key, as the final
        // assertion shows.
        activity.onDownloadFolderDefaultButtonClick(null);
        waitUntil(() -> list.getChildCount() == 1 && rowTitle(0).equals("Funny cats #1.mp4"));
        assertEquals(folder.getPath(), settings().getString("downloads_folder_video", null));
    }
}
