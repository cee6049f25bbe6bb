package com.symerio.scanner.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.symerio.scanner.R

/**
 * Each val holds one fixed label and is built once, so the same lambda instance is reused on every
 * recomposition.
 */
public object ComposableSingletonsCameraScreenKt {
  internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.camera_back), color = Color.White)
  }

  internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.camera_gallery), color = Color.White)
  }

  /**
   * Same text and colour as lambda-1.
   */
  internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.camera_back), color = Color.White)
  }

  /**
   * Sets no colour, so the text takes the surrounding content colour.
   */
  internal val `lambda-4`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.grant_permission))
  }
}
