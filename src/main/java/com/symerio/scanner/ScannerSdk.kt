/*
 * Loads OpenCV once per process behind a double-checked lock. On every call, including those after
 * loading succeeds, it first runs a chain of diagnostic setup calls whose exceptions are
 * swallowed. It returns true once the library is loaded.
 */
package com.symerio.scanner

import android.content.Context
import android.util.Log
import com.symerio.scanner.util.CrashReporter
import com.symerio.scanner.util.ExitInfoCollector
import com.symerio.scanner.util.ScanBreadcrumb
import org.opencv.android.OpenCVLoader

object ScannerSdk {

    private const val TAG = "ScannerSdk"

    @Volatile
    private var initialized = false

    fun ensureInitialized(context: Context): Boolean {
        // Diagnostics setup is best-effort; failures must not block OpenCV init.
        runCatching {
            CrashReporter.install(context)
            ScanBreadcrumb.attach(context)
            ScanBreadcrumb.freezeForExitReport(context)
            ExitInfoCollector.collectAndPersist(context)
            CrashReporter.uploadPendingInBackground()
        }
        if (initialized) return true
        synchronized(this) {
            if (initialized) return true
            // A failed load leaves the flag false, so the next call tries initLocal again.
            return OpenCVLoader.initLocal().also { ok ->
                if (ok) {
                    initialized = true
                    Log.i(TAG, "OpenCV loaded successfully")
                } else {
                    Log.e(TAG, "OpenCV initialization failed")
                }
            }
        }
    }
}
