/*
 * Shows processed scan pages in a two-column grid with a full-screen preview, and finishes the
 * batch either by writing every page to the system gallery or by turning the pages into a plugin
 * result. Every page uses its default enhanced image when present and otherwise its corrected
 * image; thumbnails, preview, gallery save and plugin pages all make the same choice. Thumbnails
 * are decoded downsampled during composition and recycled when they leave it. Save and plugin work
 * decode full-size bitmaps on the IO dispatcher and recycle each one after use. A finishing flag
 * disables the bottom button while work runs, and only a failure clears it.
 */
package com.symerio.scanner.ui.result

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.symerio.scanner.R
import com.symerio.scanner.ScannerCompletionMode
import com.symerio.scanner.model.EnhancementMode
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.plugin.ScannerResult
import com.symerio.scanner.plugin.saveEnhancedBitmapForPlugin
import com.symerio.scanner.ui.components.GalleryImageItem
import com.symerio.scanner.ui.components.ImageGalleryPreviewDialog
import com.symerio.scanner.util.GallerySaver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 已处理图片列表页：按页码展示每页默认增强图，点击图片弹图片预览。
 */
@Composable
fun ProcessedListRoute(
    processedScans: List<ProcessedScan>,
    completionMode: ScannerCompletionMode = ScannerCompletionMode.Standalone,
    onBack: () -> Unit,
    onBatchComplete: () -> Unit,
    onPluginComplete: (ScannerResult) -> Unit = {},
    onPluginError: (String) -> Unit = {}
) {
    // The context is read once here and used both for toasts and for the IO work launched below.
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when the route leaves composition, so their
    // completion callbacks are not reached after that.
    val scope = rememberCoroutineScope()

    // 当前点中的图片下标
    var previewIndex by remember { mutableStateOf<Int?>(null) }
    // 整组保存 / 完成中禁用按钮，避免重复回调
    var isFinishing by remember { mutableStateOf(false) }

    // The Box stacks the main column and the optional preview dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // 顶栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 40.dp, end = 20.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Back calls onBack directly and ignores isFinishing, so it stays usable while a
                // save or build is running.
                TextButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.retry_current),
                        tint = Color.White
                    )
                }
                Text(
                    text = stringResource(R.string.processed_list_title),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }

            // With an empty list the button's enabled condition is also false, so this message is
            // the only way out besides back.
            if (processedScans.isEmpty()) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.processed_list_empty),
                        color = Color.White.copy(alpha = 0.7f)
                    )
                }
            } else {
                // 2 列网格
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys come from each page's original capture path and must be unique within
                    // the grid. The page label is 1-based, so index 0 shows "1".
                    itemsIndexed(
                        items = processedScans,
                        key = { _, item -> item.originalCapture.imagePath }
                    ) { index, scan ->
                        ProcessedThumbCard(
                            scan = scan,
                            pageLabel = (index + 1).toString(),
                            // 点图片进入预览
                            onClick = { previewIndex = index }
                        )
                    }
                }
            }

            // 底部：保存所有 / 完成
            Button(
                onClick = {
                    if (isFinishing || processedScans.isEmpty()) return@Button
                    isFinishing = true
                    when (completionMode) {
                        // Standalone completion: the pages are written to the gallery first, and
                        // onBatchComplete runs only if every page saved.
                        ScannerCompletionMode.Standalone -> {
                            // 独立模式：保存到相册后回调完成。
                            scope.launch {
                                // The result is false if any page fails, even when the other pages
                                // were already written.
                                val ok = withContext(Dispatchers.IO) {
                                    saveProcessedScansToGallery(context, processedScans)
                                }
                                // Clearing the flag allows a retry. A retry writes every page
                                // again under a new timestamp, so pages that saved the first time
                                // end up duplicated.
                                if (!ok) {
                                    isFinishing = false
                                    Toast.makeText(
                                        context,
                                        "保存失败",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    return@launch
                                }
                                Toast.makeText(
                                    context,
                                    "已保存到相册",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // isFinishing stays true after success, so the button remains
                                // disabled.
                                onBatchComplete()
                            }
                        }
                        ScannerCompletionMode.Plugin -> {
                            // 插件模式：后台生成插件结果后再回调。
                            scope.launch {
                                val result = withContext(Dispatchers.IO) {
                                    // runCatching turns exceptions thrown while persisting a page
                                    // into null. This merges them with the builder's own null
                                    // result, which means no page could be decoded.
                                    runCatching { buildPluginScannerResult(context, processedScans) }.getOrNull()
                                }
                                if (result == null) {
                                    // Same reset as the save path, so the user can retry after an
                                    // error (a page that could not be written throws).
                                    isFinishing = false
                                    onPluginError("插件结果生成失败，请重试")
                                    return@launch
                                }
                                onPluginComplete(result)
                            }
                        }
                    }
                },
                enabled = processedScans.isNotEmpty() && !isFinishing,
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(16.dp)
            ) {
                // The label follows completionMode, matching the branch the click will take.
                Text(
                    text = stringResource(
                        if (completionMode == ScannerCompletionMode.Plugin) {
                            R.string.plugin_done
                        } else {
                            R.string.processed_list_save_all
                        }
                    )
                )
            }
        }

        // The preview list is rebuilt from processedScans on each recomposition while the dialog
        // is open. All three paths of an item point to the same image.
        previewIndex?.let { selectedIndex ->
            val galleryItems = processedScans.map {
                val imagePath = it.defaultEnhancedImagePath ?: it.correctedImagePath
                GalleryImageItem(
                    imagePath = imagePath,
                    thumbnailPath = imagePath,
                    previewImagePath = imagePath,
                    isSelectable = false
                )
            }
            // initialIndex is the grid index that was tapped, and dismissing clears previewIndex
            // so the dialog leaves composition.
            ImageGalleryPreviewDialog(
                items = galleryItems,
                initialIndex = selectedIndex,
                onDismiss = { previewIndex = null }
            )
        }
    }
}

/**
 * 单页缩略卡片；点击整区进入图片预览。
 */
@Composable
internal fun ProcessedThumbCard(
    scan: ProcessedScan,
    pageLabel: String,
    onClick: () -> Unit
) {
    // This uses the same enhanced-or-corrected fallback as the preview and save paths, so the
    // thumbnail shows the image that will be exported.
    val imagePath = scan.defaultEnhancedImagePath ?: scan.correctedImagePath
    // Decoding happens inside composition the first time a path is seen. The result is null if the
    // file cannot be read.
    val bitmap = rememberDecodedThumbnail(imagePath)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(6.dp)
    ) {
        // An aspect ratio of 0.75 makes the frame 3 wide by 4 tall, and Crop fills it without
        // letterboxing.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFEEEEEE)),
            contentAlignment = Alignment.Center
        ) {
            // With no bitmap, the grey placeholder box stays empty.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = pageLabel,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        Text(
            text = pageLabel,
            color = Color.Black,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp, bottom = 2.dp)
        )
    }
}

/** 网格缩略图解码，宽高均按 2 的幂采样到不超过 maxSize（默认 256px） */
@Composable
fun rememberDecodedThumbnail(path: String, maxSize: Int = 256): Bitmap? {
    // The bitmap is remembered per path and maxSize, so a new path triggers a fresh decode.
    val bmp = remember(path, maxSize) { decodeSampledBitmap(path, maxSize) }
    // Keyed on bmp, the dispose block recycles the old bitmap when the key changes or the card
    // leaves composition. Callers must not keep the returned bitmap beyond that.
    DisposableEffect(bmp) {
        onDispose { bmp?.recycle() }
    }
    return bmp
}

fun decodeSampledBitmap(path: String, maxSize: Int): Bitmap? {
    // The bounds-only pass fills in outWidth and outHeight without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    val w = bounds.outWidth
    val h = bounds.outHeight
    // A missing or unreadable file leaves the dimensions non-positive, and that case returns null.
    if (w <= 0 || h <= 0) return null
    var inSample = 1
    // The sample size doubles until both sides fit. For a 3000×4000 image with maxSize 256: at 8,
    // 4000/8 = 500 is still too large; at 16, 250 and 187 both fit, so inSample is 16.
    while (w / inSample > maxSize || h / inSample > maxSize) {
        inSample *= 2
    }
    val opt = BitmapFactory.Options().apply { inSampleSize = inSample }
    // This second pass can still return null if the file fails to decode.
    return BitmapFactory.decodeFile(path, opt)
}

/** 保存 / 插件结果用完整解码，解码失败返回 null */
private fun decodeFullBitmap(path: String): Bitmap? {
    // runCatching catches any Throwable from decoding, including out-of-memory errors, and reports
    // it as null, the same as decodeFile's own failure result.
    return runCatching { BitmapFactory.decodeFile(path) }.getOrNull()
}

/** 将批处理结果批量写入系统相册，文件名带时间戳与序号 */
fun saveProcessedScansToGallery(context: Context, processedScans: List<ProcessedScan>): Boolean {
    // The UI already prevents this case, but a direct call with no pages reports failure.
    if (processedScans.isEmpty()) return false
    // One stamp is shared by all pages of a call. Locale.US keeps its digits ASCII, which gives
    // names such as SCAN_<stamp>_1.jpg.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    var allOk = true
    // The loop keeps going past failures. A failure only clears allOk.
    processedScans.forEachIndexed { index, item ->
        val path = item.defaultEnhancedImagePath ?: item.correctedImagePath
        // A page that fails to decode is skipped but keeps its index, so if page 2 fails the files
        // are numbered _1 and _3.
        val bitmap = decodeFullBitmap(path) ?: run {
            allOk = false
            return@forEachIndexed
        }
        val displayName = "SCAN_${stamp}_${index + 1}.jpg"
        // The bitmap is recycled right after the save attempt, whether it succeeded or not.
        val ok = GallerySaver.saveBitmap(context, bitmap, displayName)
        bitmap.recycle()
        if (!ok) allOk = false
    }
    return allOk
}

/**
 * This internal entry point is what the plugin path in the route calls. It only forwards to the
 * private builder.
 */
internal fun buildPluginScannerResult(context: Context, processedScans: List<ProcessedScan>): ScannerResult? {
    return buildPluginResult(context, processedScans)
}

/**
 * 将 [ProcessedScan] 列表转换为 [ScannerResult]；多页时第一页作为主结果，所有页通过 pages 携带。
 */
private fun buildPluginResult(context: Context, processedScans: List<ProcessedScan>): ScannerResult? {
    // Null here and below tells the route that no result could be built.
    if (processedScans.isEmpty()) return null
    // Pages that fail to decode are dropped silently. Exceptions from persisting a page propagate
    // to the caller instead.
    val pages = processedScans.mapNotNull { scan -> toPluginPage(context, scan) }
    if (pages.isEmpty()) return null
    val base = pages.first()
    // A single page is returned as-is. With several pages, the first page's fields form the
    // top-level result and pages carries all of them, including the first. For example, with three
    // pages, base is page 1 and pages is [p1, p2, p3].
    return if (pages.size == 1) base else base.copy(pages = pages)
}

/**
 * Each page becomes its own ScannerResult. Its enhanced image is a freshly persisted copy of the
 * chosen image.
 */
private fun toPluginPage(context: Context, scan: ProcessedScan): ScannerResult? {
    val imagePath = scan.defaultEnhancedImagePath ?: scan.correctedImagePath
    val bitmap = decodeFullBitmap(imagePath) ?: return null
    return try {
        // If this throws, the finally block still recycles the decoded bitmap before the exception
        // leaves.
        val persistentPath = saveEnhancedBitmapForPlugin(context, bitmap)
        // The top-level mode, status and reason fall back to MagicColor, "precomputed" and
        // "batch_done". The default* fields keep the raw nullable values, so receivers can tell
        // whether a fallback was used.
        ScannerResult(
            originalImagePath = scan.originalCapture.imagePath,
            correctedImagePath = scan.correctedImagePath,
            enhancedImagePath = persistentPath,
            enhancementMode = scan.defaultEnhancementMode ?: EnhancementMode.MagicColor,
            corners = scan.originalCapture.corners,
            enhancementStatus = scan.defaultEnhancementStatus ?: "precomputed",
            enhancementReason = scan.defaultEnhancementReason ?: "batch_done",
            qualityReportPath = scan.qualityReportPath,
            detectedScene = scan.detectedScene,
            defaultEnhancementMode = scan.defaultEnhancementMode,
            defaultEnhancementStatus = scan.defaultEnhancementStatus,
            defaultEnhancementReason = scan.defaultEnhancementReason
        )
    } finally {
        // The bitmap is recycled only after the persisted copy has been written.
        bitmap.recycle()
    }
}
