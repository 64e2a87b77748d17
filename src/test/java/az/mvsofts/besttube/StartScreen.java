/*
 * Builds the app's launcher activity under Robolectric with the local YouTube replacement running,
 * then writes a PNG of its window to the target folder. The launcher class is looked up from the
 * package manager's launch intent rather than named in the code. The screen is drawn only after
 * the ad image has become visible.
 */
package az.mvsofts.besttube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import youtube.YoutubeServer;

/**
 * The app's start, left out of the test run: starts the YouTube replacement, builds the launcher
 * activity that the manifest names, as the device does, and saves a picture of its screen.
 * Run: mvn test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        YoutubeServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The unchecked cast holds only if the manifest's launcher component is an Activity; if
        // there is no launch intent, getComponent is called on null and throws a
        // NullPointerException.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchIntent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launchIntent).setup().get();
        // Waiting for the ad image to become visible means the saved picture includes it.
        AppTestSupport.waitUntil(() -> activity.findViewById(az.alisofts.videodownloader.R.id.imageViewAds).getVisibility() == View.VISIBLE);

        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view. Draw produces real pixels only because
        // of the NATIVE graphics mode on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen of " + launcher.getName() + " saved to " + file);
    }
}
