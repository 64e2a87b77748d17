/*
 * Fetches a YouTube watch page, pulls direct stream links out of its embedded stream map and hands
 * the one the user picks to the system DownloadManager. The pre step shows a spinner dialog, the
 * background step fills three parallel lists of labels, URLs and extensions, and the post step
 * either offers those as a pick list or falls back to a signed server URL as MP4. Downloading adds
 * a title row and a progress view into the first hide-before-process view, which must be a
 * LinearLayout. When the download finishes, the chosen VideoAction decides whether to toast or to
 * share the saved file to Instagram.
 */
package az.mvsofts.besttube.tasks;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import az.alisofts.videodownloader.R;
import az.mvsofts.besttube.enums.VideoAction;
import az.mvsofts.besttube.models.Video;
import az.mvsofts.besttube.utils.Utils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ayz4sci.androidfactory.DownloadProgressView;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class VideoDownloadviaURLParserTask extends Task {

    /**
     * Spinner shown during parsing; dismissed in onPostExecute if it was created.
     */
    private MaterialDialog progressDialog;
    /**
     * The three lists are parallel: index i of each describes the same stream, so the picker's
     * position selects the matching URL and extension.
     */
    private List<String> videoDownloadNameList = new ArrayList<>();
    private List<String> videoDownloadURLList = new ArrayList<>();
    private List<String> videoDownloadExtList = new ArrayList<>();

    /**
     * Holds the user-chosen download folder; download() overwrites it with the default folder when
     * the chosen one is refused.
     */
    private SharedPreferences settings;
    private Video video;
    private VideoAction action;


    /**
     * The video supplies the YouTube id used for the page URL, the tag on its progress row and the
     * file name; the action picks the label wording and the post-download behaviour.
     */
    public VideoDownloadviaURLParserTask(Context context, View[] showMeBeforeProcess, View[] hideMeBeforeProcess, Video video, VideoAction action) {
        super(context, showMeBeforeProcess, hideMeBeforeProcess);
        this.settings = context.getSharedPreferences("videodownloader-preferences", Context.MODE_PRIVATE);
        this.video = video;
        this.action = action;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new MaterialDialog.Builder(context)
                .title(R.string.dialog_progress_title)
                .content(R.string.dialog_progress_video_url_parser_content)
                .progress(true, 0)
                .widgetColorRes(R.color.progressbar)
                .show();
    }

    /**
     * Any failure while fetching or parsing is only logged, leaving the lists empty so
     * onPostExecute takes the server fallback.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            parseVideoDownloadURLs(String.format("https://www.youtube.com/watch?v=%s", video.getYoutubeId()));
        } catch (Exception e) {
            Log.e("--BestTube--", "Unable to parse youtube download URLs for " + video, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Nothing parsed, so the server URL is tried instead; its sign parameter is the MD5 of the
        // YouTube id placed between two fixed strings, and the result is always saved as mp4.
        if (videoDownloadURLList == null || videoDownloadURLList.size() == 0) {
            String downloadFromServerUrl = String.format("http://s3.downloads.example/videoDownloader.php?youtubeId=%s&sign=%s", video.getYoutubeId(), Utils.md5("<SIGN_SALT_PREFIX>" + video.getYoutubeId() + "<SIGN_SALT_SUFFIX>"));

            Utils.logVerbose("Try download from my server " + downloadFromServerUrl);

            download(downloadFromServerUrl, "mp4");
        } else {
            new MaterialDialog.Builder(context)
                    .title(video.getTitle())
                    .items(videoDownloadNameList)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // which is the tapped row's index, valid for all three lists because
                            // they were filled in step.
                            download(videoDownloadURLList.get(which), videoDownloadExtList.get(which));
                        }
                    })
                    .show();
        }

    }

    /**
     * Builds the list entries for one watch page; each accepted stream adds one label, one
     * extension and one URL, so the lists stay the same length.
     */
    private void parseVideoDownloadURLs(String videoURL) throws Exception {
        int itag;
        String signature, quality, url;
        boolean isFoundVideo;

        // Cleared first so a second run on the same task does not keep stale entries.
        videoDownloadURLList.clear();
        videoDownloadExtList.clear();
        videoDownloadNameList.clear();

        String listItemNameFormat;
        if (action == VideoAction.DOWNLOAD) {
            listItemNameFormat = "Download %s (%s)";
        } else {
            listItemNameFormat = "Share %s (%s)";
        }

        // The stream map is a comma-separated list of entries, each a string of key=value pairs
        // joined by ampersands; these patterns read the itag, signature and url keys from one
        // entry.
        Pattern patternHTML = Pattern.compile("\"url_encoded_fmt_stream_map\": \"(.*?)\"");
        Pattern patternITag = Pattern.compile("itag=([0-9]+)");
        Pattern patternSig = Pattern.compile("(?:sig|signature)=(.*?)&");
        Pattern patternUrl = Pattern.compile("url=(.*?)&");

        // Blocking network call with a 47-second timeout.
        String html = Jsoup.connect(videoURL)
                .userAgent("Mozilla")
                .timeout(47000)
                .get()
                .toString();

        // Dropping every backslash unescapes the quotes around the stream map so the pattern can
        // match; if it does not match, the whole page is split and scanned as is.
        html = html.replace("\\", "");
        Matcher matcher = patternHTML.matcher(html);
        if (matcher.find()) {
            html = matcher.group(1);
        }
        // Escaped "\u0026" lost its backslash above
        html = html.replace("u0026", "&");

        // Example entry after the steps above: itag=18&url=https%3A%2F%2Fhost%2Fv&sig=ABC.
        String[] htmlParts = html.split(",");
        for (String htmlPart : htmlParts) {
            // Reset per entry so values from a previous entry never leak into this one.
            itag = 0;
            signature = null;
            url = null;

            // The signature and url patterns need a trailing ampersand, so one is added for the
            // case where that key is last in the entry.
            htmlPart += "&";

            matcher = patternITag.matcher(htmlPart);
            if (matcher.find()) {
                itag = Integer.parseInt(matcher.group(1));
            }

            matcher = patternSig.matcher(htmlPart);
            if (matcher.find()) {
                signature = matcher.group(1);
            }

            matcher = patternUrl.matcher(htmlPart);
            if (matcher.find()) {
                url = URLDecoder.decode(matcher.group(1), "UTF-8");
            }

            // Entries with no url are skipped, as are entries with neither a sig/signature key nor
            // a signature already inside the URL.
            if (url == null || (signature == null && url.indexOf("signature") < 0)) {
                continue;
            }

            if (url != null && itag != 0) {
                isFoundVideo = false;

                // 3GP
                if (itag == 13 || itag == 17 || itag == 36) {
                    // The quality label comes only from the itag; itags not listed in either block
                    // add nothing, and isFoundVideo stays false.
                    quality = null;
                    if (itag == 13) {
                        quality = "L 144p";
                    }
                    if (itag == 17) {
                        quality = "M 144p";
                    }
                    if (itag == 36) {
                        quality = "H 240p";
                    }

                    // 3GP streams are left out of the Instagram share list; the continue happens
                    // before anything is added, keeping the lists aligned.
                    if (action == VideoAction.SHARE_ON_INSTAGRAM) {
                        continue;
                    }

                    videoDownloadNameList.add(String.format(listItemNameFormat, "3GP", quality));
                    videoDownloadExtList.add("3gp");

                    isFoundVideo = true;
                }

                // MP4
                if (itag == 18 || itag == 22 || itag == 37 || itag == 38) {
                    quality = null;
                    if (itag == 18) {
                        quality = "M 360p";
                    }
                    if (itag == 22) {
                        quality = "H 720p";
                    }
                    if (itag == 37) {
                        quality = "HD 1080p";
                    }
                    if (itag == 38) {
                        quality = "HD 4096x230";
                    }

                    // For the example, itag 18 gives "Download MP4 (M 360p)" with extension mp4.
                    videoDownloadNameList.add(String.format(listItemNameFormat, "MP4", quality));
                    videoDownloadExtList.add("mp4");

                    isFoundVideo = true;
                }

                if (isFoundVideo) {
                    videoDownloadURLList.add(url + (url.indexOf("signature") < 0 ? "&" + "signature=" + signature : ""));
                }
            }
        }
    }

    /**
     * Enqueues one download per video and shows its progress; every exit path after the row is
     * added removes it again.
     */
    private void download(final String url, String ext) {
        final LinearLayout layoutDownloadProgress = (LinearLayout) hideMeBeforeProcess[0];

        // The progress view is tagged with the YouTube id, so while a row for this video exists a
        // second request is ignored.
        if (layoutDownloadProgress.findViewWithTag(video.getYoutubeId()) != null) {
            Log.w("--BestTube--", "Avoid duplicate server requests!");
            return;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final DownloadProgressView downloadProgressView = new DownloadProgressView(context, null);
        downloadProgressView.setLayoutParams(layoutParams);
        downloadProgressView.setOrientation(LinearLayout.HORIZONTAL);
        downloadProgressView.setTag(video.getYoutubeId());

        final TextView textView = new TextView(context);
        textView.setText(video.getTitle());
        textView.setLayoutParams(layoutParams);
        textView.setTextSize(9f);
        textView.setTextColor(Utils.getColor(context, R.color.appTheme_colorAccent));

        layoutDownloadProgress.addView(textView);
        layoutDownloadProgress.addView(downloadProgressView);

        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Destination comes from the saved folder preference, or the default folder when none is
        // saved.
        Uri videoPathUri = getVideoPathUri(ext);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(video.getTitle());
        request.setDescription("Downloading...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(videoPathUri);
        request.allowScanningByMediaScanner();

        // A SecurityException from enqueue is treated as the folder being refused: the default
        // folder is created, saved as the new preference for later downloads, and enqueue is
        // retried once.
        long downloadID;
        try {
            downloadID = downloadManager.enqueue(request);
        } catch (SecurityException e) {
            Log.e("--BestTube--", "Failed to save on given path. Trying to download default folder", e);

            File videoDownloadFolder = new File(PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT);
            if (!videoDownloadFolder.exists()) {
                videoDownloadFolder.mkdirs();
            }

            settings.edit().putString("downloads_folder_video", PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT).apply();
            videoPathUri = getVideoPathUri(ext, PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT);
            request.setDestinationUri(videoPathUri);

            try {
                downloadID = downloadManager.enqueue(request);
            } catch (SecurityException e2) {
                Log.e("--BestTube--", "Failed to save on default folder too", e2);
                // Both attempts failed, so the row is removed and the user is told; no listener is
                // attached.
                layoutDownloadProgress.removeView(textView);
                layoutDownloadProgress.removeView(downloadProgressView);
                Toast.makeText(context, context.getResources().getString(R.string.msg_download_failed), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Copied into a final local because videoPathUri may be reassigned above and the listener
        // needs the path actually used.
        final Uri downloadedVideoUri = videoPathUri;

        DownloadProgressView.DownloadStatusListener downloadStatusListener = new DownloadProgressView.DownloadStatusListener() {
            // Set on cancel so that a downloadFailed call arriving afterwards removes the row
            // without showing a failure toast.
            private boolean cancelledManually;

            @Override
            public void downloadCancelled() {
                Utils.logVerbose("Download cancelled for " + video);

                layoutDownloadProgress.removeView(textView);
                layoutDownloadProgress.removeView(downloadProgressView);
                cancelledManually = true;
            }

            @Override
            public void downloadFailed(int errorCode) {
                Utils.logVerbose("Download failed for " + video + " | " + errorCode);

                layoutDownloadProgress.removeView(textView);
                layoutDownloadProgress.removeView(downloadProgressView);

                if (!cancelledManually) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_download_failed), Toast.LENGTH_LONG).show();
                    Log.w("--BestTube--", "Download failed for url=" + url);
                }
            }

            @Override
            public void downloadSuccessful() {
                layoutDownloadProgress.removeView(textView);
                layoutDownloadProgress.removeView(downloadProgressView);

                switch (action) {
                    case DOWNLOAD:
                        Toast.makeText(context, video.getTitle() + " Downloaded Successfully!", Toast.LENGTH_LONG).show();
                        break;
                    case SHARE_ON_INSTAGRAM:

                        try {
                            Intent instagramShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            instagramShareIntent.setType("video/*");
                            // Needed because the context passed in is not guaranteed to be an
                            // Activity.
                            instagramShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            instagramShareIntent.putExtra(Intent.EXTRA_STREAM, downloadedVideoUri);

                            instagramShareIntent.putExtra(Intent.EXTRA_TEXT, "\n@sample.account #BestTube");

                            // Restricting the intent to the Instagram package makes startActivity
                            // throw ActivityNotFoundException when that app is absent, which is
                            // caught below.
                            instagramShareIntent.setPackage("com.instagram.android");
                            context.startActivity(instagramShareIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "You have not installed INSTAGRAM application yet.\nPlease download it then share will be available.", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Log.e("--BestTube--", "Failed to share on INSTAGRAM " + video, e);
                            Toast.makeText(context, "Could not share the video on INSTAGRAM.", Toast.LENGTH_LONG).show();
                        }

                        break;
                    default:
                        Log.w("--BestTube--", "There isn't any action for downloaded video " + video + " > " + action);
                        break;
                }
            }
        };

        // show starts tracking the enqueued id and calls the listener; an exception here is only
        // logged and the row stays.
        try {
            downloadProgressView.show(downloadID, downloadStatusListener);
        } catch (Exception e) {
            Log.e("--BestTube--", "downloadProgressView show exception occured", e);
        }
    }

    private Uri getVideoPathUri(String ext) {
        return getVideoPathUri(ext, settings.getString("downloads_folder_video", PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT));
    }

    /**
     * Joins the folder with a cleaned file name of title plus extension, for example "My Clip" and
     * "mp4" give "My Clip.mp4" before Utils.cleanForFileName runs; the same title always maps to
     * the same path.
     */
    private Uri getVideoPathUri(String ext, String folderPath) {
        return Uri.withAppendedPath(Uri.fromFile(new File(folderPath + File.separator)), Utils.cleanForFileName(video.getTitle() + "." + ext));
    }
}
