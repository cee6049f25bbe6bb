/*
 * Holds fixed composable lambdas that draw localized labels inside camera-screen buttons. They are
 * created once as object fields, so callers reuse the same instances rather than building new
 * lambdas on each composition.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.symerio.scanner.R

public object ComposableSingletonsCameraScreenKt {
  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.camera_back), color = Color.White)
  }

  internal val galleryLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.camera_gallery), color = Color.White)
  }

  /**
   * Same text and colour as backLabel.
   */
  internal val permissionBackLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.camera_back), color = Color.White)
  }

  /**
   * Unlike the other labels, no colour is passed, so this text takes the enclosing content colour.
   */
  internal val grantPermissionLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.grant_permission))
  }
}
