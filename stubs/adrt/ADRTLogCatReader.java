/*
 * onContext ignores both arguments; the class cannot be instantiated.
 */
package adrt;

import android.content.Context;

/**
 * Stand-in for the log bridge of the IDE the app was written in, a host program that can't be
 * had here. The real one forwards the app's logcat to that IDE; this one does nothing, so the
 * activity and the service start as they would without the IDE attached.
 */
public final class ADRTLogCatReader {
    private ADRTLogCatReader() {}

    public static void onContext(Context context, String idePackage) {}
}
