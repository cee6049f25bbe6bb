/*
 * Keeps a small per-process record of the scanner's progress in a private SharedPreferences file
 * (the current stage with its time, capture index, image sizes, sample size, device and memory
 * readings) and renders it as a hand-built JSON object. Every write is a synchronous commit, and
 * each key holds only its latest value. beginSession wipes the file and then writes the
 * scanner_open stage. Because that wipe would erase the previous run's record, freezeForExitReport
 * must run before beginSession, and snapshotForExitReport prefers the frozen copy. Write failures
 * are caught and logged or dropped, so callers never see exceptions.
 */
package com.symerio.scanner.util

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Debug
import android.util.Log

/**
 * 扫描流程面包屑：记录扫描的业务阶段（shutter / decoded / cropping…）及当时的内存状况，
 * 可导出为 JSON 快照随退出报告上传。
 */
object ScanBreadcrumb {

    private const val PREFS = "txx_scanner_breadcrumb"
    private const val TAG = "ScanBreadcrumb"

    /**
     * These are the values stored under KEY_STAGE. Within this object only STAGE_SCANNER_OPEN is
     * written directly; callers pass the others to markStage or markStageWithMemory.
     */
    const val STAGE_IDLE = "idle"
    const val STAGE_SCANNER_OPEN = "scanner_open"
    const val STAGE_SHUTTER = "shutter"
    const val STAGE_DECODED = "decoded"
    const val STAGE_CROPPING = "cropping"
    const val STAGE_ENHANCING = "enhancing"
    const val STAGE_SAVED = "saved"

    /**
     * Preference keys. snapshotJson maps each one to a camelCase JSON field.
     */
    private const val KEY_STAGE = "stage"
    private const val KEY_STAGE_AT = "stage_at"
    private const val KEY_STILL_SIZE = "still_size"
    private const val KEY_ANALYSIS_SIZE = "analysis_size"
    private const val KEY_SAMPLE_SIZE = "sample_size"
    private const val KEY_HEAP_MAX_MB = "heap_max_mb"
    private const val KEY_HEAP_USED_MB = "heap_used_mb"
    private const val KEY_NATIVE_HEAP_MB = "native_heap_mb"
    private const val KEY_AVAIL_MEM_MB = "avail_mem_mb"
    private const val KEY_LOW_MEMORY = "low_memory"
    private const val KEY_CAPTURE_INDEX = "capture_index"
    private const val KEY_DEVICE = "device"

    /**
     * Set by attach and refreshed by every prefs call. recordSampleSize is its only reader and
     * does nothing while it is still null.
     */
    @Volatile
    private var appContext: Context? = null

    /** 冻结的上一轮面包屑快照（beginSession 会清空 prefs，clear 时一并重置） */
    @Volatile
    private var frozenExitSnapshot: String? = null

    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    /** 冻结当前 prefs 中的快照，仅首次调用生效；应在 beginSession 之前调用 */
    fun freezeForExitReport(context: Context) {
        // If snapshotJson returns null (an empty file), the field stays null, so a later call
        // snapshots again.
        if (frozenExitSnapshot != null) return
        frozenExitSnapshot = snapshotJson(context)
    }

    /** 上传退出报告时优先使用冻结快照，避免被本次启动清空 */
    fun snapshotForExitReport(context: Context): String? =
        frozenExitSnapshot ?: snapshotJson(context)

    /** 清空上一轮，写入 scanner_open（含进入页内存） */
    fun beginSession(context: Context) {
        // The clear is committed before the stage is written, so keys such as stillSize or
        // analysisSize from the previous session cannot mix into this one.
        runCatching {
            prefs(context).edit().clear().commit()
            markStageWithMemory(context, STAGE_SCANNER_OPEN)
        }.onFailure { Log.w(TAG, "beginSession failed: ${it.message}") }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext
            .also { appContext = it }
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Updates only the stage and its time. Memory fields keep whatever the last memory-recording
     * call wrote.
     */
    fun markStage(context: Context, stage: String) {
        runCatching {
            prefs(context).edit()
                .putString(KEY_STAGE, stage)
                .putLong(KEY_STAGE_AT, System.currentTimeMillis())
                .commit()
        }.onFailure { Log.w(TAG, "markStage failed: ${it.message}") }
    }

    fun markStageWithMemory(context: Context, stage: String) {
        runCatching {
            // Stage, time and memory go through one editor, so they land together in a single
            // commit.
            val editor = prefs(context).edit()
                .putString(KEY_STAGE, stage)
                .putLong(KEY_STAGE_AT, System.currentTimeMillis())
            writeMemoryInto(context, editor)
            editor.commit()
        }.onFailure { Log.w(TAG, "markStageWithMemory failed: ${it.message}") }
    }

    fun recordCaptureContext(
        context: Context,
        captureIndex: Int,
        analysisWidth: Int = 0,
        analysisHeight: Int = 0
    ) {
        runCatching {
            val editor = prefs(context).edit()
                .putInt(KEY_CAPTURE_INDEX, captureIndex)
                .putString(KEY_DEVICE, "${Build.MANUFACTURER} ${Build.MODEL}")
            // Both dimensions must be positive. With the default 0, any earlier analysisSize stays
            // as it was; 640 and 480 are stored as "640x480".
            if (analysisWidth > 0 && analysisHeight > 0) {
                editor.putString(KEY_ANALYSIS_SIZE, "${analysisWidth}x$analysisHeight")
            }
            writeMemoryInto(context, editor)
            editor.commit()
        }.onFailure { Log.w(TAG, "recordCaptureContext failed: ${it.message}") }
    }

    fun recordStillSize(context: Context, width: Int, height: Int) {
        runCatching {
            val editor = prefs(context).edit()
                .putString(KEY_STILL_SIZE, "${width}x$height")
                .putString(KEY_DEVICE, "${Build.MANUFACTURER} ${Build.MODEL}")
            writeMemoryInto(context, editor)
            editor.commit()
        }.onFailure { Log.w(TAG, "recordStillSize failed: ${it.message}") }
    }

    /**
     * Takes no context, so it relies on appContext. Failures here are swallowed without logging.
     */
    fun recordSampleSize(sampleSize: Int) {
        val ctx = appContext ?: return
        runCatching {
            prefs(ctx).edit().putInt(KEY_SAMPLE_SIZE, sampleSize).commit()
        }
    }

    private fun writeMemoryInto(context: Context, editor: SharedPreferences.Editor) {
        val runtime = Runtime.getRuntime()
        // Integer division truncates to whole MiB; for example, 268435456 bytes becomes 256.
        editor.putLong(KEY_HEAP_MAX_MB, runtime.maxMemory() / 1024 / 1024)
        editor.putLong(KEY_HEAP_USED_MB, (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024)
        editor.putLong(KEY_NATIVE_HEAP_MB, Debug.getNativeHeapAllocatedSize() / 1024 / 1024)
        // The system memory query sits in its own runCatching, so a failure there still leaves the
        // heap values in the editor for the caller's commit.
        runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                val info = ActivityManager.MemoryInfo()
                am.getMemoryInfo(info)
                editor.putLong(KEY_AVAIL_MEM_MB, info.availMem / 1024 / 1024)
                editor.putBoolean(KEY_LOW_MEMORY, info.lowMemory)
            }
        }
    }

    fun availableHeapMb(): Long {
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        // Free headroom is max minus used, clamped at 0. For example, max 512 MiB, total 300 and
        // free 44 give used 256 and a result of 256. This value is not persisted.
        return ((runtime.maxMemory() - used) / 1024 / 1024).coerceAtLeast(0)
    }

    fun snapshotJson(context: Context): String? = runCatching {
        val p = prefs(context)
        // Returns null from snapshotJson when neither a stage nor a still size exists, for example
        // after clear.
        if (!p.contains(KEY_STAGE) && !p.contains(KEY_STILL_SIZE)) return null
        buildString {
            append("{\"stage\":\"")
            append(JsonEscape.escape(p.getString(KEY_STAGE, "") ?: ""))
            append("\",\"stageAt\":")
            append(p.getLong(KEY_STAGE_AT, 0))
            append(",\"captureIndex\":")
            // Missing values fall back to defaults: captureIndex -1, sampleSize 1, 0 for the
            // memory numbers and false for lowMemory. The optional string fields are omitted
            // entirely when absent.
            append(p.getInt(KEY_CAPTURE_INDEX, -1))
            p.getString(KEY_STILL_SIZE, null)?.let {
                append(",\"stillSize\":\"")
                append(JsonEscape.escape(it))
                append("\"")
            }
            p.getString(KEY_ANALYSIS_SIZE, null)?.let {
                append(",\"analysisSize\":\"")
                append(JsonEscape.escape(it))
                append("\"")
            }
            append(",\"sampleSize\":")
            append(p.getInt(KEY_SAMPLE_SIZE, 1))
            append(",\"heapMaxMb\":")
            append(p.getLong(KEY_HEAP_MAX_MB, 0))
            append(",\"heapUsedMb\":")
            append(p.getLong(KEY_HEAP_USED_MB, 0))
            append(",\"nativeHeapMb\":")
            append(p.getLong(KEY_NATIVE_HEAP_MB, 0))
            append(",\"availMemMb\":")
            append(p.getLong(KEY_AVAIL_MEM_MB, 0))
            append(",\"lowMemory\":")
            append(p.getBoolean(KEY_LOW_MEMORY, false))
            p.getString(KEY_DEVICE, null)?.let {
                append(",\"device\":\"")
                append(JsonEscape.escape(it))
                append("\"")
            }
            append("}")
        }
    }.getOrNull()

    fun clear(context: Context) {
        runCatching { prefs(context).edit().clear().commit() }
        // Dropping the frozen copy lets the next freezeForExitReport capture fresh prefs contents.
        frozenExitSnapshot = null
    }
}
