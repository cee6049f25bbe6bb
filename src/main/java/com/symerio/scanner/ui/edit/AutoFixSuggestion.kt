/*
 * Outcomes of an automatic corner check; only Available and NeedsConfirmation carry corners the
 * editor can apply.
 */
package com.symerio.scanner.ui.edit

import com.symerio.scanner.model.DocumentCorners

internal sealed class AutoFixSuggestion {
    object Finding : AutoFixSuggestion()
    data class Available(val corners: DocumentCorners) : AutoFixSuggestion()
    data class NeedsConfirmation(val corners: DocumentCorners) : AutoFixSuggestion()
    object AlreadyAligned : AutoFixSuggestion()
    object Unavailable : AutoFixSuggestion()
    object Invalid : AutoFixSuggestion()
    /**
     * Set whenever a handle drag ends, since edited corners no longer match any earlier
     * suggestion.
     */
    object Cleared : AutoFixSuggestion()
}
