/*
 * Plays the video passed in the intent, shows YouTube videos related to it, and lets the user
 * download or share it. initFormFields reads the Video from the "video_bean" extra and wraps the
 * results adapter in an Avocarrot in-stream ad adapter. It then loads related videos for that
 * Video. loadSuggestedVideos requests up to 50 related videos and replaces the list. It then asks
 * populateDuration for their durations, and on failure offers a retry. Clicking a suggestion makes
 * it the current video and reloads suggestions for it. The download and share buttons then act on
 * that current video.
 */
package az.mvsofts.besttube;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import az.alisofts.videodownloader.R;
import az.mvsofts.besttube.adapters.YoutubeSearchResultsAdapter;
import az.mvsofts.besttube.enums.VideoAction;
import az.mvsofts.besttube.models.Video;
import az.mvsofts.besttube.tasks.SearchInYoutubeTask;
import az.mvsofts.besttube.tasks.VideoDownloadviaURLParserTask;
import az.mvsofts.besttube.utils.ConstantHolder;
import az.mvsofts.besttube.utils.Utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.avocarrot.androidsdk.AvocarrotInstreamRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONObject;

public class PlayerActivity extends AnActivity implements ConstantHolder {
    private MaterialProgressBar progressBarLoading;
    private MaterialProgressBar progressBarLoadingMore;
    private YoutubeSearchResultsAdapter youtubeSearchResultsAdapter;
    private AvocarrotInstreamRecyclerView avocarrotInstreamRecyclerView;
    private String nextPageToken = "";
    /**
     * Hides the inherited settings field. It is opened on the same preferences file before
     * super.onCreate, which then fills the inherited one.
     */
    private SharedPreferences settings;
    private Video currentVideo;
    private RecyclerView recyclerViewResults;
    private List<Video> videos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = getSharedPreferences("videodownloader-preferences", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        initFormFields();
        initAds();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to the shared handler so the storage request started by the download
        // button shows its toast.
        onRequestPermissionsResultImpl(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initFormFields() {
        // The launching intent must carry a Video under "video_bean"; its id is used to load
        // suggestions below.
        currentVideo = (Video) getIntent().getSerializableExtra("video_bean");
        progressBarLoading = (MaterialProgressBar) findViewById(R.id.progressBarLoading);
        youtubeSearchResultsAdapter = new YoutubeSearchResultsAdapter(this, videos);
        // The RecyclerView is given this wrapper rather than the plain adapter, so list positions
        // include ad rows.
        avocarrotInstreamRecyclerView = new AvocarrotInstreamRecyclerView(this.youtubeSearchResultsAdapter,
                this,
                "YOUR_AVOCARROT_API_KEY",
                "YOUR_AVOCARROT_PLACEMENT_KEY");
        avocarrotInstreamRecyclerView.setSandbox(false);
        avocarrotInstreamRecyclerView.setLogger(true, "ERROR");
        avocarrotInstreamRecyclerView.setFrequency(2, 10);

        recyclerViewResults = (RecyclerView) findViewById(R.id.recyclerViewResults);
        recyclerViewResults.setAdapter(avocarrotInstreamRecyclerView);
        recyclerViewResults.setLayoutManager(new LinearLayoutManager(this));
        loadSuggestedVideos(currentVideo.getYoutubeId());
    }

    private void initAds() {

    }

    /**
     * Hides the list behind the progress bar until the request answers; both the success and the
     * error paths show the list again.
     */
    private void loadSuggestedVideos(final String videoId) {
        progressBarLoading.setVisibility(View.VISIBLE);
        recyclerViewResults.setVisibility(View.GONE);
        // The current nextPageToken is put into the request as the pageToken parameter.
        final String url = String.format("https://www.googleapis.com/youtube/v3/search?part=snippet&key=YOUR_YOUTUBE_API_KEY&type=video&maxResults=50&relatedToVideoId=%s&pageToken=%s", videoId, nextPageToken);
        RequestQueue requestQueue = Utils.getRequestQueue(this);
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBarLoading.setVisibility(View.GONE);
                recyclerViewResults.setVisibility(View.VISIBLE);
                try {
                    // Replaces the list instead of adding to it, so only the latest video's
                    // suggestions are shown.
                    videos.clear();
                    videos.addAll(SearchInYoutubeTask.getVideos(response));
                    youtubeSearchResultsAdapter.notifyDataSetChanged();
                    // Durations come from a second request after the list is shown;
                    // populateDuration refreshes the adapter when they arrive.
                    populateDuration(Utils.getRequestQueue(PlayerActivity.this), youtubeSearchResultsAdapter, videos);
                } catch (Exception e) {
                    Log.e("--BestTube--", "There was an error while parsing video suggestions for " + response, e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the list shows again and the message offers to load the suggestions again.
                progressBarLoading.setVisibility(View.GONE);
                recyclerViewResults.setVisibility(View.VISIBLE);
                Log.e("--BestTube--", "There was an error while getting video suggestions for " + url, error.getCause());
                Snackbar.make(recyclerViewResults, R.string.msg_error_suggested_videos, Snackbar.LENGTH_INDEFINITE).setAction(R.string.button_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries for currentVideo, which the click handler sets before each load,
                        // so it repeats the request that failed.
                        loadSuggestedVideos(currentVideo.getYoutubeId());
                    }
                }).show();
            }
        }));
    }

    /**
     * Shows the download and share panel, then makes the clicked suggestion the current video.
     */
    public void onYoutubeSuggestedResultsItemClick(int position) {
        findViewById(R.id.layoutButtonPanel).setVisibility(View.VISIBLE);
        // map the list position (which includes ad slots) back to the video index
        currentVideo = videos.get(avocarrotInstreamRecyclerView.getPosition(position));
        String videoId = currentVideo.getYoutubeId();
        loadSuggestedVideos(videoId);
    }

    public void onDownloadVideoButtonClick(View v) {
        // Downloads only if storage permission is already granted; otherwise the prompt appears
        // and the user must tap download again after allowing.
        if (check4WriteExternalPermission(this, new File(settings.getString("downloads_folder_video", PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT)))) {
            // Starts the download task for the current video with the DOWNLOAD action, passing the
            // download progress layout as the view to update.
            new VideoDownloadviaURLParserTask(this,
                    null,
                    new View[]{
                            findViewById(R.id.layoutDownloadProgress)
                    },
                    currentVideo,
                    VideoAction.DOWNLOAD).execute();
        }
    }

    /**
     * Shares the video as plain text, with its title as the subject and its YouTube watch URL as
     * the body, through a system chooser.
     */
    public void onShareButtonClick(View v) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, currentVideo.getTitle());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format("http://www.youtube.com/watch?v=%s", currentVideo.getYoutubeId()));
        startActivity(Intent.createChooser(sharingIntent, "Share"));
    }
}
