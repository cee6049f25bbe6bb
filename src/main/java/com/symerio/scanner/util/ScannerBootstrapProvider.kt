/*
 * A provider that does no data work and exists only so its onCreate runs during process start.
 * That onCreate installs CrashReporter and attaches and freezes the breadcrumb snapshot on the
 * calling thread. It then starts a background thread to collect exit info and upload pending
 * reports. Every query and mutation method returns null or 0.
 */
package com.symerio.scanner.util

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

/**
 * 扫描模块自带引导：作为 ContentProvider 在进程启动早期初始化 CrashReporter、面包屑与 ExitInfo 收集。
 */
class ScannerBootstrapProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // With no context, setup is skipped, but true is still returned.
        val app = context?.applicationContext ?: return true
        runCatching {
            CrashReporter.install(app)
            ScanBreadcrumb.attach(app)
            // 先冻结 prefs 里上一轮的面包屑快照，之后 beginSession 会清空 prefs
            ScanBreadcrumb.freezeForExitReport(app)
            Thread(
                {
                    runCatching {
                        // Exit info is collected and persisted before the upload starts, in that
                        // order on the same thread.
                        ExitInfoCollector.collectAndPersist(app)
                        CrashReporter.uploadPendingInBackground()
                    }.onFailure { Log.w(TAG, "bootstrap failed: ${it.message}") }
                },
                "txx-scanner-bootstrap"
            ).apply {
                // As a daemon thread, it does not keep the process alive if the work is still
                // running.
                isDaemon = true
                start()
            }
        }.onFailure { Log.w(TAG, "bootstrap install failed: ${it.message}") }
        // Returns true even when setup failed, so provider creation itself still succeeds.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    private companion object {
        const val TAG = "ScannerBootstrap"
    }
}
