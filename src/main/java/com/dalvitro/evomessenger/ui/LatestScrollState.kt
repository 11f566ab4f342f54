package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Scroll state of the feed toward "now": whether there are new messages, whether the feed is
 * pinned at "now" and whether our own programmatic scroll is running.
 *
 *  - `pinned` — the user is at/near the bottom (follow the tail on new messages and content changes);
 *  - `hasNew` — new messages arrived while scrolled up, shown via the "↓" button ([jumpToLatest]).
 */
class LatestScrollState(private val list: LazyListState) {
    /**
     * Only internal code sets this; jumpToLatest clears it.
     */
    var hasNew by mutableStateOf(false)
        internal set
    /** Whether we are at "now". */
    internal var pinned by mutableStateOf(true)
    /** Current scroll reign came from our programmatic jump/follow, not the user. */
    internal var ours = false

    /**
     * Scrolls to the latest item with [ours] set for the duration, so the scroll reads as
     * programmatic; [ours] is reset even if the scroll fails.
     */
    internal suspend fun follow() {
        // Plain field, not Compose state, so reading it never triggers recomposition; it must be
        // set before the scroll starts.
        ours = true
        try {
            list.scrollToLatest()
        } finally {
            // Also runs when the coroutine is cancelled mid-scroll, so later user scrolls are not
            // taken as ours.
            ours = false
        }
    }

    /** "↓" button tap: jump to the newest message. */
    suspend fun tapButton() = follow()

    /** Scroll to "now" and clear "new". */
    suspend fun jumpToLatest() { pinned = true; hasNew = false; follow() }
}
