/*
 * Rule tests for duration formatting and file-name cleaning in Utils, and for the view toggling
 * that Task performs around its background work.
 */
package az.mvsofts.besttube;

import static az.mvsofts.besttube.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import az.mvsofts.besttube.tasks.Task;
import az.mvsofts.besttube.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void isoDurationsReadAsClocks() {
        assertEquals("1:02:03", Utils.getFormattedDuration("PT1H2M3S"));
        assertEquals("4:05", Utils.getFormattedDuration("PT4M5S"));
        // Missing hours and minutes count as zero: PT45S gives 0:45.
        assertEquals("0:45", Utils.getFormattedDuration("PT45S"));
        assertEquals("20:00", Utils.getFormattedDuration("PT20M"));
        // One day folds into 24 hours, plus the two given.
        assertEquals("26:00:00", Utils.getFormattedDuration("P1DT2H"));
        // Text that is not an ISO duration passes through unchanged.
        assertEquals("live", Utils.getFormattedDuration("live"));
    }

    @Test
    public void downloadNamesLoseWhatFileSystemsRefuse() {
        assertEquals("AC_DC_ live _1_.mp4", Utils.cleanForFileName("AC/DC: live \"1\".mp4"));
    }

    @Test
    public void taskShowsAndHidesViewsWhileItWorksThenTurnsThemBack() throws Exception {
        View progress = new View(context);
        View results = new View(context);
        // progress starts gone, so the test proves that onPreExecute made it visible.
        progress.setVisibility(View.GONE);
        final boolean[] seenWhileWorking = new boolean[1];
        // The anonymous subclass overrides only doInBackground, so Task's own pre- and
        // post-execute toggling is what gets tested.
        new Task(context, new View[]{progress}, new View[]{results}) {
            @Override
            protected Void doInBackground(Void... params) {
                // Read on the worker thread after onPreExecute has run on the main thread. It is
                // stored through a one-element array because a local used inside an inner class
                // must be effectively final.
                seenWhileWorking[0] = progress.getVisibility() == View.VISIBLE && results.getVisibility() == View.GONE;
                return null;
            }
        }.execute();
        // results becoming visible marks that onPostExecute has run, and after that progress must
        // be gone.
        waitUntil(() -> results.getVisibility() == View.VISIBLE);
        assertTrue(seenWhileWorking[0]);
        assertEquals(View.GONE, progress.getVisibility());
    }
}
