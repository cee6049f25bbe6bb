/*
 * Runs a multi-page document scan as a small state machine: the screen value picks which route is
 * composed, and the Camera screen builds up a list of session pages. Each new capture is turned
 * into a processed scan off the main thread on bgProcessor. In Overlap mode captures go through a
 * one-at-a-time queue; in AfterShot mode a crop overlay opens at once and is refreshed when that
 * capture's result arrives. Either way the result is written back onto the page with the matching
 * id. Finishing a batch saves images to the gallery (Standalone) or packages a ScannerResult for
 * the plugin callbacks (Plugin), while processor serves the Edit and Processing routes.
 */
package com.symerio.scanner

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.CropMode
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.model.SessionPage
import com.symerio.scanner.plugin.ScannerResult
import com.symerio.scanner.ui.camera.AfterShotCropOverlay
import com.symerio.scanner.ui.camera.AfterShotSession
import com.symerio.scanner.ui.camera.CameraRoute
import com.symerio.scanner.ui.camera.ScanUiStyle
import com.symerio.scanner.ui.edit.EditRoute
import com.symerio.scanner.ui.processing.ProcessingRoute
import com.symerio.scanner.ui.result.ProcessedListRoute
import com.symerio.scanner.ui.result.ResultRoute
import com.symerio.scanner.ui.result.buildPluginScannerResult
import com.symerio.scanner.util.GallerySaver
import com.symerio.scanner.util.ScanBreadcrumb
import com.symerio.scanner.vision.ScanProcessor
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scanner flow entry for host modules.
 * completionMode decides whether this flow runs as standalone tool or plugin result provider.
 */
@Composable
internal fun ScannerFlow(
    completionMode: ScannerCompletionMode = ScannerCompletionMode.Standalone,
    maxCaptureCount: Int = Int.MAX_VALUE,
    showResultPage: Boolean = false,
    guideHint: String? = null,
    enableGallery: Boolean = true,
    /** 扫描器 UI 风格 */
    scanUiStyle: ScanUiStyle = ScanUiStyle.Classic,
    /** 裁剪模式：AfterShot 时每次拍摄后弹出裁剪遮罩确认 */
    cropMode: CropMode = CropMode.Overlap,
    /** 是否对扫描结果做图像增强 */
    enhance: Boolean = true,
    onPluginComplete: (ScannerResult) -> Unit = {},
    onPluginCancel: () -> Unit = {},
    onPluginError: (String) -> Unit = {},
    onBack: () -> Unit = onPluginCancel
) {
    // Ensures at least one capture is allowed: 0 or -5 become 1, and the Int.MAX_VALUE default
    // leaves the count effectively unbounded.
    val pageLimit = maxCaptureCount.coerceAtLeast(1)
    val context = LocalContext.current
    // Remembered so the native processor survives recomposition; it is built from the application
    // context so it does not hold the Activity.
    val processor = remember { ScanProcessor(context.applicationContext) }
    // 后台处理使用独立实例
    val bgProcessor = remember { ScanProcessor(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Drives the when block at the bottom; the flow always starts on the camera.
    var screen by remember { mutableStateOf<ScannerScreen>(ScannerScreen.Camera) }
    // Every update assigns a new list (map, plus, filterNot, emptyList), which is what lets
    // Compose notice the change.
    var sessionPages by remember { mutableStateOf<List<SessionPage>>(emptyList()) }
    // 按拍摄顺序串行识别
    val queue = remember { ArrayDeque<Pair<String, CapturedScan>>() }
    // Gate that keeps at most one queued capture in processing at a time.
    var isQueueRunning by remember { mutableStateOf(false) }
    // Overwritten by both pumpQueue and startAfterShotCrop, so it refers to whichever job was
    // launched most recently.
    var queueJob by remember { mutableStateOf<Job?>(null) }
    // AfterShot 模式下拍完后弹出裁剪遮罩确认；Overlap 模式留空
    var afterShotCrop by remember { mutableStateOf<AfterShotSession?>(null) }
    val app = context.applicationContext

    // Both processors are released when the flow leaves composition. Before that, only the last
    // queued job is cancelled.
    DisposableEffect(Unit) {
        onDispose {
            queueJob?.cancel()
            processor.release()
            bgProcessor.release()
        }
    }

    // Called after each background result is stored, so the breadcrumb records that no processing
    // stage is active.
    fun markIdle() = ScanBreadcrumb.markStage(app, ScanBreadcrumb.STAGE_IDLE)

    // Each delete is wrapped on its own so a failure on the first file still lets the second one
    // be tried; a null scan deletes nothing.
    fun deleteResultFiles(processed: ProcessedScan?) {
        runCatching { processed?.correctedImagePath?.let { File(it).delete() } }
        runCatching { processed?.defaultEnhancedImagePath?.let { File(it).delete() } }
    }

    // Starts the head of the queue unless a job is already running. The job then calls back into
    // pumpQueue to start the next one. Example: A, B and C are captured quickly. A starts while B
    // and C wait; when A finishes, B is pulled, then C.
    fun pumpQueue() {
        if (isQueueRunning) return
        // An empty queue ends the chain without touching the flag.
        val next = queue.removeFirstOrNull() ?: return
        isQueueRunning = true
        val (pageId, capture) = next
        queueJob = scope.launch {
            // A thrown exception becomes a null result, so a failing page is marked
            // failed instead of cancelling the whole queue.
            val processed = withContext(Dispatchers.Default) { runCatching { bgProcessor.warpCapture(capture, enhance) }.getOrNull() }
            // The result is matched by page id. If the page was deleted while it was being
            // processed, no entry matches: the result is not stored and its files are deleted.
            sessionPages = sessionPages.map {
                if (it.id == pageId) it.copy(isProcessing = false, processed = processed, failed = processed == null)
                else it
            }
            if (sessionPages.none { it.id == pageId }) deleteResultFiles(processed)
            markIdle()
            // The flag must be cleared before the recursive call, or the early return at the top
            // would stop the queue after one item.
            isQueueRunning = false
            pumpQueue()
        }
    }

    // If a job is already running, the page just waits in order; pumpQueue returns at once.
    fun enqueueProcess(pageId: String, capture: CapturedScan) {
        queue += (pageId to capture)
        pumpQueue()
    }

    /** AfterShot 模式的拍后裁剪流程：
     *  先用原图打开裁剪遮罩，后台完成检测/校正后用处理结果刷新 afterShotCrop。
     */
    fun startAfterShotCrop(pageId: String, capture: CapturedScan) {
        // The overlay opens straight away on the raw image; resultPath stays unset until
        // processing finishes.
        afterShotCrop = AfterShotSession(
            pageId = pageId,
            originalPath = capture.imagePath
        )
        // Runs outside the serial queue and ignores isQueueRunning, directly on bgProcessor.
        queueJob = scope.launch {
            val processed = withContext(Dispatchers.Default) { runCatching { bgProcessor.warpCapture(capture, enhance) }.getOrNull() }
            sessionPages = sessionPages.map {
                if (it.id == pageId) it.copy(isProcessing = false, processed = processed, failed = processed == null)
                else it
            }
            if (sessionPages.none { it.id == pageId }) deleteResultFiles(processed)
            markIdle()
            // The overlay is replaced only once the result exists, and only while it still shows
            // this page: one the user cancelled stays closed. resultPath stays null and failed is
            // set when processing threw.
            if (afterShotCrop?.pageId == pageId) afterShotCrop = AfterShotSession(
                pageId = pageId,
                originalPath = capture.imagePath,
                resultPath = processed?.correctedImagePath,
                failed = processed == null
            )
        }
    }

    // Standalone clears the pages only when every save succeeded, so a partial failure leaves the
    // batch on screen to try again. Plugin builds the result off the main thread and routes it to
    // exactly one callback.
    fun completeBatch(processedList: List<ProcessedScan>) {
        scope.launch {
            when (completionMode) {
                ScannerCompletionMode.Standalone -> {
                    val allOk = withContext(Dispatchers.Default) { GallerySaver.saveAll(context, processedList) }
                    GallerySaver.showSaveResult(context, allOk)
                    if (allOk) {
                        sessionPages = emptyList()
                    }
                }
                ScannerCompletionMode.Plugin -> {
                    // Building the result runs on Dispatchers.Default; a throw there is turned
                    // into null by runCatching.
                    val result = withContext(Dispatchers.Default) { runCatching { buildPluginScannerResult(context, processedList) }.getOrNull() }
                    // A null result (or a throw) means the batch could not be packaged, and it is reported
                    // through onPluginError instead of completing.
                    if (result != null) {
                        onPluginComplete(result)
                    } else {
                        onPluginError("扫描结果保存失败")
                    }
                }
            }
        }
    }

    // From the camera, back leaves the flow through onBack, which defaults to onPluginCancel.
    // Every other screen returns to the camera with sessionPages kept.
    fun handleBack() {
        when (screen) {
            is ScannerScreen.Camera -> { onBack() }
            is ScannerScreen.Edit -> screen = ScannerScreen.Camera
            is ScannerScreen.Processing -> screen = ScannerScreen.Camera
            is ScannerScreen.Result -> screen = ScannerScreen.Camera
            is ScannerScreen.ProcessedList -> screen = ScannerScreen.Camera
        }
    }

    // Intercepts system back on every screen so handleBack decides where it goes.
    BackHandler(onBack = { handleBack() })

    // The screen is captured in s so each branch can read the fields of its own subtype.
    when (val s = screen) {
        is ScannerScreen.Camera -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The camera reports a busy state while any page is still processing or the crop
                // overlay is open.
                CameraRoute(
                    pages = sessionPages,
                    hasProcessingInProgress = sessionPages.any { it.isProcessing } || afterShotCrop != null,
                    maxCaptureCount = pageLimit,
                    guideHint = guideHint,
                    enableGallery = enableGallery,
                    scanUiStyle = scanUiStyle,
                    autoOpenCropAfterShot = cropMode == CropMode.AfterShot,
                    onCaptureSuccess = { capture ->
                        if (sessionPages.size >= pageLimit || afterShotCrop != null) {
                            // Reached when the page limit is hit or an overlay is open. The
                            // just-written image is deleted and the capture is ignored. Example:
                            // with pageLimit 3 and three pages, a fourth shot is discarded.
                            runCatching { File(capture.imagePath).delete() }
                            return@CameraRoute
                        }
                        Log.d("TxxDebug", "capture received: path=${capture.imagePath}")
                        val pageId = UUID.randomUUID().toString()
                        sessionPages = sessionPages + SessionPage(
                            id = pageId,
                            capture = capture,
                            isProcessing = true
                        )
                        if (cropMode == CropMode.AfterShot) {
                            // AfterShot pages skip the queue and get their own job plus overlay.
                            startAfterShotCrop(pageId, capture)
                        } else {
                            // Overlap pages wait their turn in the serial queue.
                            enqueueProcess(pageId, capture)
                        }
                    },
                    onDeletePage = { pageId ->
                        if (afterShotCrop?.pageId == pageId) return@CameraRoute
                        val target = sessionPages.firstOrNull { it.id == pageId }
                        // 从会话列表中删除
                        sessionPages = sessionPages.filterNot { it.id == pageId }
                        // 同步从未开始的队列中移除，防止 pumpQueue 稍后把已删除页重新处理
                        queue.removeAll { it.first == pageId }
                        // 删除原图和已处理图
                        if (target != null) {
                            // A page still being processed has no processed value yet. Its result
                            // files are removed by the running job's none-check once it finishes.
                            runCatching { File(target.capture.imagePath).delete() }
                            deleteResultFiles(target.processed)
                        }
                    },
                    onNextPage = {
                        if (afterShotCrop != null || sessionPages.any { it.isProcessing }) return@CameraRoute
                        val processedList = sessionPages.mapNotNull { it.processed }
                        if (processedList.isEmpty()) return@CameraRoute
                        if (showResultPage) {
                            // Only reached when nothing is processing, no overlay is open and at
                            // least one page succeeded. Failed pages are dropped by mapNotNull:
                            // three pages with one failure give a list of two.
                            screen = ScannerScreen.ProcessedList(processedList)
                        } else {
                            // Without a result page the batch completes right away from the
                            // camera.
                            completeBatch(processedList)
                        }
                    },
                    onBack = { onBack() }
                )
                // AfterShot 裁剪遮罩：覆盖在 Camera 上方
                val session = afterShotCrop
                if (session != null) {
                    // Drawn after CameraRoute in the same Box, so it sits on top of the camera.
                    AfterShotCropOverlay(
                        session = session,
                        onCancel = {
                            if (afterShotCrop?.pageId == session.pageId) {
                                // Closes only if the overlay still shows this session's page, so a
                                // stale callback cannot close a newer overlay. The page itself
                                // stays in sessionPages.
                                afterShotCrop = null
                            }
                        }
                    )
                }
            }
        }

        is ScannerScreen.Edit -> {
            // Keying on the image path resets EditRoute's internal state whenever a different
            // capture is edited.
            key(s.capture.imagePath) {
                val capture = s.capture
                EditRoute(
                    capture = capture,
                    scanProcessor = processor,
                    onConfirm = { confirmed ->
                        screen = ScannerScreen.Processing(confirmed)
                    },
                    onCancel = {
                        when (completionMode) {
                            ScannerCompletionMode.Standalone -> screen = ScannerScreen.Camera
                            // In Plugin mode, cancelling here ends the whole flow instead of
                            // returning to the camera.
                            ScannerCompletionMode.Plugin -> onPluginCancel()
                        }
                    }
                )
            }
        }

        is ScannerScreen.Processing -> {
            // Including the corners means re-editing the same image with new corners restarts
            // processing.
            key(s.capture.imagePath, s.capture.corners) {
                // The original capture is carried into Result so Readjust can reopen the editor on
                // it.
                ProcessingRoute(
                    capture = s.capture,
                    scanProcessor = processor,
                    onProcessed = { processed -> screen = ScannerScreen.Result(processed, s.capture) },
                    onCancel = {
                        when (completionMode) {
                            ScannerCompletionMode.Standalone -> screen = ScannerScreen.Camera
                            ScannerCompletionMode.Plugin -> onPluginCancel()
                        }
                    }
                )
            }
        }

        is ScannerScreen.Result -> {
            // Keyed by the output path so a new processing result rebuilds the result view.
            key(s.processed.correctedImagePath) {
                // Readjust goes back to Edit with the original capture, not the processed image.
                ResultRoute(
                    processedScan = s.processed,
                    onRetake = {
                        when (completionMode) {
                            ScannerCompletionMode.Standalone -> screen = ScannerScreen.Camera
                            ScannerCompletionMode.Plugin -> onPluginCancel()
                        }
                    },
                    onReadjust = { screen = ScannerScreen.Edit(s.capture) },
                    completionMode = completionMode,
                    onPluginComplete = onPluginComplete,
                    onPluginError = onPluginError
                )
            }
        }

        is ScannerScreen.ProcessedList -> {
            // A finished batch clears the session pages and returns to the camera for a fresh
            // batch; Back keeps the pages.
            ProcessedListRoute(
                processedScans = s.processed,
                completionMode = completionMode,
                onBack = { screen = ScannerScreen.Camera },
                onBatchComplete = {
                    sessionPages = emptyList()
                    screen = ScannerScreen.Camera
                },
                onPluginComplete = onPluginComplete,
                onPluginError = onPluginError
            )
        }

    }
}

/**
 * Wraps content in the default MaterialTheme on a full-size black Surface that serves as the
 * scanner's background.
 */
@Composable
fun ScannerTheme(content: @Composable () -> Unit) {
    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
            content()
        }
    }
}
