package az.mvsofts.besttube.utils;

import android.os.Environment;

import java.io.File;

/**
 * Task implements this so its subclasses can read the default folder without qualifying it.
 */
public interface ConstantHolder {
    // Downloaded videos go to a folder of their own under the public Downloads directory.
    String PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VideoDownloader").getAbsolutePath();
}
