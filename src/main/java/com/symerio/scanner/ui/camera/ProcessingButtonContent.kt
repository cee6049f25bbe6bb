/*
 * Fills a button row with an 18 dp white spinner while processing, or with the localized done
 * label otherwise.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.symerio.scanner.R

@Composable
internal fun RowScope.ProcessingButtonContent(isProcessing: Boolean) {
    // The label is replaced instead of disabled, so the button shows progress until isProcessing
    // turns false.
    if (isProcessing) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else Text(text = androidx.compose.ui.res.stringResource(R.string.camera_done))
}
