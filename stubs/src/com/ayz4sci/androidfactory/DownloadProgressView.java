/*
 * Small working replacement for ayz4sci's DownloadProgressView, which no registry serves: a row
 * with a progress bar that follows one DownloadManager download by querying it, and tells its
 * listener how the download ended.
 */
package com.ayz4sci.androidfactory;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class DownloadProgressView extends LinearLayout {
    private static final long QUERY_INTERVAL_MS = 500;

    private final ProgressBar progressBar;
    private long downloadId;
    private DownloadStatusListener listener;

    private final Runnable queryStatus = new Runnable() {
        @Override
        public void run() {
            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            try {
                if (!cursor.moveToFirst()) {
                    // Removed from DownloadManager, as its notification's cancel does
                    listener.downloadCancelled();
                    return;
                }
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    listener.downloadSuccessful();
                } else if (status == DownloadManager.STATUS_FAILED) {
                    listener.downloadFailed(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                } else {
                    long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    progressBar.setProgress(total > 0 ? (int) (done * 100 / total) : 0);
                    postDelayed(this, QUERY_INTERVAL_MS);
                }
            } finally {
                cursor.close();
            }
        }
    };

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(progressBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void show(long downloadId, DownloadStatusListener listener) {
        this.downloadId = downloadId;
        this.listener = listener;
        post(queryStatus);
    }

    public interface DownloadStatusListener {
        void downloadSuccessful();

        void downloadFailed(int reason);

        void downloadCancelled();
    }
}
