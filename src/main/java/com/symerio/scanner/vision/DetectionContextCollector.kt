/*
 * Buffers DetectionContext records in memory while collection is enabled and hands them to
 * LocalLogStorage in batches, tagged with a session id and the device metadata. record appends an
 * entry and calls flushToStorage once 50 are buffered, and flushToStorage snapshots and clears the
 * buffer before writing. setDeviceInfo must run before a flush for its values to go with that
 * batch. All of this state lives in one singleton shared by every caller.
 */
package com.symerio.scanner.vision

import android.util.Log
import java.io.File
import java.util.UUID

/**
 * 收集每帧 DetectionContext，并写入本地存储。
 */
object DetectionContextCollector {
    private var isEnabled = false

    // 每次启用或清空时生成新 UUID
    private var sessionId = UUID.randomUUID().toString()
    // 每次记录自增的帧计数
    private var frameCounter = 0

    // 收集元数据
    private var deviceModel: String? = null
    private var androidVersion: String? = null
    private var appVersion: String? = null

    // 缓冲区（初始容量 MAX_BUFFER_SIZE）
    private const val MAX_BUFFER_SIZE = 100
    /**
     * ArrayDeque's constructor argument is only an initial capacity, so this buffer can grow past
     * 100 entries.
     */
    private val logBuffer = ArrayDeque<DetectionContext>(MAX_BUFFER_SIZE)

    // 每 50 条刷入一次存储
    private const val FLUSH_THRESHOLD = 50

    private const val TAG = "DetectionContext"

    fun enable() {
        isEnabled = true
        // Entries still buffered from before this call are flushed under the new session id, and
        // frameCounter is not reset here.
        sessionId = UUID.randomUUID().toString()
        Log.i(TAG, "Log collection enabled, session=$sessionId")
    }

    fun disable() {
        // Disabling does not flush, so buffered entries stay until the next flush or clearAll.
        isEnabled = false
        Log.i(TAG, "Log collection disabled")
    }

    /**
     * 记录一帧的检测上下文
     */
    fun record(context: DetectionContext) {
        if (!isEnabled) {
            Log.w(TAG, "Log collection is disabled, skipping record")
            return
        }
        // This counts accepted records and is separate from context.frameIndex; only clearAll
        // resets it.
        frameCounter++
        logBuffer.addLast(context)
        Log.d(TAG, "Recorded frame #${context.frameIndex}, buffer size=${logBuffer.size}")

        if (logBuffer.size >= FLUSH_THRESHOLD) {
            flushToStorage()
        }
    }

    /**
     * 立即将缓冲区所有日志写入本地存储
     */
    fun flushToStorage() {
        if (logBuffer.isEmpty()) {
            Log.d(TAG, "No logs to flush, buffer is empty")
            return
        }

        try {
            // The buffer is cleared before writeLogs runs, so if the write throws, the exception
            // is logged below and that batch is not put back into the buffer.
            val logsToFlush = logBuffer.toList()
            logBuffer.clear()
            Log.d(TAG, "Flushing ${logsToFlush.size} logs to storage")
            LocalLogStorage.writeLogs(
                sessionId = sessionId,
                deviceModel = deviceModel,
                androidVersion = androidVersion,
                appVersion = appVersion,
                logs = logsToFlush
            )
            Log.d(TAG, "Successfully flushed ${logsToFlush.size} logs to storage")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to flush logs: ${e.message}", e)
        }
    }

    /**
     * 获取当前缓冲区日志数量
     */
    fun getBufferedCount(): Int = logBuffer.size

    /**
     * 返回当前缓冲区日志
     */
    fun getBufferedLogs(): List<DetectionContext> = logBuffer.toList()

    /**
     * 清空所有日志（缓冲区 + 本地存储）
     */
    fun clearAll() {
        logBuffer.clear()
        LocalLogStorage.clearAll()
        sessionId = UUID.randomUUID().toString()
        frameCounter = 0
        Log.i(TAG, "All logs cleared")
    }

    /**
     * 获取本地存储中待处理的日志文件列表
     */
    fun getPendingFiles(): List<File> = LocalLogStorage.getPendingFiles()

    /**
     * 设置收集元数据
     */
    fun setDeviceInfo(deviceModel: String?, androidVersion: String?, appVersion: String?) {
        this.deviceModel = deviceModel
        this.androidVersion = androidVersion
        this.appVersion = appVersion
    }

    /** 检查 Collector 是否处于启用状态 */
    fun isEnabled(): Boolean = isEnabled

    /** 获取当前 sessionId */
    fun getSessionId(): String = sessionId

    /** 获取当前帧计数器 */
    fun getFrameCount(): Int = frameCounter
}
