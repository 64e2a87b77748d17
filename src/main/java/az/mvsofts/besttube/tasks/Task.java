package az.mvsofts.besttube.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import az.mvsofts.besttube.utils.ConstantHolder;

/**
 * Background work with views to show (a progress bar) and views to hide while it runs; after it
 * both are turned back. Either array may be null.
 */
public abstract class Task extends AsyncTask<Void, Void, Void> implements ConstantHolder {
    /**
     * Subclasses rely on context being the activity that shows their results.
     */
    protected Context context;
    protected View[] showMeBeforeProcess;
    protected View[] hideMeBeforeProcess;

    public Task(Context context, View[] showMeBeforeProcess, View[] hideMeBeforeProcess) {
        this.context = context;
        this.showMeBeforeProcess = showMeBeforeProcess;
        this.hideMeBeforeProcess = hideMeBeforeProcess;
    }

    /**
     * Runs on the main thread before doInBackground starts.
     */
    @Override
    protected void onPreExecute() {
        setVisibility(showMeBeforeProcess, View.VISIBLE);
        setVisibility(hideMeBeforeProcess, View.GONE);
    }

    /**
     * Subclasses that override this must call super, or the progress view stays up.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        setVisibility(showMeBeforeProcess, View.GONE);
        setVisibility(hideMeBeforeProcess, View.VISIBLE);
    }

    /**
     * A null array is skipped, but every element of a given array must be non-null.
     */
    private static void setVisibility(View[] views, int visibility) {
        if (views != null) {
            for (View view : views) {
                view.setVisibility(visibility);
            }
        }
    }
}
