/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package az.alisofts.videodownloader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "az.alisofts.videodownloader.permission.C2D_MESSAGE";
    }
}
