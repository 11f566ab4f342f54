package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

/** What to do when the newest message changes. */
internal enum class ScrollAction { TO_LATEST, SHOW_NEW_BUTTON, NONE }

/**
 * Decide the scroll reaction to a change of the newest message ([newLastKey]).
 *  - list is empty (`newLastKey == null`)            → [ScrollAction.NONE]
 *  - list was empty (`prevLastKey == null`)          → [ScrollAction.TO_LATEST]
 *  - same newest message (no new one)                 → [ScrollAction.NONE]
 *  - we sent it (`newLastMine`)                      → [ScrollAction.TO_LATEST] (always follow own send)
 *  - a new incoming while scrolled up ([pinnedToBottom]=false) → [ScrollAction.SHOW_NEW_BUTTON] (don't yank, show a button)
 *  - a new incoming at/near the bottom               → [ScrollAction.TO_LATEST] (follow naturally)
 */
internal fun scrollActionOnLastChange(
    prevLastKey: String?,
    newLastKey: String?,
    newLastMine: Boolean,
    pinnedToBottom: Boolean,
): ScrollAction = when {
    newLastKey == null -> ScrollAction.NONE                  // empty list — nothing to do
    prevLastKey == null -> ScrollAction.TO_LATEST            // first appearance / chat opened
    prevLastKey == newLastKey -> ScrollAction.NONE           // the tail is still the same message
    // Checked before the pin, so our own send follows even when scrolled up.
    newLastMine -> ScrollAction.TO_LATEST                    // our own new message → always follow
    !pinnedToBottom -> ScrollAction.SHOW_NEW_BUTTON          // a new incoming while scrolled up → button, don't yank
    else -> ScrollAction.TO_LATEST                           // a new incoming near the bottom → follow
}

/**
 * "Near the bottom" — the newest message needs no scrolling: the last item is visible and ends at or
 * above the lower edge of the content ([viewportEndPx]) plus a [thresholdPx] tolerance. Pure function.
 */
internal fun isNearBottom(
    totalItems: Int,
    lastVisibleIndex: Int,
    lastItemEndPx: Int,
    viewportEndPx: Int,
    thresholdPx: Int,
): Boolean =
    totalItems == 0 || (lastVisibleIndex >= totalItems - 1 && (lastItemEndPx - viewportEndPx) <= thresholdPx)

private fun LazyListState.nearBottom(thresholdPx: Int): Boolean {
    val info = layoutInfo
    // With no visible items, this counts as near only when the list is empty.
    val last = info.visibleItemsInfo.lastOrNull() ?: return info.totalItemsCount == 0
    // For example, an end of 1300 against 1200 is 100, which is within a threshold of 120, so this
    // counts as near.
    return isNearBottom(
        totalItems = info.totalItemsCount,
        lastVisibleIndex = last.index,
        lastItemEndPx = last.offset + last.size,
        viewportEndPx = info.viewportEndOffset - info.afterContentPadding,
        thresholdPx = thresholdPx,
    )
}

/**
 * Reveal the newest message's END: jump to the last item, then scroll by whatever part of it still
 * extends past the end of the content area.
 */
internal suspend fun LazyListState.scrollToLatest() {
    // Wait until the list has items before jumping to the last one.
    val total = snapshotFlow { layoutInfo.totalItemsCount }.first { it > 0 }
    scrollToItem(total - 1)
    val info = layoutInfo
    val last = info.visibleItemsInfo.lastOrNull() ?: return
    val overshoot =
        (last.offset + last.size) - (info.viewportEndOffset - info.afterContentPadding)
    // For example, an item ending at 1500 with a content end of 1200 gives a scroll of 300.
    if (overshoot > 0) scrollBy(overshoot.toFloat())
}

/**
 * Scheduler of "scroll to the newest message" for a chat [LazyListState]. Composable (owns effects),
 * the logic is declarative: observers ([LaunchedEffect] + snapshotFlow) live for the list's lifetime.
 *
 *  - [lastKey]/[lastMine] — key/flag of the CURRENT last message (to react to its change);
 *  - [nearThresholdPx] — tolerance of "near the bottom".
 */
@Composable
internal fun rememberLatestScroll(
    list: LazyListState,
    lastKey: String?,
    lastMine: Boolean,
    nearThresholdPx: Int = 120,
): LatestScrollState {
    val st = remember(list) { LatestScrollState(list) }
    // Starts as null, so the first non-null key yields TO_LATEST and the chat opens at the bottom.
    val prevKey = remember(list) { mutableStateOf<String?>(null) }
    // Read through updated state so the effect keyed on lastKey sees the current flag without
    // restarting when only the flag changes.
    val latestMine by rememberUpdatedState(lastMine)

    // Where the user stands: dragging/flinging away from the bottom releases "follow the tail"
    // (otherwise a new message would yank the view back); settling back at the bottom re-pins.
    LaunchedEffect(list) {
        // If the list moves away from the bottom without a scroll in progress, such as through
        // layout growth, pinned is left as it is.
        snapshotFlow { list.isScrollInProgress to list.nearBottom(nearThresholdPx) }.collect { (dragging, near) ->
            if (st.ours) return@collect
            // Free scrolling away from the bottom (drag/fling) releases the pin; settling back at the bottom re-pins and clears hasNew.
            if (dragging || near) st.pinned = near
            // Runs on every emission while pinned, not only when the pin changes.
            if (st.pinned) st.hasNew = false
        }
    }

    // The tail changed: decide by identity (see scrollActionOnLastChange).
    LaunchedEffect(lastKey) {
        val action =
            scrollActionOnLastChange(
                prevLastKey = prevKey.value,
                newLastKey = lastKey,
                newLastMine = latestMine,
                pinnedToBottom = st.pinned,
            )
        // Recorded before the suspending follow(), so if a newer key cancels this effect
        // mid-scroll, the next run still compares against this key.
        prevKey.value = lastKey
        when (action) {
            ScrollAction.TO_LATEST -> {
                st.follow()
                // The observer ignores this scroll while ours is set, so the pin has to be
                // restored explicitly here.
                st.pinned = true
            }

            ScrollAction.SHOW_NEW_BUTTON -> {
                st.hasNew = true
            }

            ScrollAction.NONE -> {}
        }
    }

    // A tail that grows after being measured (without a new message) — anchor the overshoot if pinned.
    LaunchedEffect(list) {
        snapshotFlow {
            val info = list.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()
            // Count and size are included so that a new item or a resized tail emits again even
            // when the overshoot value repeats, for example 40 px before and after.
            Triple(info.totalItemsCount, last?.size, last?.let { (it.offset + it.size) - (info.viewportEndOffset - info.afterContentPadding) })
        }.collect { (_, _, overshoot) ->
            if (st.pinned && !st.ours && overshoot != null && overshoot > 0) {
                // A drag or another scroll interrupts the follow; only this effect's own
                // cancellation ends the observer.
                try { st.follow() } catch (_: CancellationException) { currentCoroutineContext().ensureActive() }
            }
        }
    }

    return st
}
