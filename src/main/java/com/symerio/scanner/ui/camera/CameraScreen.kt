package com.symerio.scanner.ui.camera

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.symerio.scanner.R
import com.symerio.scanner.camera.CameraController
import com.symerio.scanner.camera.CameraResolution
import com.symerio.scanner.model.SessionPage
import com.symerio.scanner.ui.components.DocumentOverlayOnPreview
import com.symerio.scanner.vision.ImageUtils
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 相机页：权限、预览与实时边框、拍照/相册导入、已拍页条与单页预览。
 * 每次拍摄的结果经 [CameraViewModel.captureEvents] 交给 [onCaptureSuccess]。
 */
@Composable
internal fun CameraRoute(
    pages: List<SessionPage>,
    hasProcessingInProgress: Boolean,
    maxCaptureCount: Int,
    guideHint: String?,
    enableGallery: Boolean,
    scanUiStyle: ScanUiStyle,
    autoOpenCropAfterShot: Boolean,
    onCaptureSuccess: (com.symerio.scanner.model.CapturedScan) -> Unit,
    onDeletePage: (String) -> Unit,
    onNextPage: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val hasPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
    }
    if (!hasPermission.value) {
        Column(
            modifier = Modifier.fillMaxSize().background(Color.Black).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.camera_permission_required), color = Color.White)
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                content = ComposableSingletonsCameraScreenKt.grantPermissionLabel,
            )
            TextButton(onClick = onBack, content = ComposableSingletonsCameraScreenKt.permissionBackLabel)
        }
        return
    }

    val viewModel: CameraViewModel = viewModel(factory = CameraViewModelFactory(context.applicationContext as Application))
    val uiState = viewModel.uiState.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val cameraController = remember { CameraController(context) }
    val previewView = remember { PreviewView(context) }
    val viewSize = remember { mutableStateOf(IntSize.Zero) }
    val torchEnabled = remember { mutableStateOf(false) }
    val documentFocusLocked = remember { mutableStateOf(false) }
    val previewIndex = remember { mutableStateOf<Int?>(null) }
    val captureFlyAnim = remember { mutableStateOf<CaptureFlyAnim?>(null) }
    val lastThumbCenter = remember { mutableStateOf(Offset.Unspecified) }
    val currentOnCaptureSuccess by rememberUpdatedState(onCaptureSuccess)
    val atCaptureLimit = pages.size >= maxCaptureCount

    DisposableEffect(cameraController) { CameraControllerDisposable(cameraController) }
    LaunchedEffect(previewView) {
        viewModel.logSessionStart()
        cameraController.bindCamera(lifecycleOwner, previewView, FrameAnalyzer(viewModel))
    }
    // 预览尺寸或输出变换变化时同步视口
    LaunchedEffect(previewView) {
        val snapshot = PreviewSizeSnapshot(previewView, viewSize)
        flow {
            while (true) {
                emit(snapshot())
                delay(300L)
            }
        }.distinctUntilChanged()
            .collect(PreviewViewportCollector(previewView, viewModel, CameraResolution.previewSize(context)))
    }
    // 出现文档边框时对文档对焦一次；边框消失后解锁
    LaunchedEffect(previewView) {
        FilterTrueFlow(snapshotFlow(CameraRouteOverlayPresent(uiState)))
            .collect(DocumentFocusLockCollector(previewView, cameraController, documentFocusLocked, uiState))
    }
    LaunchedEffect(uiState.value.overlayMapping == null) {
        if (uiState.value.overlayMapping == null) documentFocusLocked.value = false
    }
    LaunchedEffect(viewModel) {
        viewModel.captureEvents.collect(CapturedScanCollector { currentOnCaptureSuccess(it) })
    }
    LaunchedEffect(torchEnabled.value) { cameraController.setTorchEnabled(torchEnabled.value) }
    // 稳定后自动拍摄
    LaunchedEffect(uiState.value.isStable, atCaptureLimit) {
        while (uiState.value.isStable && !atCaptureLimit) {
            if (viewModel.canAutoCapture()) {
                capturePhoto(false, context, viewModel, uiState, cameraController, false)
                break
            }
            delay(200L)
        }
    }
    // 新页加入时播放缩略图飞入动画
    val pageCount = remember { mutableIntStateOf(pages.size) }
    LaunchedEffect(pages.size) {
        val newest = pages.lastOrNull()
        if (pages.size > pageCount.intValue && newest != null && !autoOpenCropAfterShot) {
            captureFlyAnim.value = CaptureFlyAnim(newest.id, newest.capture.imagePath)
        }
        pageCount.intValue = pages.size
    }

    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { importGalleryPick(viewModel, context, uri) }
    }

    val state = uiState.value
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = CameraPreviewFactory(previewView),
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { viewSize.value = it }
                .pointerInput(previewView) { detectTapFocus(cameraController, previewView) },
        )
        DocumentOverlayOnPreview(
            mapping = state.overlayMapping,
            previewView = previewView,
            viewWidth = viewSize.value.width,
            viewHeight = viewSize.value.height,
            modifier = Modifier.fillMaxSize(),
            glowStyle = scanUiStyle == ScanUiStyle.Paper,
        )

        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack, content = ComposableSingletonsCameraScreenKt.backLabel)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = remember { TorchToggle(torchEnabled) }) { TorchLabel(torchEnabled) }
            if (enableGallery) {
                TextButton(
                    onClick = GalleryPickerLaunch(galleryPicker),
                    content = ComposableSingletonsCameraScreenKt.galleryLabel,
                )
            }
        }

        val hint = when {
            state.isCapturing -> stringResource(R.string.camera_capture_processing)
            state.qualityHint != null -> state.qualityHint
            state.isStable -> stringResource(R.string.stable_detected)
            else -> guideHint ?: stringResource(
                if (scanUiStyle == ScanUiStyle.Paper) R.string.scan_ui_glow_hint else R.string.camera_hint,
            )
        }
        Text(
            text = hint,
            color = Color.White,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 64.dp)
                .background(Color(0x66000000), CircleShape)
                .padding(horizontal = 14.dp, vertical = 6.dp),
        )

        Column(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(bottom = 16.dp)) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().height(72.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                itemsIndexed(pages, key = { _, page -> page.id }) { i, page ->
                    val tracker = if (i == pages.lastIndex) {
                        Modifier.onGloballyPositioned(ThumbCenterTracker(lastThumbCenter))
                    } else {
                        Modifier
                    }
                    PageThumb(page, i, tracker.clickable { PreviewIndexSetter(previewIndex)(i) })
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .border(4.dp, Color.White, CircleShape)
                        .padding(8.dp)
                        .background(if (state.isStable) Color(0xFF4CAF50) else Color.White, CircleShape)
                        .testTag("shutter")
                        .clickable(
                            enabled = !state.isCapturing,
                            onClick = ManualCaptureLaunch(scope, atCaptureLimit, context, viewModel, uiState, cameraController),
                        ),
                )
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Button(onClick = onNextPage, enabled = pages.isNotEmpty()) {
                        ProcessingButtonContent(isProcessing = hasProcessingInProgress)
                    }
                }
            }
        }

        captureFlyAnim.value?.let { CaptureFly(it, lastThumbCenter, captureFlyAnim) }

        val index = previewIndex.value
        val previewPage = index?.let { pages.getOrNull(it) }
        if (index != null && previewPage != null) {
            PagePreview(
                page = previewPage,
                onDelete = { DeletePage(pages, onDeletePage, previewIndex)(index) },
                onClose = ClearPreviewIndex(previewIndex),
            )
        }
    }
}

internal fun setPreviewIndex(previewIndex: MutableState<Int?>, index: Int?) {
    previewIndex.value = index
}

/**
 * 拍一张：有高清静帧时用静帧，否则用带边框的分析帧/最新帧；成功交给 [CameraViewModel.onCaptureFinished]。
 */
internal suspend fun capturePhoto(
    atCaptureLimit: Boolean,
    context: Context,
    viewModel: CameraViewModel,
    uiState: State<CameraUiState>,
    cameraController: CameraController,
    manual: Boolean,
) {
    if (atCaptureLimit) {
        Toast.makeText(context, R.string.camera_max_captures, Toast.LENGTH_SHORT).show()
        return
    }
    val state = uiState.value
    if (state.isCapturing) return
    val mapping = state.overlayMapping
    viewModel.onCaptureStarted(manual = manual, hasOverlay = mapping != null)
    val corners = mapping?.corners ?: if (manual) viewModel.guideCornersForManualCapture() else null
    val cacheDir = File(context.cacheDir, "captures").apply { mkdirs() }
    val still = if (cameraController.hasStillCapture()) cameraController.takeStillUprightMat() else null
    val captured = try {
        withContext(Dispatchers.Default) {
            CaptureFromStill(
                still = still,
                analysisCorners = corners,
                frameWidth = state.frameWidth,
                frameHeight = state.frameHeight,
                viewModel = viewModel,
                cacheDir = cacheDir,
                guideOnly = mapping == null || state.isGuideOverlay,
                manual = manual,
            )()
        }
    } catch (t: Throwable) {
        android.util.Log.e("CameraScreen", "capture failed", t)
        null
    } finally {
        still?.release()
    }
    if (captured != null) {
        viewModel.onCaptureFinished(captured, manual)
    } else {
        val noFrame = corners == null
        viewModel.onCaptureFailed(manual, if (noFrame) "no_frame" else "capture_failed")
        Toast.makeText(
            context,
            if (noFrame) R.string.capture_no_frame else R.string.camera_capture_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }
}

@Composable
private fun rememberPreviewBitmap(path: String?, maxLongEdge: Int, effect: (Bitmap?) -> androidx.compose.runtime.DisposableEffectResult): Bitmap? {
    val bitmap = remember(path) { path?.let { ImageUtils.loadPreviewBitmap(it, maxLongEdge = maxLongEdge) } }
    DisposableEffect(bitmap) { effect(bitmap) }
    return bitmap
}

@Composable
private fun PageThumb(page: SessionPage, index: Int, modifier: Modifier) {
    val bitmap = rememberPreviewBitmap(page.thumbPath, 160) { CaptureThumbEffect(it) }
    Box(modifier = modifier.size(56.dp, 72.dp).background(Color.DarkGray), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.processed_list_page, index + 1),
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (page.isProcessing) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else if (page.failed) {
            Text(stringResource(R.string.processing_failed), color = Color.Red, modifier = Modifier.background(Color(0x99000000)))
        }
    }
}

@Composable
private fun CaptureFly(anim: CaptureFlyAnim, target: State<Offset>, captureFlyAnim: MutableState<CaptureFlyAnim?>) {
    val bitmap = rememberPreviewBitmap(anim.imagePath, 512) { CaptureFlyBitmapEffect(it) }
    val progress = remember(anim.pageId) { Animatable(0f) }
    LaunchedEffect(anim.pageId) {
        progress.animateTo(1f, tween(durationMillis = 450))
        ClearCaptureFlyAnim(anim, captureFlyAnim)()
    }
    if (bitmap == null) return
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val fullW = constraints.maxWidth * 0.8f
        val fullH = fullW * bitmap.height / bitmap.width.coerceAtLeast(1)
        val thumbH = with(density) { 72.dp.toPx() }
        val end = target.value.takeIf { it.isSpecified } ?: Offset(with(density) { 44.dp.toPx() }, constraints.maxHeight - thumbH * 2)
        val t = progress.value
        val h = fullH + (thumbH - fullH) * t
        val w = h * bitmap.width / bitmap.height.coerceAtLeast(1)
        val cx = constraints.maxWidth / 2f + (end.x - constraints.maxWidth / 2f) * t
        val cy = constraints.maxHeight / 2f + (end.y - constraints.maxHeight / 2f) * t
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier
                .offset { IntOffset((cx - w / 2f).roundToInt(), (cy - h / 2f).roundToInt()) }
                .size(with(density) { w.toDp() }, with(density) { h.toDp() }),
        )
    }
}

@Composable
private fun PagePreview(page: SessionPage, onDelete: () -> Unit, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    val bitmap = rememberPreviewBitmap(page.previewPath ?: page.capture.imagePath, 2048) { CaptureThumbEffect(it) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black).clickable(enabled = false) {}) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(bottom = 72.dp),
            )
        }
        when {
            page.isProcessing -> Text(stringResource(R.string.camera_preview_processing), color = Color.White, modifier = Modifier.align(Alignment.TopCenter).padding(16.dp))
            page.failed -> Text(stringResource(R.string.processing_failed), color = Color.Red, modifier = Modifier.align(Alignment.TopCenter).padding(16.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            TextButton(onClick = onDelete) { Text(stringResource(R.string.camera_preview_delete), color = Color.White) }
            TextButton(onClick = onClose) { Text(stringResource(R.string.camera_preview_close), color = Color.White) }
        }
    }
}

/**
 * 拍后裁剪遮罩：先显示原图，处理完成后换成结果图，失败时给出提示；只能经 [onCancel] 关闭。
 */
@Composable
fun AfterShotCropOverlay(session: AfterShotSession, onCancel: () -> Unit) {
    BackHandler(onBack = onCancel)
    val path = session.resultPath ?: session.originalPath
    val bitmap = rememberPreviewBitmap(path, 2048) { CaptureThumbEffect(it) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black).clickable(enabled = false) {}) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(vertical = 72.dp),
            )
        }
        when {
            session.failed -> Text(
                stringResource(R.string.processing_failed),
                color = Color.Red,
                modifier = Modifier.align(Alignment.TopCenter).padding(24.dp),
            )
            session.resultPath == null -> Row(
                modifier = Modifier.align(Alignment.TopCenter).padding(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                Text(stringResource(R.string.camera_auto_cropping), color = Color.White, modifier = Modifier.padding(start = 8.dp))
            }
        }
        TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
            Text(stringResource(R.string.cancel), color = Color.White)
        }
    }
}
