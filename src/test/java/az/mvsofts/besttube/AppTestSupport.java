package az.mvsofts.besttube;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import az.alisofts.videodownloader.R;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: the app's settings, waiting for its background work, and its dialogs.
 */
public class AppTestSupport {

    public static SharedPreferences settings() {
        // Same file name the app itself reads and writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("videodownloader-preferences", Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper, frames included, until the condition holds, while background tasks
     * and requests go on.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 20-second wall-clock limit, since background threads run in real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the paused main looper by 20 ms, running due messages and frames; task
            // results posted back are delivered here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("Timed out waiting");
            }
            // Gives background threads real time between looper steps.
            Thread.sleep(10);
        }
    }

    public static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item of a list dialog. */
    public static void chooseItem(MaterialDialog dialog, int index) throws Exception {
        RecyclerView list = dialog.getRecyclerView();
        // Rows appear only after the dialog's list is laid out.
        waitUntil(() -> list.findViewHolderForAdapterPosition(index) != null);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    /** One text of every row of a list, bound through the list's own adapter. */
    @SuppressWarnings("unchecked")
    public static List<String> column(RecyclerView list, int textViewId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Binding through the adapter directly also covers rows that are off screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            texts.add(((TextView) holder.itemView.findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    /** Waits until the screen's search has loaded and every row on screen shows its duration. */
    public static RecyclerView waitForResults(Activity activity) throws Exception {
        View progress = activity.findViewById(R.id.progressBarLoading);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewResults);
        waitUntil(() -> {
            // Math.min(1, count) needs no row for an empty list, otherwise at least one laid-out
            // row. Durations arrive after titles, so each row must show one.
            if (progress.getVisibility() == View.VISIBLE || list.getChildCount() < Math.min(1, list.getAdapter().getItemCount())) {
                return false;
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(R.id.textViewDuration)).getText().length() == 0) {
                    return false;
                }
            }
            return true;
        });
        return list;
    }
}
