/*
 * Sends queued detection logs and crash logs to two HTTP endpoints, one POST per file with the
 * file text as a JSON body. Each upload pass moves to the IO dispatcher, asks its storage for
 * pending files, and reports counts and per-file error text through UploadResult. A file is marked
 * uploaded only after a 2xx response, so files that are rejected or that throw stay pending for
 * the next pass. When at least one file succeeds, that storage is asked to delete its uploaded
 * files. All requests share one OkHttp client.
 */
package com.symerio.scanner.util

import android.content.Context
import android.util.Log
import com.symerio.scanner.vision.LocalLogStorage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads locally stored detection logs and crash logs to a remote server.
 *
 * Each pending file is sent as-is as a JSON POST body.
 */
object LogUploader {

    private const val TAG = "LogUploader"
    /**
     * The same 30 seconds bounds connecting, reading and writing, so a stalled file can hold a
     * pass for that long per phase before its exception counts as a failure.
     */
    private const val TIMEOUT_SECONDS = 30L
    private const val UPLOAD_URL = "https://api.logservice.example/v1/logs/detection"

    /**
     * Built once and shared by both upload passes, so they reuse its connection pool.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    private val JSON_MEDIA_TYPE = "application/json".toMediaType()

    /** 远程崩溃日志上传端点 */
    private const val CRASH_UPLOAD_URL = "https://api.crashreports.example/api/open/scanner/v3/crash"

    /**
     * totalSizeBytes and totalSizeMb are whatever LocalLogStorage.getStorageUsage reports, not
     * sums computed over the pending files.
     */
    data class UploadProgress(
        val pendingFiles: Int,
        val totalSizeBytes: Long,
        val totalSizeMb: Double
    )

    /**
     * Upload all pending (not yet uploaded) log files to the remote server.
     * Returns [UploadResult.NoPending] if nothing to upload, otherwise the
     * success/fail counts with one error message per failed file.
     * Failed uploads are left in the queue for retry.
     */
    suspend fun uploadPendingLogs(): UploadResult = withContext(Dispatchers.IO) {
        val pendingFiles = LocalLogStorage.getPendingFiles()
        /**
         * An empty queue returns NoPending rather than Completed(0, 0), so callers can tell
         * "nothing to do" from "everything failed".
         */
        if (pendingFiles.isEmpty()) return@withContext UploadResult.NoPending

        var successCount = 0
        var failCount = 0
        val errors = ArrayList<String>()

        /**
         * Files go one after another, and a failure on one does not stop the loop.
         */
        for (file in pendingFiles) {
            try {
                val json = file.readText()
                val success = uploadJson(UPLOAD_URL, json)
                if (success) {
                    LocalLogStorage.markAsUploaded(file)
                    successCount++
                } else {
                    failCount++
                    errors.add("${file.name}: server rejected")
                }
            } catch (e: Exception) {
                // Read errors, network errors and timeouts land here; a null exception message
                // becomes the text "null" in the error string.
                failCount++
                errors.add("${file.name}: ${e.message}")
                Log.e(TAG, "Upload failed for ${file.name}: ${e.message}")
            }
        }

        /**
         * With 3 files and 1 accepted, the result is Completed(1, 2, two errors) and one delete
         * call, leaving the 2 failed files pending.
         */
        if (successCount > 0) {
            LocalLogStorage.deleteUploadedFiles()
        }

        UploadResult.Completed(successCount, failCount, errors)
    }

    /**
     * 上传待传输的崩溃日志到远程服务器。
     * 文件内容原样 POST 到 CRASH_UPLOAD_URL。
     */
    suspend fun uploadPendingCrashes(context: Context): UploadResult =
        withContext(Dispatchers.IO) {
            // Same flow as uploadPendingLogs, but CrashStorage needs a Context and files go to the
            // crash endpoint.
            val pendingFiles = CrashStorage.getPendingFiles(context)
            if (pendingFiles.isEmpty()) return@withContext UploadResult.NoPending

            var successCount = 0
            var failCount = 0
            val errors = ArrayList<String>()

            for (file in pendingFiles) {
                try {
                    val json = file.readText()

                    val success = uploadJson(CRASH_UPLOAD_URL, json)
                    if (success) {
                        CrashStorage.markAsUploaded(file)
                        successCount++
                    } else {
                        failCount++
                        errors.add("${file.name}: server rejected")
                    }
                } catch (e: Exception) {
                    failCount++
                    errors.add("${file.name}: ${e.message}")
                    Log.e(TAG, "Crash upload failed for ${file.name}: ${e.message}")
                }
            }

            if (successCount > 0) {
                CrashStorage.deleteUploadedFiles(context)
            }

            UploadResult.Completed(successCount, failCount, errors)
        }

    /**
     * Returns true only for a 2xx status; connection failures and timeouts throw to the caller's
     * catch.
     */
    private fun uploadJson(url: String, json: String): Boolean {
        val body = json.toRequestBody(JSON_MEDIA_TYPE)
        // -Dtxx.upload.server=http://127.0.0.1:8765 sends to that server on the same path
        // (stand-in: stubs/uploadserver/UploadServer.java); unset, the URL is used as it is.
        val server = System.getProperty("txx.upload.server")
        val request = Request.Builder()
            .url(server?.let { it.trimEnd('/') + java.net.URI(url).path } ?: url)
            .post(body)
            .build()

        // use closes the response even on the early return, releasing the connection to the pool.
        httpClient.newCall(request).execute().use { response ->
            return response.isSuccessful
        }
    }

    /**
     * Get current upload progress info.
     */
    suspend fun getUploadProgress(): UploadProgress {
        // Pending count and storage usage come from two separate calls, so an upload running
        // between them can make the two disagree.
        val pendingFiles = LocalLogStorage.getPendingFiles()
        val storageUsage = LocalLogStorage.getStorageUsage()
        return UploadProgress(
            pendingFiles = pendingFiles.size,
            totalSizeBytes = storageUsage.totalSizeBytes,
            totalSizeMb = storageUsage.totalSizeMb
        )
    }

    /**
     * Completed adds one error string per failed file, so errors.size equals failCount.
     */
    sealed class UploadResult {
        object NoPending : UploadResult()
        data class Completed(
            val successCount: Int,
            val failCount: Int,
            val errors: List<String> = emptyList()
        ) : UploadResult()
    }
}
