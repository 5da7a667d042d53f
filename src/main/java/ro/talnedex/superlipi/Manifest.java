/*
 * Holds the app's custom cloud-to-device message permission name as a constant.
 */
package ro.talnedex.superlipi;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="ro.talnedex.superlipi.permission.C2D_MESSAGE";
    }
}
