/*
 * Lists the videos found in the saved download folder and lets the user play or delete them.
 * loadDownloadedFilesList shows the folder path and starts DownloadedFilesViewerTask, handing it
 * the progress bar to show while loading and the list to reveal. showDownloadedFilesList replaces
 * the rows in place in the list the adapter was built with. Each file's path is rebuilt from the
 * "downloads_folder_video" preference plus the video title, so opening, deleting and changing the
 * folder all depend on that setting. A left swipe asks before deleting, and any other outcome
 * redraws the row back into place.
 */
package az.mvsofts.besttube;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import az.alisofts.videodownloader.R;
import az.mvsofts.besttube.adapters.YoutubeSearchResultsAdapter;
import az.mvsofts.besttube.models.Video;
import az.mvsofts.besttube.tasks.DownloadedFilesViewerTask;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Receives onFolderSelection from the folder chooser opened in onEditDownloadFolderButtonClick.
 */
public class DownloadedFilesActivity extends AnActivity implements FolderChooserDialog.FolderCallback {
    private MaterialProgressBar progressBarLoading;
    private TextView textViewDownloadFolder;
    private RecyclerView recyclerViewResults;
    /**
     * The adapter is built with this same list, so it is only ever cleared and refilled, never
     * reassigned.
     */
    private List<Video> videos = new ArrayList<>();
    private YoutubeSearchResultsAdapter youtubeSearchResultsAdapter;
    /**
     * One Paint reused for every swipe frame in onChildDraw instead of allocating on each draw.
     */
    private Paint paint = new Paint();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_files);
        initFormFields();
        initAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void initFormFields() {
        progressBarLoading = (MaterialProgressBar) findViewById(R.id.progressBarLoading);
        textViewDownloadFolder = (TextView) findViewById(R.id.textViewDownloadFolder);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        youtubeSearchResultsAdapter = new YoutubeSearchResultsAdapter(this, videos);
        recyclerViewResults = (RecyclerView) findViewById(R.id.recyclerViewResults);
        recyclerViewResults.setLayoutManager(linearLayoutManager);
        recyclerViewResults.setAdapter(youtubeSearchResultsAdapter);
        // Swipe handling is attached before the first load, so rows can be swiped as soon as they
        // appear.
        initSwipe();
        loadDownloadedFilesList();
    }

    private void initAds() {

    }

    private void initSwipe() {

        // Drag flags of 0 turn off drag-to-reorder; only horizontal swipes are handled.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is captured now and used later in the dialog callbacks, which
                // assumes the list does not change while the dialog is open.
                final int position = viewHolder.getAdapterPosition();
                final Video v = videos.get(position);
                // swiping left asks to delete the file; any other swipe just restores the item
                if (direction == ItemTouchHelper.LEFT) {
                    // The dialog cannot be dismissed by touching outside or pressing back, so one
                    // of the two buttons always runs and the row is always either removed or
                    // restored.
                    new MaterialDialog.Builder(DownloadedFilesActivity.this)
                            .title(R.string.dialog_delete_file_confirmation_title)
                            .content("Are you sure to delete " + v.getTitle())
                            .positiveText(R.string.button_delete)
                            .negativeText(R.string.button_cancel)
                            .canceledOnTouchOutside(false)
                            .cancelable(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    File videoFile = new File(getVideoAbsolutePath(v));
                                    // The row is removed only if the file really was deleted; on
                                    // failure the row stays and shows the list as it is on disk.
                                    if (videoFile.delete()) {
                                        youtubeSearchResultsAdapter.removeItem(position);
                                    } else {
                                        Toast.makeText(DownloadedFilesActivity.this, "Cannot delete file, please delete it from Phone's file manager", Toast.LENGTH_LONG).show();
                                        // Rebinding the swiped-away row brings it back into view.
                                        youtubeSearchResultsAdapter.notifyItemChanged(position);
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    youtubeSearchResultsAdapter.notifyItemChanged(position);
                                }
                            })
                            .show();
                } else {
                    // A right swipe deletes nothing; the row is simply restored.
                    youtubeSearchResultsAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Custom drawing applies only while swiping; other states go straight to the
                // default drawing below.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    float height = itemView.getBottom() - itemView.getTop();
                    // The icon side is a third of the row height; for a 90px row, width is 30, so
                    // the 30x30 icon sits 30px from the right edge and 30px from top and bottom.
                    float width = height / 3;

                    // draw a red background with a delete icon behind a left swipe
                    if (!(dX > 0)) {
                        paint.setColor(Color.parseColor("#D32F2F"));
                        // The background grows from the right edge by the distance swiped, filling
                        // exactly the gap left behind the moving row.
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(background, paint);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_delete);
                        RectF icon_dest = new RectF(itemView.getRight() - 2 * width, itemView.getTop() + width, itemView.getRight() - width, itemView.getBottom() - width);
                        c.drawBitmap(icon, null, icon_dest, paint);
                    }
                }
                // Called after the background is drawn so the moved row is painted on top of it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerViewResults);

    }

    /**
     * Reads the folder from preferences each time, so it picks up changes made by the default
     * button or the folder chooser.
     */
    private void loadDownloadedFilesList() {
        textViewDownloadFolder.setText(settings.getString("downloads_folder_video", PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT));
        new DownloadedFilesViewerTask(this, new View[]{progressBarLoading}, new View[]{recyclerViewResults}).execute();
    }

    /**
     * Replaces the current rows with the given videos and redraws the whole list.
     */
    public void showDownloadedFilesList(List<Video> videos) {
        this.videos.clear();
        this.videos.addAll(videos);
        youtubeSearchResultsAdapter.notifyDataSetChanged();
    }

    public void onDownloadedFilesResultsItemClick(int position) {
        // A content Uri keeps the whole file name and lets the player read the file.
        Uri videoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(getVideoAbsolutePath(videos.get(position))));
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
            // The MIME type is always video/mp4, whatever the file's extension.
            intent.setDataAndType(videoUri, "video/mp4");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            // Set only after startActivity succeeds, so a failed launch does not enable the rate
            // prompt.
            settings.edit().putBoolean("allow_rate", true).apply();
        } catch (ActivityNotFoundException e) {
            Log.e("--BestTube--", "Failed to open VIEW to play video", e);
            Toast.makeText(this, "Can't find video Player for this file.\nPlease open your native video player and play in it", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The video title is used as the file name inside the saved folder, so it must match the name
     * the file was saved under.
     */
    private String getVideoAbsolutePath(Video v) {
        return settings.getString("downloads_folder_video", PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT) + File.separator + v.getTitle();
    }

    /**
     * Writes the default folder and reloads, so the list shows that folder's files at once.
     */
    public void onDownloadFolderDefaultButtonClick(View v) {
        settings.edit().putString("downloads_folder_video", PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT).apply();
        loadDownloadedFilesList();
        Toast.makeText(this, "Download folder set to default.", Toast.LENGTH_LONG).show();
    }

    public void onEditDownloadFolderButtonClick(View v) {
        // The chooser opens at the current saved folder, and the chosen path comes back through
        // onFolderSelection.
        new FolderChooserDialog.Builder(this).chooseButton(R.string.md_choose_label).goUpLabel("Up..").initialPath(settings.getString("downloads_folder_video", PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT)).tag("downloads_folder_video")
                .show();
    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        // Stores the absolute path, which getVideoAbsolutePath later joins with the title.
        settings.edit().putString("downloads_folder_video", folder.getAbsolutePath()).apply();
        loadDownloadedFilesList();
    }

}
