package az.mvsofts.besttube;

import static az.mvsofts.besttube.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import az.mvsofts.besttube.adapters.YoutubeSearchResultsAdapter;
import az.mvsofts.besttube.models.Video;
import az.mvsofts.besttube.tasks.Task;
import az.mvsofts.besttube.utils.Utils;

import com.calbedor.Calbedor;
import com.calbedor.CalbedorCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void isoDurationsReadAsClocks() {
        assertEquals("1:02:03", Utils.getFormattedDuration("PT1H2M3S"));
        assertEquals("4:05", Utils.getFormattedDuration("PT4M5S"));
        assertEquals("0:45", Utils.getFormattedDuration("PT45S"));
        assertEquals("20:00", Utils.getFormattedDuration("PT20M"));
        assertEquals("26:00:00", Utils.getFormattedDuration("P1DT2H"));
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
        progress.setVisibility(View.GONE);
        final boolean[] seenWhileWorking = new boolean[1];
        new Task(context, new View[]{progress}, new View[]{results}) {
            @Override
            protected Void doInBackground(Void... params) {
                seenWhileWorking[0] = progress.getVisibility() == View.VISIBLE && results.getVisibility() == View.GONE;
                return null;
            }
        }.execute();
        waitUntil(() -> results.getVisibility() == View.VISIBLE);
        assertTrue(seenWhileWorking[0]);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void lazyLoaderAsksAtTheEndOnlyWhenIdleAndNotDone() {
        List<Video> videos = new ArrayList<>();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new YoutubeSearchResultsAdapter(context, videos));
        final boolean[] loading = new boolean[1];
        final boolean[] allLoaded = new boolean[1];
        final int[] loads = new int[1];
        Calbedor.with(list, new CalbedorCallbacks() {
            @Override
            public void onLoadMore() {
                loads[0]++;
                loading[0] = true;
            }

            @Override
            public boolean isLoading() {
                return loading[0];
            }

            @Override
            public boolean hasLoadedAllItems() {
                return allLoaded[0];
            }
        }).start();

        for (int i = 0; i < 30; i++) {
            videos.add(new Video("id" + i, "Video " + i));
        }
        list.getAdapter().notifyDataSetChanged();
        layout(list);
        list.scrollBy(0, 10);
        assertEquals("the end is not reached yet", 0, loads[0]);

        loading[0] = true;
        list.scrollBy(0, 100000);
        layout(list);
        assertEquals(0, loads[0]);
        loading[0] = false;
        allLoaded[0] = true;
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        assertEquals(0, loads[0]);
        allLoaded[0] = false;
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        assertEquals(1, loads[0]);
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 400);
    }
}
