// Stand-in for OpenCV's Android loader (its natives are Android-only): loads the desktop natives that
// org.openpnp:opencv ships for this machine (x86_64 or ARMv8) and says whether that worked.
package org.opencv.android;

public class OpenCVLoader {
    private static volatile boolean loaded;

    public static synchronized boolean initLocal() {
        if (loaded) return true;
        try {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
        }
        return loaded;
    }
}
