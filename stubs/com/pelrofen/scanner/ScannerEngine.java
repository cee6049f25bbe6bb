// Stand-in for the TXX scanner engine (com.pelrofen.scanner.ScannerEngine), a licensed outside SDK
// that no registry serves: only the members TxxScannerBridge calls. Its licence check refuses every
// key, so the engine never initialises, and detection and processing refuse to run.
package com.pelrofen.scanner;

import android.content.Context;

public final class ScannerEngine {
    /** Enhancement mode for processImage: magic colour. */
    public static final int ENHANCE_MODE_MAGIC = 1;

    private boolean initialized;
    private String message = "引擎未初始化";

    public ScannerEngine(Context context) {
    }

    /** Licence check: this stand-in holds no valid licence and refuses every key. */
    public boolean init(String licence) {
        initialized = false;
        message = "授权校验未通过：此替代引擎不接受任何授权码";
        return false;
    }

    public String getMessage() {
        return message;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int[] detectBorderYuv(byte[] nv21, int width, int height) {
        throw notInitialized();
    }

    public int[] detectBorder(String path, int trimPixel) {
        throw notInitialized();
    }

    public boolean processImage(String input, String output, int[] cornersPx, int mode, int quality,
                                boolean enhance, Runnable progress) {
        throw notInitialized();
    }

    public void release() {
        initialized = false;
    }

    private IllegalStateException notInitialized() {
        return new IllegalStateException("引擎未初始化：" + message);
    }
}
