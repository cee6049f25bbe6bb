/*
 * A composable wrapper that renders its content directly, adding nothing around it.
 */
package com.symerio.scanner

import androidx.compose.runtime.Composable

@Composable
private fun ThemeContent(content: @Composable () -> Unit) {
    content()
}
