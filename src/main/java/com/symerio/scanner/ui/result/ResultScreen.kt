/*
 * Shows the enhanced preview of a processed scan and turns the save action into one of two
 * outcomes, chosen by the completion mode. The screen reads ResultViewModel's UI state, and the
 * view model is keyed by the corrected image path, so a new scan gets its own view model while
 * recompositions reuse the same one. In standalone mode the enhanced bitmap is written to the
 * gallery and, on success, the flow goes back to capture through onRetake. In plugin mode it is
 * saved to a file and reported with the scan's paths, corners and enhancement metadata through
 * onPluginComplete or onPluginError. A local finishing flag blocks repeat plugin saves and
 * disables the other actions while that save runs.
 */
package com.symerio.scanner.ui.result

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.symerio.scanner.R
import com.symerio.scanner.ScannerCompletionMode
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.plugin.ScannerResult
import com.symerio.scanner.plugin.saveEnhancedBitmapForPlugin
import com.symerio.scanner.util.GallerySaver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Result screen showing the enhanced preview with readjust, retake and save actions.
 */
@Composable
fun ResultRoute(
    processedScan: ProcessedScan,
    onRetake: () -> Unit,
    onReadjust: () -> Unit,
    completionMode: ScannerCompletionMode = ScannerCompletionMode.Standalone,
    onPluginComplete: (ScannerResult) -> Unit = {},
    onPluginError: (String) -> Unit = {},
    viewModel: ResultViewModel = viewModel(
        key = processedScan.correctedImagePath,
        factory = ResultViewModel.factory(processedScan)
    )
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the route leaves composition, which
    // is why the plugin save rethrows CancellationException instead of reporting it.
    val scope = rememberCoroutineScope()
    // Lifecycle-aware collection pauses while the screen is below STARTED; the view model's
    // preview, loading flag and error drive every branch below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Held in remember, so it survives recomposition but not leaving the screen; only the plugin
    // branch sets it, and only to true.
    var isFinishing by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // A preview takes priority over the loading and error states, so when loading with a
        // preview already present, the image stays visible with a spinner drawn over it.
        if (uiState.previewBitmap != null) {
            Column(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        bitmap = uiState.previewBitmap!!.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                    // The enclosing box's alignment centres this spinner over the image; it shows
                    // during view-model loading or while a plugin save is in progress.
                    if (uiState.isLoading || isFinishing) CircularProgressIndicator()
                }

                // Bottom action bar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Readjust and retake stay usable during view-model loading and are disabled
                    // only while the plugin save runs, so these buttons cannot navigate away
                    // mid-save.
                    OutlinedButton(
                        onClick = onReadjust,
                        enabled = !isFinishing
                    ) {
                        Text(text = stringResource(R.string.readjust))
                    }

                    // Retake button
                    OutlinedButton(
                        onClick = onRetake,
                        enabled = !isFinishing
                    ) {
                        Text(text = stringResource(R.string.retake))
                    }

                    // Save button
                    val isEnabled = !uiState.isLoading && !isFinishing
                    // Save is disabled both while loading and while finishing; if the preview is
                    // null at click time, the click does nothing.
                    Button(
                        onClick = {
                            uiState.previewBitmap?.let { enhancedBitmap ->
                                when (completionMode) {
                                    // Each standalone tap launches its own coroutine; the
                                    // finishing flag plays no part here.
                                    ScannerCompletionMode.Standalone -> scope.launch {
                                        // Locale.US keeps the timestamp independent of the device
                                        // locale; the pattern gives an eight-digit date, an
                                        // underscore and a six-digit time, so names sort
                                        // chronologically.
                                        val timestamp = SimpleDateFormat(
                                            "yyyyMMdd_HHmmss",
                                            Locale.US
                                        ).format(Date())
                                        val filename = "SCAN_$timestamp.jpg"
                                        // Encoding and writing run off the main thread.
                                        val ok = withContext(Dispatchers.IO) {
                                            GallerySaver.saveBitmap(
                                                context = context,
                                                bitmap = enhancedBitmap,
                                                filename = filename
                                            )
                                        }
                                        // The result message is shown back on the scope's thread
                                        // after the IO work returns, for both success and failure.
                                        GallerySaver.showSaveResult(context, ok)
                                        // Only a successful save returns to capture; on failure
                                        // the user stays on this screen and can try again.
                                        if (ok) onRetake()
                                    }

                                    ScannerCompletionMode.Plugin -> {
                                        // The button stays clickable until the next recomposition
                                        // sees the flag, so this check stops a second tap from
                                        // starting another plugin save.
                                        if (!isFinishing) {
                                            // The flag is set before launching, so the spinner
                                            // appears and all three buttons disable on the next
                                            // recomposition.
                                            isFinishing = true
                                            scope.launch {
                                                // runCatching wraps both the file save and the
                                                // onPluginComplete call, so an exception thrown by
                                                // the callback is also reported through
                                                // onPluginError.
                                                runCatching {
                                                    // Runs on the Default dispatcher and yields the path
                                                    // that goes into the result as enhancedImagePath.
                                                    val enhancedPath = withContext(Dispatchers.Default) {
                                                        saveEnhancedBitmapForPlugin(context, enhancedBitmap)
                                                    }
                                                    onPluginComplete(
                                                        ScannerResult(
                                                            originalImagePath = processedScan.originalCapture.imagePath,
                                                            correctedImagePath = processedScan.correctedImagePath,
                                                            enhancedImagePath = enhancedPath,
                                                            enhancementMode = uiState.selectedMode,
                                                            corners = processedScan.originalCapture.corners,
                                                            enhancementStatus = if (uiState.usesPrecomputedDefault) {
                                                                // When the preview is the precomputed default, its
                                                                // status is used, falling back to "precomputed" if
                                                                // the view model holds none; otherwise the status is
                                                                // "rendered".
                                                                uiState.precomputedDefaultStatus ?: "precomputed"
                                                            } else {
                                                                "rendered"
                                                            },
                                                            enhancementReason = if (uiState.usesPrecomputedDefault) {
                                                                // The reason follows the same split: the precomputed
                                                                // reason or "precomputed_default", otherwise
                                                                // "user_selected_mode".
                                                                uiState.precomputedDefaultReason ?: "precomputed_default"
                                                            } else {
                                                                "user_selected_mode"
                                                            },
                                                            qualityReportPath = processedScan.qualityReportPath,
                                                            detectedScene = processedScan.detectedScene,
                                                            defaultEnhancementMode = processedScan.defaultEnhancementMode,
                                                            defaultEnhancementStatus = processedScan.defaultEnhancementStatus,
                                                            defaultEnhancementReason = processedScan.defaultEnhancementReason
                                                        )
                                                    )
                                                }.onFailure { error ->
                                                    // Leaving the screen cancels the save: no error to report.
                                                    if (error is CancellationException) throw error
                                                    // A missing or blank message is replaced by the
                                                    // fixed fallback text, so onPluginError always
                                                    // receives a non-empty string.
                                                    onPluginError(error.message?.takeIf { it.isNotBlank() } ?: "扫描结果保存失败")
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        },
                        enabled = isEnabled
                    ) {
                        // The label follows the completion mode, matching the branch the click
                        // takes.
                        Text(
                            text = stringResource(
                                if (completionMode == ScannerCompletionMode.Plugin) R.string.plugin_done else R.string.save
                            )
                        )
                    }
                }
            }
        } else if (uiState.isLoading) {
            // Shown only when no preview exists yet. The error text below appears only after
            // loading stops without a preview, and with neither, the screen stays black.
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        } else if (uiState.error != null) {
            Text(
                text = uiState.error ?: "",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
