/*
 * Downloads one page of a YouTube search JSON response with Jsoup and parses its items into Video
 * objects, along with the next-page token. Both are delivered to MainActivity on the main thread.
 * The two fields written in doInBackground are read in onPostExecute, which AsyncTask runs after
 * it.
 */
package az.mvsofts.besttube.tasks;

import android.content.Context;
import android.util.Log;
import android.view.View;

import az.mvsofts.besttube.MainActivity;
import az.mvsofts.besttube.models.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Fetches one page of YouTube search results and hands it to MainActivity.
 */
public class SearchInYoutubeTask extends Task {
    private String url;
    private String nextPageToken;
    private List<Video> videos = new ArrayList<>();

    public SearchInYoutubeTask(Context context, View[] showMeBeforeProcess, View[] hideMeBeforeProcess, String url) {
        super(context, showMeBeforeProcess, hideMeBeforeProcess);
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // ignoreContentType lets Jsoup return a JSON body, which it otherwise rejects as not
            // HTML.
            JSONObject response = new JSONObject(Jsoup.connect(url).ignoreContentType(true).execute().body());
            // The last page has no nextPageToken
            nextPageToken = response.optString("nextPageToken", null);
            videos = getVideos(response);
        } catch (Exception e) {
            Log.e("--BestTube--", "There was an error while searching videos for " + url, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        ((MainActivity) context).showYoutubeSearchResults(nextPageToken, videos);
    }

    /**
     * Reads the videos of a search response's items.
     */
    public static List<Video> getVideos(JSONObject response) throws JSONException {
        List<Video> videos = new ArrayList<>();
        JSONArray items = response.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // getJSONObject and getString throw when id.videoId or snippet.title is absent, so one
            // malformed item fails the whole page.
            videos.add(new Video(item.getJSONObject("id").getString("videoId"), item.getJSONObject("snippet").getString("title")));
        }
        return videos;
    }
}
