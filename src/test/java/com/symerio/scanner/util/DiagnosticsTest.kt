/*
 * Checks the crash path under Robolectric, from the thrown error to its upload.
 * CrashReporter.install sets a default uncaught-exception handler that writes a JSON report
 * through CrashStorage and then passes the throwable to the handler installed before it. Pending
 * reports are posted to a local UploadServer whose address is read from the txx.upload.server
 * system property. ExitInfoCollector turns exit records from the shadowed ActivityManager into
 * exitinfo_ files, and starting ScannerBootstrapProvider runs both install and upload. Before each
 * test, CrashReporter's private static flags are reset by reflection and `previous` is installed,
 * so every test starts as a fresh process would.
 */
package com.symerio.scanner.util

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import uploadserver.UploadServer

/** Crash reports, exit info and their upload, from an uncaught exception or the process start. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    /**
     * Gives each serve call a new, empty folder in which the server stores the bodies it receives.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured when the test object is built, before freshProcess replaces it, so restore can put
     * the JVM's own handler back.
     */
    private val jvmHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val handedOn = ArrayList<Throwable>()
    /**
     * Records each throwable handed down to it. CrashReporter should find this handler already
     * installed and chain to it.
     */
    private val previous = Thread.UncaughtExceptionHandler { _, e -> handedOn += e }
    /**
     * Set by serve and stopped in restore. It stays null in tests that start no server.
     */
    private var server: UploadServer? = null

    @Before
    fun freshProcess() {
        // CrashReporter is a per-process singleton: each test starts it as a new process would.
        for ((name, value) in listOf("installed" to false, "lastAttemptAt" to 0L, "uploading" to false)) {
            // set(null, …) writes the fields as statics. Each name must match a field of
            // CrashReporter exactly, or getDeclaredField throws NoSuchFieldException and every
            // test fails in setup.
            CrashReporter::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // Installed before CrashReporter.install so the reporter has a handler to chain to.
        // providerStartRunsTheSetup checks that the default handler has been replaced.
        Thread.setDefaultUncaughtExceptionHandler(previous)
    }

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
        // Cleared so that a later test without serve does not post to a server that has already
        // stopped.
        System.clearProperty("txx.upload.server")
        server?.stop()
    }

    /** Starts the stand-in upload server and points the uploader at it; gives the folder of bodies. */
    private fun serve(status: Int): File {
        val received = tmp.newFolder()
        // Port 0 lets the system pick a free port, which is read back through port(). The status
        // given (200 or 500 here) is the server's reply to posts.
        val started = UploadServer(0, received, status).also { server = it }
        System.setProperty("txx.upload.server", "http://127.0.0.1:${started.port()}")
        return received
    }

    /**
     * `run` here is Kotlin's scope function, not Thread.run. The error is thrown on a separate
     * thread named scan-worker, and join waits until the handler has finished, so the report
     * exists before the assertions read it.
     */
    private fun crashOnThread(error: Throwable) = Thread({ throw error }, "scan-worker").run { start(); join() }

    private fun awaitTrue(condition: () -> Boolean) {
        // Polls every 50 ms for up to 10 s, because uploads run on another thread. On timeout,
        // check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /**
     * The description is "reason " followed by the number. The trace defaults to an empty stream.
     */
    private fun exit(timestamp: Long, reason: Int, trace: String = "") = ApplicationExitInfoBuilder.newBuilder()
        .setTimestamp(timestamp).setReason(reason).setDescription("reason $reason")
        .setTraceInputStream(trace.byteInputStream()).build()

    /**
     * A getter, so the shadow is fetched again on each use.
     */
    private val activityManager get() = shadowOf(app.getSystemService(ActivityManager::class.java))

    @Test
    fun uncaughtCrashIsWrittenAndHandedOn() {
        CrashReporter.install(app)
        ScanBreadcrumb.markStage(app, ScanBreadcrumb.STAGE_CROPPING)
        // The quote, newline and tab must survive JSON escaping: the message read back has to
        // match exactly.
        val error = IllegalStateException("quad \"TL\" lost\n\tframe 3")
        crashOnThread(error)

        // The error reaches the earlier handler exactly once.
        assertEquals(listOf(error), handedOn)
        // single() fails if there is no pending report or more than one.
        val report = JSONObject(CrashStorage.getPendingFiles(app).single().readText())
        assertEquals(error.message, report.getString("message"))
        assertEquals("scan-worker", report.getString("thread"))
        assertEquals("cropping", report.getJSONObject("breadcrumb").getString("stage"))
        // The trace starts with the throwable's toString, which is the class name then the
        // message, cut at the message's own line break.
        assertTrue(report.getString("stackTrace").startsWith("java.lang.IllegalStateException: quad \"TL\" lost\n"))
    }

    @Test
    fun pendingCrashIsPostedThenMarkedAndCleaned() {
        val received = serve(200)
        CrashReporter.install(app)
        ScanBreadcrumb.markStage(app, ScanBreadcrumb.STAGE_SAVED)
        // An Error, not only an Exception, is recorded.
        crashOnThread(OutOfMemoryError("still 4000x3000"))
        CrashReporter.uploadPendingInBackground()

        // The upload runs in the background, so the test waits until the sent report has been
        // removed from the crash directory.
        awaitTrue { CrashStorage.crashDir(app).list()!!.isEmpty() }
        val posted = JSONObject(received.listFiles()!!.single().readText())
        assertEquals("java.lang.OutOfMemoryError", posted.getString("exceptionClass"))
        assertEquals("still 4000x3000", posted.getString("message"))
        // The trace is filled in where the error is constructed, inside this test method, so the
        // method's name appears in it.
        assertTrue(posted.getString("stackTrace").contains("DiagnosticsTest.pendingCrashIsPostedThenMarkedAndCleaned"))
        assertEquals("saved", posted.getJSONObject("breadcrumb").getString("stage"))
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", posted.getString("deviceModel"))
        assertEquals(Build.VERSION.RELEASE, posted.getString("androidVersion"))
        assertEquals("1.5.125", posted.getString("appVersion"))
    }

    @Test
    fun rejectedUploadKeepsTheFilePending() {
        val received = serve(500)
        val file = CrashStorage.writeCrash(app, "main", RuntimeException("boom"))

        // runBlocking waits for the upload. The cast fails if any other UploadResult kind comes
        // back.
        val result = runBlocking { LogUploader.uploadPendingCrashes(app) } as LogUploader.UploadResult.Completed
        // The 500 reply counts as one failure and no success, and the file stays pending.
        assertEquals(0 to 1, result.successCount to result.failCount)
        assertEquals(listOf(file), CrashStorage.getPendingFiles(app))
        assertEquals(0, received.list()!!.size)
    }

    @Test
    fun abnormalExitIsWrittenOncePerRecord() {
        // The user-requested exit at 1000 is not written, but the ANR at 2000 is. Collecting twice
        // writes nothing new, and the native crash added at 3000 is picked up by the third run,
        // giving exactly two files.
        activityManager.addApplicationExitInfo(exit(1_000, ApplicationExitInfo.REASON_USER_REQUESTED))
        activityManager.addApplicationExitInfo(exit(2_000, ApplicationExitInfo.REASON_ANR, "\"main\" Blocked\n  at detect"))
        repeat(2) { ExitInfoCollector.collectAndPersist(app) }
        activityManager.addApplicationExitInfo(exit(3_000, ApplicationExitInfo.REASON_CRASH_NATIVE))
        ExitInfoCollector.collectAndPersist(app)

        // Sorting by name puts the ANR report first, matching the order of the expected reason
        // names.
        val files = CrashStorage.getPendingFiles(app).sortedBy { it.name }
        assertTrue(files.all { it.name.startsWith("exitinfo_") })
        val reports = files.map { JSONObject(it.readText()) }
        assertEquals(listOf("REASON_ANR", "REASON_CRASH_NATIVE"), reports.map { it.getString("exitReasonName") })
        // The record's trace stream becomes the report's stackTrace unchanged.
        assertEquals("\"main\" Blocked\n  at detect", reports[0].getString("stackTrace"))
    }

    @Test
    fun providerStartRunsTheSetup() {
        // resolveContentProvider returns null unless the merged manifest declares a provider under
        // this authority.
        assertNotNull(app.packageManager.resolveContentProvider("com.sytalor.app.scanner-bootstrap", 0))
        val received = serve(200)
        activityManager.addApplicationExitInfo(exit(5_000, ApplicationExitInfo.REASON_LOW_MEMORY))
        // Creating the provider installs the handler, then collects the low-memory exit and
        // uploads it.
        Robolectric.setupContentProvider(ScannerBootstrapProvider::class.java)

        assertNotSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        // Waits for both the post and the removal of the local file.
        awaitTrue { received.list()!!.isNotEmpty() && CrashStorage.crashDir(app).list()!!.isEmpty() }
        assertEquals("REASON_LOW_MEMORY", JSONObject(received.listFiles()!!.single().readText()).getString("exitReasonName"))
    }
}
