/*
 * A Flow that collects its upstream through FilterTrueCollector, so its collectors receive only
 * true values; it holds no state.
 */
package com.symerio.scanner.ui.camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilterTrueFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilterTrueCollector(collector))
    }
}
