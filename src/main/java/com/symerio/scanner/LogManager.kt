/*
 * A stateless singleton that gives one entry point to the scanner's logging, with no fields of its
 * own. Collection on/off, buffering and flushing go to DetectionContextCollector, crash capture to
 * CrashReporter, and crash counts to CrashStorage. Uploads go to LogUploader, and exports and file
 * statistics go to LogExporter. initialize records device info and installs crash capture before
 * it optionally enables collection. Both upload methods return cold flows, so nothing is read or
 * sent until a caller collects them; each emits Started, then either NoFiles or a Completed
 * carrying the uploader's counts.
 */
package com.symerio.scanner

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.symerio.scanner.util.CrashReporter
import com.symerio.scanner.util.CrashStorage
import com.symerio.scanner.util.LogExporter
import com.symerio.scanner.util.LogUploader
import com.symerio.scanner.vision.DetectionContextCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 日志管理器统一入口
 *
 * <p>
 * 单例模式管理日志收集功能，通过 [DetectionContextCollector] 控制开关，
 * [LogUploader] 负责上传日志。
 * </p>
 * <p>
 * 使用流程：
 * <ol>
 * <li>首次使用可调用 {@link #initialize} 设置设备信息并安装崩溃回传</li>
 * <li>调用 <code>enable()</code> 开启日志收集</li>
 * <li>正常使用扫码功能，日志自动收集</li>
 * <li>调用 <code>uploadLogs()</code> 上传日志文件，或调用 <code>uploadCrashes(context)</code> 补传本地崩溃日志</li>
 * </ol>
 * </p>
 *
 * <p>
 * 依赖的核心组件：
 * <ul>
 * <li>{@link DetectionContextCollector} - 收集管理器，负责收集开关和缓冲数据</li>
 * <li>{@link LogUploader} - 日志上传器</li>
 * <li>{@link CrashReporter} - 崩溃处理器</li>
 * <li>{@link LogExporter} - 日志导出器</li>
 * </ul>
 * </p>
 *
 * @see DetectionContextCollector 收集管理器
 * @see LogUploader 日志上传器
 */
object LogManager {
    /**
     * 初始化日志基础能力。
     *
     * <p>
     * 这里会设置设备信息、安装崩溃回传处理器，并在 [enabled] 为 true 时开启日志收集。
     * </p>
     *
     * @param context 应用上下文
     * @param enabled 是否开启日志收集
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun initialize(context: Context, enabled: Boolean = false) {
        // getPackageInfo throws NameNotFoundException, which the @Throws annotation passes on to
        // the caller; if it does, the crash reporter install and enable below never run.
        DetectionContextCollector.setDeviceInfo(
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            osVersion = Build.VERSION.RELEASE,
            appVersion = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName
        )
        // The same install that installCrashReporter performs, done here after device info is set.
        CrashReporter.install(context)
        // Collection stays as it was when enabled is false; initialize never disables it.
        if (enabled) {
            enable()
        }
    }

    /**
     * 安装崩溃捕获器
     *
     * @param context 应用上下文
     */
    fun installCrashReporter(context: Context) {
        CrashReporter.install(context)
    }

    /**
     * 立即上传所有本地待上传的崩溃日志
     *
     * @param context 应用上下文
     * @return 上传进度 Flow
     */
    fun uploadCrashes(context: Context): Flow<UploadProgress> = flow {
        // Started is emitted before storage is checked, so a collector always receives it first,
        // even when nothing is pending.
        emit(UploadProgress.Started)

        // A zero count ends the flow after Started and NoFiles, without calling the uploader.
        val pendingCount = CrashStorage.count(context)
        if (pendingCount == 0) {
            emit(UploadProgress.NoFiles)
            return@flow
        }

        val result = LogUploader.uploadPendingCrashes(context)
        // The uploader can still answer NoPending after a non-zero count; that result is also
        // reported as NoFiles, so callers handle one terminal state for "nothing sent".
        when (result) {
            is LogUploader.UploadResult.Completed -> {
                // successCount, failCount and errors are copied unchanged from the uploader's
                // result.
                emit(
                    UploadProgress.Completed(
                        successCount = result.successCount,
                        failCount = result.failCount,
                        errors = result.errors
                    )
                )
            }

            is LogUploader.UploadResult.NoPending -> {
                emit(UploadProgress.NoFiles)
            }
        }
    }

    /**
     * 获取待上传崩溃日志数量
     *
     * @param context 应用上下文
     * @return 待上传的崩溃日志数量
     */
    fun getPendingCrashCount(context: Context): Int {
        // Reads the same count that uploadCrashes checks, without uploading anything.
        return CrashStorage.count(context)
    }

    /**
     * 开启日志收集
     */
    fun enable() {
        DetectionContextCollector.enable()
    }

    /**
     * 关闭日志收集
     */
    fun disable() {
        DetectionContextCollector.disable()
    }

    /**
     * 检查日志收集是否启用
     *
     * @return true 表示日志收集已启用
     */
    fun isEnabled(): Boolean {
        return DetectionContextCollector.isEnabled()
    }

    /**
     * 上传待上传的日志文件
     *
     * @return 上传进度 Flow
     */
    fun uploadLogs(): Flow<UploadProgress> = flow {
        emit(UploadProgress.Started)

        // Only pendingFiles from the uploader's progress decides whether an upload is attempted.
        val progress = LogUploader.getUploadProgress()
        if (progress.pendingFiles == 0) {
            emit(UploadProgress.NoFiles)
            return@flow
        }

        // Any file counts come from the uploader's own result, not from the pre-check above.
        val result = LogUploader.uploadPendingLogs()
        when (result) {
            is LogUploader.UploadResult.Completed -> {
                // For example, 3 sent and 1 rejected gives Completed(successCount = 3, failCount =
                // 1) with the uploader's error strings.
                emit(
                    UploadProgress.Completed(
                        successCount = result.successCount,
                        failCount = result.failCount,
                        errors = result.errors
                    )
                )
            }
            is LogUploader.UploadResult.NoPending -> {
                emit(UploadProgress.NoFiles)
            }
        }
    }

    /**
     * 导出日志文件到 Downloads 目录
     *
     * @param context 应用上下文
     * @return 导出结果（成功导出的文件数量）
     */
    fun exportLogs(context: Context): ExportResult {
        val files = LogExporter.exportToDownloads(context)
        // success depends only on whether any file was returned. For example, 2 files gives
        // success = true, fileCount = 2 and a message naming 2 files. An empty list gives false, 0
        // and the nothing-to-export message.
        return ExportResult(
            success = files.isNotEmpty(),
            fileCount = files.size,
            message = if (files.isNotEmpty()) {
                "已导出 ${files.size} 个文件到 Downloads/TxxScannerLogs"
            } else {
                "没有可导出的日志"
            }
        )
    }

    /**
     * 清理所有日志数据
     */
    fun clearLogs() {
        DetectionContextCollector.clearAll()
    }

    /**
     * 手动强制刷新日志到文件
     *
     * <p>
     * 立即将内存缓冲区中的日志写入本地文件。
     * </p>
     */
    fun flushLogs() {
        DetectionContextCollector.flushToStorage()
    }

    /**
     * 获取日志统计信息
     *
     * @return 日志统计信息
     */
    fun getStats(): LogStats {
        val exportStats = LogExporter.getLogStats()
        val bufferedCount = DetectionContextCollector.getBufferedCount()
        // Merges LogExporter's file figures with the collector's buffered count. isEnabled is read
        // at call time, so the snapshot shows the switch state at the moment getStats runs.
        return LogStats(
            pendingFiles = exportStats.pendingFiles,
            totalFiles = exportStats.totalFiles,
            totalSizeMb = exportStats.totalSizeMb,
            isEnabled = isEnabled(),
            bufferedCount = bufferedCount
        )
    }

    /**
     * 上传进度状态
     */
    sealed class UploadProgress {
        /** 开始上传 */
        object Started : UploadProgress()

        /** 没有待上传的文件 */
        object NoFiles : UploadProgress()

        /** 上传完成 */
        data class Completed(
            val successCount: Int,
            val failCount: Int,
            val errors: List<String> = emptyList()
        ) : UploadProgress()
    }

    /**
     * 导出结果
     */
    data class ExportResult(
        val success: Boolean,
        val fileCount: Int,
        val message: String
    )

    /**
     * 日志统计信息
     */
    data class LogStats(
        val pendingFiles: Int,
        val totalFiles: Int,
        val totalSizeMb: Double,
        val isEnabled: Boolean,
        val bufferedCount: Int = 0
    )
}
