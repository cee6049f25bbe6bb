/*
 * Wraps a collector and forwards only true values to it, dropping every false emission.
 */
package com.symerio.scanner.ui.camera

import kotlinx.coroutines.flow.FlowCollector

internal class FilterTrueCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
