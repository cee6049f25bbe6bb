/*
 * A predicate that is true only for id-capture pairs whose first element equals the stored page
 * id.
 */
package com.symerio.scanner

import com.symerio.scanner.model.CapturedScan

class PageIdMatcher(private val pageId: String) : (Pair<String, CapturedScan>) -> Boolean {
    override fun invoke(entry: Pair<String, CapturedScan>): Boolean {
        return entry.first == pageId
    }
}
