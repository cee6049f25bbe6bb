/*
 * Wraps System.loadLibrary with an info log on success. preloadScanDependencies loads five
 * libraries in a fixed order and stops at the first one that throws.
 */
package com.pelrofen.utils;

import android.util.Log;

public final class NativeLibLoader {
    private static final String TAG = "TxxNativeLibLoader";

    private NativeLibLoader() {
    }

    public static void loadLibrary(String libName) {
        System.loadLibrary(libName);
        Log.i(TAG, "loaded " + libName);
    }

    public static void preloadScanDependencies() {
        loadLibrary("mainstone");
        loadLibrary("scannercs");
        loadLibrary("opencv");
        loadLibrary("MNN");
        loadLibrary("ncnn");
    }
}
