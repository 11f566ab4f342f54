/*
 * Tests the chat list's scroll decisions. scrollActionOnLastChange picks an action from the
 * previous and new last-item keys, whether the new last item is the user's own, and whether the
 * list is pinned to the bottom. isNearBottom decides that pinning from visible index and offsets.
 * rememberLatestScroll, composed with a real LazyColumn, must re-anchor to the end after a user
 * drag blocked a follow.
 */
package com.dalvitro.evomessenger.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScrollModelTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aNewTailFollowsUnlessAnIncomingArrivesWhileScrolledUp() {
        // A null previous key, as on first load, scrolls to latest even when not pinned. An
        // unchanged key, or a new key of null, does nothing.
        assertEquals(ScrollAction.TO_LATEST, scrollActionOnLastChange(null, "a", newLastMine = false, pinnedToBottom = false))
        assertEquals(ScrollAction.NONE, scrollActionOnLastChange("a", "a", newLastMine = false, pinnedToBottom = true))
        assertEquals(ScrollAction.NONE, scrollActionOnLastChange("a", null, newLastMine = false, pinnedToBottom = true))
        // The user's own new message always follows. Someone else's follows only when pinned;
        // otherwise the new-messages button is shown.
        assertEquals(ScrollAction.TO_LATEST, scrollActionOnLastChange("a", "b", newLastMine = true, pinnedToBottom = false))
        assertEquals(ScrollAction.SHOW_NEW_BUTTON, scrollActionOnLastChange("a", "b", newLastMine = false, pinnedToBottom = false))
        assertEquals(ScrollAction.TO_LATEST, scrollActionOnLastChange("a", "b", newLastMine = false, pinnedToBottom = true))
    }

    @Test fun nearBottomNeedsTheLastItemVisibleWithinTheThreshold() {
        // By these cases: count 0 with index -1 is true. With 10 and 9, an end of 1300 against
        // 1200 is 100 over and passes the 120 threshold, while 1321 is 121 over and fails. Index 8
        // fails even with no gap, so the last item must be visible.
        assertTrue(isNearBottom(0, -1, 0, 0, 120))
        assertTrue(isNearBottom(10, 9, 1300, 1200, 120))
        assertFalse(isNearBottom(10, 9, 1321, 1200, 120))
        assertFalse(isNearBottom(10, 8, 1200, 1200, 120))
    }

    @Test fun aGrowingTailIsAnchoredAgainAfterAFollowWasInterrupted() {
        // The tail height is Compose state, so changing it recomposes the last row and grows the
        // content.
        var tail by mutableIntStateOf(100)
        val list = LazyListState()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            rememberLatestScroll(list, lastKey = "m29", lastMine = false)
            // A 400dp viewport holding 30 rows of 100dp starts with content to scroll. The key
            // stays "m29" throughout, so only a size change, not a new last key, can trigger the
            // follow.
            LazyColumn(Modifier.height(400.dp), state = list) {
                items(30) { i -> Box(Modifier.fillMaxWidth().height(if (i == 29) tail.dp else 100.dp)) }
            }
        }
        compose.waitForIdle()
        // The user's finger holds the list while the tail grows, so the follow is refused.
        val drag = CoroutineScope(Dispatchers.Main).launch { list.scroll(MutatePriority.UserInput) { awaitCancellation() } }
        compose.waitForIdle()
        tail = 150
        compose.waitForIdle()
        drag.cancel()
        compose.waitForIdle()
        // After the drag ends, a second growth must bring the list back to its end.
        // canScrollForward being false means the bottom is in view.
        tail = 250
        compose.waitForIdle()
        assertFalse(list.canScrollForward)
    }
}
