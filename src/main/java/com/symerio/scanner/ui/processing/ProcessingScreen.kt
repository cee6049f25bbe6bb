/*
 * Runs a captured scan through ScanProcessor.warpCapture off the main thread and shows a progress
 * screen while it works. ProcessingRoute holds the current stage and a failure flag, both keyed to
 * the capture, and passes them to ProcessingScreen. ProcessingScreen draws a title, a status line,
 * a progress bar and a numbered stage checklist, plus a retake button once processing has failed.
 * A non-null result is handed to onProcessed; a thrown exception or a null result sets the failure
 * flag instead. The two extension functions at the end map each stage to its label and its bar
 * fill.
 */
package com.symerio.scanner.ui.processing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.symerio.scanner.R
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.PostProcessStage
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.vision.ScanProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProcessingRoute(
    capture: CapturedScan,
    scanProcessor: ScanProcessor,
    onProcessed: (ProcessedScan) -> Unit,
    onCancel: () -> Unit,
) {
    // Keying to capture resets both values when a new capture arrives, so it starts at Loading and
    // not failed.
    var stage by remember(capture) { mutableStateOf(PostProcessStage.Loading) }
    var failed by remember(capture) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Restarts whenever capture changes and cancels the coroutine started for the previous
    // capture.
    LaunchedEffect(capture) {
        failed = false
        val processed = withContext(Dispatchers.Default) {
            // Any exception becomes null here, so a crash and a null result both take the failure
            // branch below.
            runCatching {
                // The callback runs on the Default thread, so each stage is written from a
                // coroutine launched on the composition scope rather than directly.
                scanProcessor.warpCapture(capture) { next ->
                    scope.launch { stage = next }
                }
            }.getOrNull()
        }
        if (processed != null) {
            onProcessed(processed)
        } else {
            failed = true
        }
    }

    ProcessingScreen(
        stage = stage,
        failed = failed,
        onCancel = onCancel,
    )
}

@Composable
private fun ProcessingScreen(
    stage: PostProcessStage,
    failed: Boolean,
    onCancel: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(stringResource(R.string.processing_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(
                text = if (failed) stringResource(R.string.processing_failed) else stringResource(stage.labelRes()),
                color = Color.White.copy(alpha = .82f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Passing a lambda lets the bar read stage.progress() when it draws.
            LinearProgressIndicator(
                progress = { stage.progress() },
                modifier = Modifier.fillMaxWidth(),
            )
            StageChecklist(stage)
            if (failed) {
                Button(onClick = onCancel) {
                    Text(stringResource(R.string.processing_failed_retake))
                }
            }
        }
    }
}

@Composable
private fun StageChecklist(stage: PostProcessStage) {
    Column(modifier = Modifier.widthIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // index is the position in processingStages, so rows are numbered 1 to 7 whatever the enum
        // ordinals are.
        processingStages.forEachIndexed { index, item ->
            val marker = when {
                item.ordinal < stage.ordinal -> "OK"
                item == stage -> ">"
                else -> " "
            }
            Text(
                text = "${index + 1}. $marker ${stringResource(item.labelRes())}",
                color = Color.White.copy(alpha = when {
                    item.ordinal < stage.ordinal -> .58f
                    item == stage -> .96f
                    else -> .36f
                }),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Loading, DeepDewarp, Restore and Done have no row, so while one of them is current no row shows
 * ">".
 */
private val processingStages = listOf(
    PostProcessStage.RefineEdges,
    PostProcessStage.PerspectiveWarp,
    PostProcessStage.Deskew,
    PostProcessStage.Dewarp,
    PostProcessStage.AutoCrop,
    PostProcessStage.Enhance,
    PostProcessStage.Save,
)

/**
 * The when covers every stage, so a stage that falls outside the checklist still gets a status
 * line.
 */
private fun PostProcessStage.labelRes(): Int = when (this) {
    PostProcessStage.Loading -> R.string.processing_loading
    PostProcessStage.RefineEdges -> R.string.processing_refine_edges
    PostProcessStage.PerspectiveWarp -> R.string.processing_perspective
    PostProcessStage.Deskew -> R.string.processing_deskew
    PostProcessStage.Dewarp -> R.string.processing_dewarp
    PostProcessStage.DeepDewarp -> R.string.processing_deep_dewarp
    PostProcessStage.Restore -> R.string.processing_restore
    PostProcessStage.AutoCrop -> R.string.processing_crop
    PostProcessStage.Enhance -> R.string.processing_enhance
    PostProcessStage.Save -> R.string.processing_save
    PostProcessStage.Done -> R.string.processing_done
}

/**
 * PerspectiveWarp through Restore all map to .54f, so the bar holds at 54% across those steps and
 * only moves on to 78% at AutoCrop.
 */
private fun PostProcessStage.progress(): Float = when (this) {
    PostProcessStage.Loading -> .08f
    PostProcessStage.RefineEdges -> .28f
    PostProcessStage.PerspectiveWarp,
    PostProcessStage.Deskew,
    PostProcessStage.Dewarp,
    PostProcessStage.DeepDewarp,
    PostProcessStage.Restore -> .54f
    PostProcessStage.AutoCrop -> .78f
    PostProcessStage.Enhance -> .9f
    PostProcessStage.Save -> .96f
    PostProcessStage.Done -> 1f
}
