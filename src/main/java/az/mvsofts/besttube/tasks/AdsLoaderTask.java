/*
 * Decodes the bundled banner drawable off the main thread, then sets it into the first view of the
 * hide array, which Task makes visible again afterwards.
 */
package az.mvsofts.besttube.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import az.alisofts.videodownloader.R;

/**
 * Loads the house-ad banner into the image view that it hides while loading.
 */
public class AdsLoaderTask extends Task {
    private Bitmap banner;

    public AdsLoaderTask(Context context, View[] showMeBeforeProcess, View[] hideMeBeforeProcess) {
        super(context, showMeBeforeProcess, hideMeBeforeProcess);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Only the decode happens on the background thread, because views may be touched only on
        // the main thread.
        banner = BitmapFactory.decodeResource(context.getResources(), R.drawable.banner_ads);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        ((ImageView) hideMeBeforeProcess[0]).setImageBitmap(banner);
        super.onPostExecute(aVoid);
    }
}
