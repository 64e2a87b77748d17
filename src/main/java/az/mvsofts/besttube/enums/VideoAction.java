/*
 * Lists four actions on a video: play, download and two kinds of sharing.
 */
package az.mvsofts.besttube.enums;

public enum VideoAction {
    PLAY, DOWNLOAD, SHARE_ON_INSTAGRAM, SHARE
}
