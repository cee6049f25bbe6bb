package com.symerio.scanner.ui.result

import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.symerio.scanner.model.EnhancementMode
import com.symerio.scanner.model.ProcessedScan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the processed scan's image for the result screen: the precomputed default enhancement when
 * there is one, else the corrected image in Original mode.
 */
class ResultViewModel(private val processedScan: ProcessedScan) : ViewModel() {
    private val _uiState = MutableStateFlow(ResultUiState(detectedScene = processedScan.detectedScene))
    val uiState: StateFlow<ResultUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val precomputed = processedScan.defaultEnhancedImagePath
            val path = precomputed ?: processedScan.correctedImagePath
            // A full decode, since the shown bitmap is also what Save writes.
            val bitmap = withContext(Dispatchers.IO) { runCatching { BitmapFactory.decodeFile(path) }.getOrNull() }
            _uiState.value = _uiState.value.copy(
                selectedMode = if (precomputed != null) processedScan.defaultEnhancementMode ?: EnhancementMode.Original else EnhancementMode.Original,
                previewBitmap = bitmap,
                isLoading = false,
                error = if (bitmap == null) "图片加载失败" else null,
                usesPrecomputedDefault = precomputed != null,
                precomputedDefaultStatus = processedScan.defaultEnhancementStatus,
                precomputedDefaultReason = processedScan.defaultEnhancementReason,
            )
        }
    }

    companion object {
        fun factory(processedScan: ProcessedScan): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ResultViewModel(processedScan) as T
        }
    }
}
