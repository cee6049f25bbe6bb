/*
 * Writes batches of DetectionContext entries as hand-built JSON files into a folder under external
 * storage and tracks them through an upload cycle. Every public operation first resolves the
 * folder through getLogDir and does nothing, or returns an empty result, when that folder is not
 * writable. A file counts as pending until markAsUploaded adds the uploaded_ prefix to its name,
 * and deleteUploadedFiles then removes it. After each successful write, writeLogs also deletes any
 * file older than seven days.
 */
package com.symerio.scanner.vision

import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本地日志文件存储
 */
object LocalLogStorage {
    private const val RETENTION_DAYS = 7
    private const val MAX_FILE_SIZE = 5 * 1024 * 1024 // 5MB
    private const val TAG = "LocalLogStorage"

    /**
     * 获取日志存储目录
     * 路径: /sdcard/Android/data/com.symerio.scanner/files/detection_logs/
     */
    fun getLogDir(): File? {
        val externalDir = Environment.getExternalStorageDirectory()
        val logDir = File(externalDir, "Android/data/com.symerio.scanner/files/detection_logs")
        if (!logDir.exists()) {
            val created = logDir.mkdirs()
            Log.d(TAG, "Created log directory: $logDir, success=$created")
        }
        val canWrite = logDir.canWrite()
        val exists = logDir.exists()
        Log.d(TAG, "Log directory: $logDir, exists=$exists, canWrite=$canWrite")
        // Callers treat null as "no storage", so a folder that exists but is not writable is
        // handled the same as one that could not be created.
        return if (canWrite) logDir else null
    }

    /**
     * 写入 JSON 日志文件
     */
    fun writeLogs(
        sessionId: String,
        deviceModel: String?,
        androidVersion: String?,
        appVersion: String?,
        logs: List<DetectionContext>
    ) {
        val dir = getLogDir()
        if (dir == null) {
            Log.w(TAG, "Log directory not available")
            return
        }

        // The name has millisecond resolution, so two flushes in the same second keep two files.
        val fileName = "log_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}.json"
        val file = File(dir, fileName)

        try {
            // use closes the writer even when a write throws, before the catch below runs.
            FileWriter(file).use { writer ->
                writer.write("{\n")
                writer.write("  \"sessionId\": \"$sessionId\",\n")
                writer.write("  \"deviceModel\": \"${deviceModel ?: "unknown"}\",\n")
                writer.write("  \"androidVersion\": \"${androidVersion ?: "unknown"}\",\n")
                writer.write("  \"appVersion\": \"${appVersion ?: "unknown"}\",\n")
                // This is a second, fresh Date, formatted in the device's default time zone with
                // no offset.
                writer.write("  \"timestamp\": \"${SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())}\",\n")
                writer.write("  \"logCount\": ${logs.size},\n")
                writer.write("  \"logs\": [\n")
                logs.forEachIndexed { index, context ->
                    writer.write("    ${context.toJson()}")
                    // A comma goes only between entries, so with 3 logs it follows index 0 and
                    // index 1 and the array stays valid JSON.
                    if (index < logs.size - 1) writer.write(",")
                    writer.write("\n")
                }
                writer.write("  ]\n")
                writer.write("}\n")
            }
            Log.d(TAG, "Wrote ${logs.size} logs to ${file.absolutePath}")

            // 清理超期文件
            cleanupOldFiles()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write logs: ${e.message}", e)
            // The partly written file is removed so that it is not left among the pending files.
            file.delete()
        }
    }

    /**
     * 获取待上传的日志文件列表
     */
    fun getPendingFiles(): List<File> {
        val dir = getLogDir() ?: return emptyList()
        // listFiles returns null when the folder cannot be read, and that case gives an empty
        // list.
        return dir.listFiles { file ->
            file.isFile && file.name.endsWith(".json") && !file.name.startsWith("uploaded_")
        }?.toList() ?: emptyList()
    }

    /**
     * 将文件标记为已上传（重命名添加 uploaded_ 前缀）
     */
    fun markAsUploaded(file: File) {
        // The renamed file stays in the same folder, so it leaves the getPendingFiles filter and
        // matches the deleteUploadedFiles filter.
        val newName = File(file.parent, "uploaded_${file.name}")
        file.renameTo(newName)
        Log.d(TAG, "Marked as uploaded: ${file.name}")
    }

    /**
     * 删除已上传的文件
     */
    fun deleteUploadedFiles() {
        val dir = getLogDir() ?: return
        dir.listFiles { file ->
            file.isFile && file.name.startsWith("uploaded_")
        }?.forEach { file ->
            file.delete()
            Log.d(TAG, "Deleted uploaded file: ${file.name}")
        }
    }

    /**
     * 清空所有日志文件
     */
    fun clearAll() {
        val dir = getLogDir() ?: return
        // Pending and uploaded files are deleted alike; File.delete does not recurse, so
        // subfolders go only if they are empty.
        dir.listFiles()?.forEach { it.delete() }
        Log.i(TAG, "All log files cleared")
    }

    /**
     * 清理超过 7 天的旧文件
     */
    private fun cleanupOldFiles() {
        val dir = getLogDir() ?: return
        // 7 × 86,400 s × 1000 gives 604,800,000 ms. The age check uses lastModified, so pending
        // files are deleted too.
        val cutoff = System.currentTimeMillis() - RETENTION_DAYS * 24 * 60 * 60 * 1000L
        dir.listFiles()?.forEach { file ->
            if (file.lastModified() < cutoff) {
                file.delete()
                Log.d(TAG, "Cleaned up old file: ${file.name}")
            }
        }
    }

    /**
     * 获取存储使用情况
     */
    fun getStorageUsage(): StorageUsage {
        val dir = getLogDir() ?: return StorageUsage(0, 0, 0)
        val files = dir.listFiles()?.toList() ?: emptyList()
        return StorageUsage(
            totalFiles = files.size,
            totalSizeBytes = files.sumOf { it.length() },
            pendingFiles = files.count { !it.name.startsWith("uploaded_") }
        )
    }

    data class StorageUsage(
        val totalFiles: Int,
        val totalSizeBytes: Long,
        val pendingFiles: Int
    ) {
        /**
         * For example, 5,242,880 bytes gives 5.0.
         */
        val totalSizeMb: Double get() = totalSizeBytes / (1024.0 * 1024.0)
    }
}
