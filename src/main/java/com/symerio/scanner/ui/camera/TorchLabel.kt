/*
 * Shows white text with the torch-on or torch-off string, chosen from the current torch state;
 * reading the state makes the label recompose when it changes.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.symerio.scanner.R

@Composable
internal fun RowScope.TorchLabel(torchEnabled: MutableState<Boolean>) {
    Text(
        stringResource(if (torchEnabled.value) R.string.torch_on else R.string.torch_off),
        color = Color.White,
    )
}
