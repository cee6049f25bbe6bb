/*
 * Reads the most recent process exit records from the system on API 30 and later, turns each
 * abnormal one into a JSON report and hands it to CrashStorage.writeRawReport under the "exitinfo"
 * prefix. collectAndPersist checks the API level and absorbs failures, collectInternal walks the
 * records from oldest to newest against a timestamp watermark kept in shared preferences, and
 * persistInternal builds the report. The report uses the same keys as crash reports from
 * CrashStorage.writeCrash, plus numeric exit fields. The watermark is committed after each handled
 * record, so later calls skip it, while a failed write stops the walk so that record is tried
 * again.
 */
package com.symerio.scanner.util

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Collects ANR / native-crash metadata from `ApplicationExitInfo` (API 30+)
 * and persists it as local JSON files via [CrashStorage].
 *
 * Deduplication uses `max(ApplicationExitInfo.timestamp)` persisted in a
 * preference file. Anything older than the last-reported timestamp is skipped.
 *
 * [ApplicationExitInfo.traceInputStream] may be null and is truncated to
 * [MAX_TRACE_BYTES].
 */
object ExitInfoCollector {

    private const val TAG = "ExitInfoCollector"
    private const val PREFS = "txx_scanner_exit_info"
    private const val KEY_LAST_REPORTED_AT = "last_reported_timestamp"
    private const val MAX_TRACE_BYTES = 16 * 1024 // 16 KB
    /**
     * Passed as the maximum count to getHistoricalProcessExitReasons, so only the five newest
     * records are seen on each call; with more than five exits between calls, the older ones are
     * never read.
     */
    private const val MAX_RECORDS = 5

    /**
     * Scan historical exit info and persist any unreported abnormal exits.
     * Safe to call repeatedly.
     */
    fun collectAndPersist(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Any exception from the collection is logged by message only and never reaches the
        // caller.
        runCatching { collectInternal(context.applicationContext) }
            .onFailure { Log.w(TAG, "collect exit info failed: ${it.message}") }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun collectInternal(context: Context) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return

        // A pid of 0 asks for records of every process in the package; the system returns them
        // newest first, which is why the loop below reverses the list.
        val list = am.getHistoricalProcessExitReasons(context.packageName, 0, MAX_RECORDS)
        if (list.isEmpty()) return

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default of 0 makes every returned record count as new on the first run.
        var lastReported = prefs.getLong(KEY_LAST_REPORTED_AT, 0L)

        // Iterate from oldest to newest so we always advance the watermark.
        list.reversed().forEach { info ->
            if (info.timestamp <= lastReported) return@forEach
            if (!isAbnormal(info.reason)) {
                // Normal exit: just advance the watermark so we don't retry.
                lastReported = info.timestamp
                // commit() writes synchronously, so progress made so far is kept even if the
                // process dies during the walk.
                prefs.edit().putLong(KEY_LAST_REPORTED_AT, lastReported).commit()
                return@forEach
            }
            // This return leaves collectInternal, not just the lambda. Example: with records at
            // 100, 200 and 300 and a watermark of 100, a failed write for 200 keeps the watermark
            // at 100, and 300 is not attempted until the next call.
            if (!persist(context, info)) {
                return
            }
            lastReported = info.timestamp
            prefs.edit().putLong(KEY_LAST_REPORTED_AT, lastReported).commit()
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun persist(context: Context, info: ApplicationExitInfo): Boolean = runCatching {
        persistInternal(context, info)
    }.getOrElse { error ->
        Log.w(TAG, "exit info persist threw: ${error.message}")
        false
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun persistInternal(context: Context, info: ApplicationExitInfo): Boolean {
        val reasonName = reasonName(info.reason)
        val appVersion = runCatching {
            // versionName can be null, so the elvis below also covers that case with "unknown".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "unknown"

        val tsIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .format(Date(info.timestamp))

        val stackTrace = readTrace(info)
        val breadcrumb = runCatching { ScanBreadcrumb.snapshotForExitReport(context) }.getOrNull()

        val json = buildString {
            append("{\n")
            append("  \"type\": \"exit_info\",\n")
            append("  \"timestamp\": \"$tsIso\",\n")
            // Exit records have no thread, so the key is kept with an empty value to match the
            // crash report layout.
            append("  \"thread\": \"\",\n")
            append("  \"exceptionClass\": \"${JsonEscape.escape(reasonName)}\",\n")
            append("  \"message\": \"${JsonEscape.escape(info.description ?: "")}\",\n")
            append("  \"deviceModel\": \"${JsonEscape.escape("${Build.MANUFACTURER} ${Build.MODEL}")}\",\n")
            append("  \"androidVersion\": \"${JsonEscape.escape(Build.VERSION.RELEASE ?: "")}\",\n")
            append("  \"appVersion\": \"${JsonEscape.escape(appVersion)}\",\n")
            append("  \"appName\": \"${JsonEscape.escape(context.packageName)}\",\n")
            // These fields are written as bare JSON numbers; the log line below treats pss and rss
            // as kilobytes.
            append("  \"exitReason\": ${info.reason},\n")
            append("  \"exitReasonName\": \"${JsonEscape.escape(reasonName)}\",\n")
            append("  \"exitStatus\": ${info.status},\n")
            append("  \"exitTimestamp\": ${info.timestamp},\n")
            append("  \"importance\": ${info.importance},\n")
            append("  \"pss\": ${info.pss},\n")
            append("  \"rss\": ${info.rss},\n")
            if (breadcrumb != null) {
                // The snapshot is inserted unescaped and must already be valid JSON; the key is
                // left out if the snapshot threw or was null.
                append("  \"breadcrumb\": ").append(breadcrumb).append(",\n")
            }
            append("  \"stackTrace\": \"${JsonEscape.escape(stackTrace)}\"\n")
            append("}\n")
        }

        val saved = CrashStorage.writeRawReport(context, "exitinfo", json)
        if (saved == null) {
            Log.w(TAG, "exit info persist failed: $reasonName")
            return false
        }
        Log.i(TAG, "exit info persisted: $reasonName pss=${info.pss}KB rss=${info.rss}KB")
        return true
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun readTrace(info: ApplicationExitInfo): String {
        // Only ANR and native crash records are read for a trace; other reasons get an empty
        // stackTrace.
        if (info.reason != ApplicationExitInfo.REASON_ANR &&
            info.reason != ApplicationExitInfo.REASON_CRASH_NATIVE) return ""
        return runCatching {
            info.traceInputStream?.use { stream ->
                val buf = ByteArray(MAX_TRACE_BYTES)
                var offset = 0
                // read may return fewer bytes than requested, so the loop keeps filling until end
                // of stream or until 16384 bytes are held. A 20000-byte trace is cut to its first
                // 16384 bytes.
                while (offset < MAX_TRACE_BYTES) {
                    val n = stream.read(buf, offset, MAX_TRACE_BYTES - offset)
                    if (n <= 0) break
                    offset += n
                }
                String(buf, 0, offset, Charsets.UTF_8)
            } ?: ""
        }.getOrDefault("")
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "REASON_EXIT_SELF"
        ApplicationExitInfo.REASON_SIGNALED -> "REASON_SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "REASON_LOW_MEMORY"
        ApplicationExitInfo.REASON_CRASH -> "REASON_CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "REASON_CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "REASON_ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "REASON_INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "REASON_PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "REASON_EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "REASON_USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "REASON_USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "REASON_DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "REASON_OTHER"
        else -> "REASON_UNKNOWN_$reason"
    }

    /** Abnormal exits that warrant an offline report. */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun isAbnormal(reason: Int): Boolean = when (reason) {
        // Every other reason, including self exit, user requests, dependency death, other and
        // unknown codes, returns false and only moves the watermark.
        ApplicationExitInfo.REASON_CRASH -> true
        ApplicationExitInfo.REASON_CRASH_NATIVE -> true
        ApplicationExitInfo.REASON_ANR -> true
        ApplicationExitInfo.REASON_LOW_MEMORY -> true
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> true
        ApplicationExitInfo.REASON_SIGNALED -> true
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> true
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> true
        else -> false
    }
}
