package com.dalvitro.evomessenger.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScrollModelTest {
    @Test fun aNewTailFollowsUnlessAnIncomingArrivesWhileScrolledUp() {
        assertEquals(ScrollAction.TO_LATEST, scrollActionOnLastChange(null, "a", newLastMine = false, pinnedToBottom = false))
        assertEquals(ScrollAction.NONE, scrollActionOnLastChange("a", "a", newLastMine = false, pinnedToBottom = true))
        assertEquals(ScrollAction.NONE, scrollActionOnLastChange("a", null, newLastMine = false, pinnedToBottom = true))
        assertEquals(ScrollAction.TO_LATEST, scrollActionOnLastChange("a", "b", newLastMine = true, pinnedToBottom = false))
        assertEquals(ScrollAction.SHOW_NEW_BUTTON, scrollActionOnLastChange("a", "b", newLastMine = false, pinnedToBottom = false))
        assertEquals(ScrollAction.TO_LATEST, scrollActionOnLastChange("a", "b", newLastMine = false, pinnedToBottom = true))
    }

    @Test fun nearBottomNeedsTheLastItemVisibleWithinTheThreshold() {
        assertTrue(isNearBottom(0, -1, 0, 0, 120))
        assertTrue(isNearBottom(10, 9, 1300, 1200, 120))
        assertFalse(isNearBottom(10, 9, 1321, 1200, 120))
        assertFalse(isNearBottom(10, 8, 1200, 1200, 120))
    }
}
