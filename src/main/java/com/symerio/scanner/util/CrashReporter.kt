package com.symerio.scanner.util

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/**
 * Captures uncaught exceptions on every thread, persists them through [CrashStorage],
 * and uploads pending reports in the background with bounded retries.
 *
 * Design highlights:
 *  - Installs by replacing the default `Thread.UncaughtExceptionHandler`; on a crash it calls
 *    `CrashStorage.writeCrash` to persist the report, then forwards to the previous handler, or
 *    kills the process if there is none.
 *  - Uploads go through [LogUploader] on a daemon thread with exponential backoff and at most
 *    [MAX_UPLOAD_ATTEMPTS] attempts.
 */
object CrashReporter {

    private const val TAG = "CrashReporter"

    /** Maximum number of upload attempts (including the first attempt). */
    private const val MAX_UPLOAD_ATTEMPTS = 3

    /** First retry delay in milliseconds. Later retries are multiplied by [BACKOFF_FACTOR] (5s -> 20s). */
    private const val FIRST_RETRY_DELAY_MS = 5_000L

    private const val BACKOFF_FACTOR = 4L

    /** Minimum interval between background upload attempts (ms). */
    private const val MIN_ATTEMPT_INTERVAL_MS = 30_000L

    @Volatile
    private var installed = false

    @Volatile
    private var appContext: Context? = null

    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    @Volatile
    private var lastAttemptAt = 0L

    @Volatile
    private var uploading = false

    /**
     * Installs the crash handler. Idempotent: subsequent calls are silently ignored.
     */
    fun install(context: Context) {
        // Unlocked fast path; the second check under the lock stops two racing callers from both
        // installing.
        if (installed) return
        synchronized(this) {
            if (installed) return
            // The application context keeps this singleton from holding an Activity.
            appContext = context.applicationContext
            // Captured before replacing it, so crashes still reach the earlier handler.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                // Persist synchronously first; failures here are ignored.
                runCatching { persist(thread, throwable) }
                // Then forward to the previous handler, or terminate the process ourselves.
                previousHandler?.uncaughtException(thread, throwable)
                    ?: run {
                        Process.killProcess(Process.myPid())
                        exitProcess(10)
                    }
            }
            // Set last, so the unlocked check sees true only after the handler is in place.
            installed = true
            Log.i(TAG, "Crash reporter installed")
        }
    }

    private fun persist(thread: Thread, throwable: Throwable) {
        // Before install there is no context, and the crash is not written.
        val ctx = appContext ?: return
        // A failed version lookup leaves appVersion null instead of losing the report.
        val versionName = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull()
        CrashStorage.writeCrash(
            context = ctx,
            threadName = thread.name,
            throwable = throwable,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            androidVersion = Build.VERSION.RELEASE,
            appVersion = versionName
        )
    }

    /** Number of pending crash files, or 0 if it cannot be determined. */
    fun pendingCount(): Int {
        val ctx = appContext ?: return 0
        return runCatching { CrashStorage.count(ctx) }.getOrDefault(0)
    }

    /**
     * Uploads pending crashes on a daemon thread, retrying up to [MAX_UPLOAD_ATTEMPTS] times.
     * Skipped when nothing is pending, an upload is already running, or the last attempt
     * started less than [MIN_ATTEMPT_INTERVAL_MS] ago.
     */
    fun uploadPendingInBackground() {
        val ctx = appContext ?: return
        // A failing count is treated as zero, so no upload starts.
        if (runCatching { CrashStorage.count(ctx) }.getOrDefault(0) == 0) return
        synchronized(this) {
            if (uploading) return
            val now = System.currentTimeMillis()
            // The interval runs from the start of the last attempt, even if that attempt failed.
            if (now - lastAttemptAt < MIN_ATTEMPT_INTERVAL_MS) return
            lastAttemptAt = now
            uploading = true
        }
        Thread {
            try {
                var delayMs = FIRST_RETRY_DELAY_MS
                for (attempt in 1..MAX_UPLOAD_ATTEMPTS) {
                    // Returning here still runs the finally block, which clears uploading.
                    if (uploadOnce(ctx)) return@Thread
                    // No wait after the last attempt; the waits are 5s, then 20s.
                    if (attempt == MAX_UPLOAD_ATTEMPTS) break
                    runCatching { Thread.sleep(delayMs) }
                    delayMs *= BACKOFF_FACTOR
                }
                Log.w(TAG, "Crash upload gave up after $MAX_UPLOAD_ATTEMPTS attempts")
            } finally {
                // Cleared in finally so that an exception cannot block all later uploads.
                synchronized(this) { uploading = false }
            }
        }.apply {
            // As a daemon, this thread does not keep the process alive.
            isDaemon = true
            name = "txx-crash-upload"
            start()
        }
    }

    private fun uploadOnce(ctx: Context): Boolean {
        val result = runCatching {
            runBlocking { LogUploader.uploadPendingCrashes(ctx) }
        }
        var succeeded = false
        // Only NoPending or zero failures count as success; a thrown exception or any failCount
        // triggers a retry.
        result.fold(
            onSuccess = { status ->
                when (status) {
                    is LogUploader.UploadResult.NoPending -> succeeded = true
                    is LogUploader.UploadResult.Completed ->
                        succeeded = status.failCount == 0
                }
            },
            onFailure = { ex ->
                Log.w(TAG, "Crash upload failed: ${ex.message}")
            }
        )
        return succeeded
    }
}
