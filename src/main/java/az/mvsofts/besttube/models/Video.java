package az.mvsofts.besttube.models;

import java.io.Serializable;

/**
 * One YouTube video, or one downloaded file, as a list row shows it; passed to PlayerActivity as
 * an intent extra, so it is Serializable.
 */
public class Video implements Serializable {
    /**
     * This is null for a downloaded file, which has only a title.
     */
    private String youtubeId;
    private String title;
    /**
     * Not part of the constructor; it stays null until setDuration is called.
     */
    private String duration;

    public Video(String youtubeId, String title) {
        this.youtubeId = youtubeId;
        this.title = title;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
