/*
 * Reads the chosen downloads folder from shared preferences and collects its plain files as
 * title-only Video items in the background. It then hands the list to DownloadedFilesActivity on
 * the main thread.
 */
package az.mvsofts.besttube.tasks;

import android.content.Context;
import android.view.View;

import az.mvsofts.besttube.DownloadedFilesActivity;
import az.mvsofts.besttube.models.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of the downloads folder as videos titled by their file names.
 */
public class DownloadedFilesViewerTask extends Task {
    private List<Video> videos = new ArrayList<>();

    public DownloadedFilesViewerTask(Context context, View[] showMeBeforeProcess, View[] hideMeBeforeProcess) {
        super(context, showMeBeforeProcess, hideMeBeforeProcess);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A stored folder takes precedence. The default Downloads subfolder from ConstantHolder
        // applies only when the key was never written.
        String folderPath = context.getSharedPreferences("videodownloader-preferences", Context.MODE_PRIVATE)
                .getString("downloads_folder_video", PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT);
        // listFiles returns null when the path is missing or is not a directory, which leaves the
        // list empty instead of failing.
        File[] files = new File(folderPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // Subdirectories are skipped. The id is null because a local file has no
                    // YouTube id, and row order follows listFiles, which has no defined order.
                    videos.add(new Video(null, file.getName()));
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Restores the views first, then shows the list. The cast requires the task to be started
        // from DownloadedFilesActivity.
        super.onPostExecute(aVoid);
        ((DownloadedFilesActivity) context).showDownloadedFilesList(videos);
    }
}
