package com.symerio.scanner.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Local crash-report storage, also used by [ExitInfoCollector].
 *
 * Files live in `internal-storage/txx_crash_reports/` as JSON documents. A
 * "pending" file has a `.json` suffix; after successful upload it is renamed to
 * `uploaded_...json` and eventually deleted.
 *
 * Retention: 14 days or 50 files, whichever is reached first.
 */
object CrashStorage {

    private const val TAG = "CrashStorage"
    private const val DIR = "txx_crash_reports"
    private const val MAX_FILES = 50
    private const val RETENTION_DAYS = 14

    /**
     * Every read and write goes through here, so the directory is created on first use. A failed
     * mkdirs is not reported; it shows up later as a write failure or an empty listing.
     */
    fun crashDir(context: Context): File {
        val dir = File(context.filesDir, DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    // -- Write (crash) ----------------------------------------------------

    /**
     * Write a crash report as a JSON file.
     *
     * @return the created [File], or `null` if writing fails.
     */
    fun writeCrash(
        context: Context,
        threadName: String,
        throwable: Throwable,
        deviceModel: String? = null,
        androidVersion: String? = null,
        appVersion: String? = null,
    ): File? {
        return try {
            val dir = crashDir(context)
            // Millisecond precision keeps names of back-to-back reports apart, and the fixed-width
            // pattern makes names sort in time order as plain text.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            val file = File(dir, "crash_$timestamp.json")

            val stackTrace = StringWriter().also { sw ->
                PrintWriter(sw).use { throwable.printStackTrace(it) }
            }.toString()

            // Local time with no zone offset. It comes from a second Date, so it can trail the
            // file-name time by however long the stack trace took to build.
            val tsIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .format(Date())
            // The snapshot is appended unescaped as a JSON value, so it must already be valid
            // JSON. If it fails or returns null, the field is simply omitted.
            val breadcrumb = runCatching { ScanBreadcrumb.snapshotJson(context) }.getOrNull()
            val json = buildString {
                append("{\n")
                append("  \"type\": \"crash\",\n")
                append("  \"timestamp\": \"$tsIso\",\n")
                append("  \"thread\": \"${escape(threadName)}\",\n")
                append("  \"exceptionClass\": \"${escape(throwable.javaClass.name)}\",\n")
                append("  \"message\": \"${escape(throwable.message ?: "")}\",\n")
                append("  \"deviceModel\": \"${escape(deviceModel ?: "unknown")}\",\n")
                append("  \"androidVersion\": \"${escape(androidVersion ?: "unknown")}\",\n")
                append("  \"appVersion\": \"${escape(appVersion ?: "unknown")}\",\n")
                append("  \"appName\": \"${escape(context.packageName)}\",\n")
                if (breadcrumb != null) {
                    append("  \"breadcrumb\": ").append(breadcrumb).append(",\n")
                }
                // stackTrace stays the last field because it alone has no trailing comma; new
                // fields go above it.
                append("  \"stackTrace\": \"${escape(stackTrace)}\"\n")
                append("}\n")
            }
            file.writeText(json)
            // Cleanup runs after the write, so the new file counts toward MAX_FILES. As the newest
            // file, it is never among the oldest trimmed.
            cleanup(context)
            file
        } catch (t: Throwable) {
            // Even the log call is guarded, so no Throwable escapes to the caller.
            runCatching { Log.e(TAG, "Failed to persist crash report", t) }
            null
        }
    }

    // -- Write (raw JSON, used by ExitInfoCollector) ---------------------

    /**
     * Persist a pre-built JSON report. Shares the same directory and retention
     * logic as crash reports.
     */
    fun writeRawReport(context: Context, prefix: String, json: String): File? {
        return try {
            val dir = crashDir(context)
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            val file = File(dir, "${prefix}_$timestamp.json")
            file.writeText(json)
            cleanup(context)
            file
        } catch (t: Throwable) {
            runCatching { Log.e(TAG, "Failed to persist report", t) }
            null
        }
    }

    // -- Read / Manage ----------------------------------------------------

    /**
     * List all pending (not-yet-uploaded) crash report files.
     * Pending = `.json` files in the crash dir that don't start with `uploaded_`.
     */
    fun getPendingFiles(context: Context): List<File> {
        // listFiles returns null when the directory is missing or unreadable. Files written by
        // writeRawReport, such as `exitinfo_...json`, are pending too.
        return crashDir(context).listFiles { f ->
            f.isFile && f.name.endsWith(".json") && !f.name.startsWith("uploaded_")
        }?.toList() ?: emptyList()
    }

    /** Rename [file] to `uploaded_...` so it is skipped on next run. */
    fun markAsUploaded(file: File) {
        runCatching {
            val uploaded = File(file.parent, "uploaded_${file.name}")
            // The Boolean result is discarded. A file that fails to rename stays pending and is
            // returned again by getPendingFiles.
            file.renameTo(uploaded)
        }
    }

    /** Delete all files that have been marked as uploaded. */
    fun deleteUploadedFiles(context: Context) {
        crashDir(context).listFiles { f ->
            f.isFile && f.name.startsWith("uploaded_")
        }?.forEach { it.delete() }
    }

    /** Returns the number of pending (non-uploaded) crash reports. */
    fun count(context: Context): Int = getPendingFiles(context).size

    /** Delete every file in the crash directory. */
    fun clearAll(context: Context) {
        crashDir(context).listFiles()?.forEach { it.delete() }
    }

    // -- Cleanup ----------------------------------------------------------

    private fun cleanup(context: Context) {
        val dir = crashDir(context)
        // 14 * 24 * 60 * 60 = 1,209,600 fits in Int; the final 1000L makes the product the Long
        // 1,209,600,000 ms.
        val cutoff = System.currentTimeMillis() - RETENTION_DAYS * 24 * 60 * 60 * 1000L

        // Delete files older than retention period
        dir.listFiles()?.toMutableList()?.let { files ->
            val tooOld = files.filter { it.lastModified() < cutoff }
            tooOld.forEach { it.delete() }
            // Deleted files are dropped from the list so the count check below only sees
            // survivors.
            files.removeAll(tooOld)

            // Trim to max count (delete oldest first)
            if (files.size > MAX_FILES) {
                // Uploaded and pending files are counted alike. For example, 53 survivors means
                // the 3 oldest are deleted, even if still pending.
                files.sortedBy { it.lastModified() }
                    .take(files.size - MAX_FILES)
                    .forEach { it.delete() }
            }
        }
    }

    // -- JSON escaping ----------------------------------------------------

    private fun escape(raw: String): String = JsonEscape.escape(raw)
}
