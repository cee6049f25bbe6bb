package com.symerio.scanner.ui.camera

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Latest-only preview processor with a single pending slot and a single
 * in-flight coroutine. New frames overwrite pending ones, so analysis never
 * backs up the camera.
 *
 * Owns its Mats: every [AnalysisFramePacket] handed to [submit] is released
 * by the next overwrite, by [clear], or by the worker after [onFrame] returns.
 */
internal class PreviewFrameProcessor(
    private val scope: CoroutineScope,
    private val onFrame: suspend (AnalysisFramePacket) -> Unit
) {
    private val pending = AtomicReference<AnalysisFramePacket?>(null)
    private val mutex = Mutex()
    private var worker: Job? = null

    fun submit(packet: AnalysisFramePacket) {
        // getAndSet hands back any frame the worker never took, so an overwritten frame's Mat is
        // released here rather than leaked.
        pending.getAndSet(packet)?.mat?.release()
        if (worker?.isActive == true) return
        worker = scope.launch(Dispatchers.Default) {
            // The mutex keeps a newly launched worker from running onFrame beside a cancelled one
            // that is still finishing.
            mutex.withLock {
                while (true) {
                    // The worker drains until the slot is empty, so a frame submitted while
                    // onFrame runs is handled by the same worker, not a new one.
                    val next = pending.getAndSet(null) ?: break
                    try {
                        onFrame(next)
                    } finally {
                        next.mat.release()
                    }
                }
            }
        }
    }

    fun clear() {
        worker?.cancel()
        worker = null
        // The in-flight frame is released by the worker's finally block, so only the pending slot
        // is emptied here.
        pending.getAndSet(null)?.mat?.release()
    }
}
