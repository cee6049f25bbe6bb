package com.symerio.scanner.util

/**
 * 扫描页展示门控：按会话记录本页是否已进入 RESUMED；
 * 超时仍未 resume 时原子标记 abandoned。
 */
object ScannerLaunchGate {

    @Volatile
    private var resumed = false

    @Volatile
    private var abandoned = false

    /** 当前会话 id；旧会话的 resume / 超时不影响当前会话 */
    @Volatile
    private var sessionId = 0

    @Synchronized
    fun beginSession(): Int {
        // Incrementing the id makes every id handed out earlier stale, so resume or timeout calls
        // from older sessions are rejected.
        sessionId++
        resumed = false
        abandoned = false
        return sessionId
    }

    @Synchronized
    fun currentSessionId(): Int = sessionId

    /**
     * @param activitySessionId 注册到 Activity 的会话 id，须与 [beginSession] 一致
     * @return false 表示会话不匹配或本页已弃场
     */
    @Synchronized
    fun onActivityResumed(activitySessionId: Int = sessionId): Boolean {
        // A resume that arrives after a timeout is refused, so a late page stays abandoned.
        if (activitySessionId != sessionId || abandoned) return false
        resumed = true
        return true
    }

    @Synchronized
    fun isResumed(): Boolean = resumed

    /** @return true 表示超时生效（未 resume 且非 abandoned），已标记 abandoned */
    @Synchronized
    fun tryTimeout(activitySessionId: Int = sessionId): Boolean {
        if (activitySessionId != sessionId) return false
        // Within one session, resumed and abandoned never both become true. Whichever is set first
        // wins.
        if (resumed || abandoned) return false
        abandoned = true
        return true
    }

    @Synchronized
    fun isAbandoned(): Boolean = abandoned

    /** 本会话已 resume 且未弃场 */
    @Synchronized
    fun isVisible(): Boolean = resumed && !abandoned

    @Synchronized
    fun clear() {
        // The id is not bumped here, so an Activity holding the current id can still resume or
        // time out after clear.
        resumed = false
        abandoned = false
        // 保留 sessionId，由下次 beginSession 递增
    }
}
