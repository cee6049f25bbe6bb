package com.symerio.scanner

/**
 * Completion mode of the scanner: standalone or plugin.
 */
enum class ScannerCompletionMode {
    /**
     * Declaration order fixes the ordinals: Standalone is 0 and Plugin is 1.
     */
    Standalone,
    Plugin
}
