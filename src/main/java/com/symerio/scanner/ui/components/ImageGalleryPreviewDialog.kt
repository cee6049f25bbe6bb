package com.symerio.scanner.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.symerio.scanner.R
import com.symerio.scanner.ui.result.rememberDecodedThumbnail

/** 图片预览中的一页。 */
data class GalleryImageItem(
    val imagePath: String,
    val thumbnailPath: String,
    val previewImagePath: String,
    val isSelectable: Boolean,
)

// 预览图解码的长边上限（px）
private const val PREVIEW_MAX_SIZE = 2048

/**
 * 全屏图片预览：左右滑动翻页，顶部显示页码，点图片或返回键关闭。
 */
@Composable
fun ImageGalleryPreviewDialog(
    items: List<GalleryImageItem>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    val pagerState = rememberPagerState(initialPage = initialIndex) { items.size }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val bitmap = rememberDecodedThumbnail(items[page].previewImagePath, PREVIEW_MAX_SIZE)
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().clickable(onClick = onDismiss),
                    )
                }
            }
            Text(
                text = stringResource(R.string.gallery_page_indicator, pagerState.currentPage + 1, items.size),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 40.dp),
            )
        }
    }
}
