/*
 * Checks FriendsFilter's name matching, initial and tone helpers, and the derived lists in
 * FriendsState. The query is trimmed and compared without case, and a blank query keeps
 * everything. Requests match on the other party's name, and searchEmpty is true only when nothing
 * matches. requestDisplayName picks the other party by the incoming flag.
 */
package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.chat.FriendRequest
import com.dalvitro.evomessenger.chat.Peer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsFilterTest {
    private val friends = listOf(Friend("u1", "김민지", "2025-01-01T00:00:00Z"), Friend("u2", "Junho Park", "2025-01-01T00:00:00Z"))

    @Test fun filtersByTrimmedCaseInsensitiveNameAndBlankShowsAll() {
        // "  jun " matches the Latin name only after trimming and ignoring case. A blank query
        // returns a list equal to the input.
        assertEquals(listOf("u2"), FriendsFilter.filter(friends, "  jun ").map { it.userId })
        assertEquals(listOf("u1"), FriendsFilter.filter(friends, "민지").map { it.userId })
        assertEquals(friends, FriendsFilter.filter(friends, "   "))
        assertTrue(FriendsFilter.filter(friends, "x").isEmpty())
    }

    @Test fun requestsMatchTheOtherPartyAndTheStateSaysWhenNothingMatched() {
        val me = Peer("me", "나")
        val st = FriendsState(
            ui = FriendsUi.IDLE, friends = friends,
            incoming = listOf(FriendRequest("r1", Peer("u3", "이소라"), me, createdAt = "2025-01-01T00:00:00Z")),
            outgoing = listOf(FriendRequest("r2", me, Peer("u4", "정현우"), createdAt = "2025-01-01T00:00:00Z")),
            query = "소라",
        )
        // The query matches the sender of the incoming request but not the receiver of the
        // outgoing one. One match keeps searchEmpty false.
        assertEquals(listOf("r1"), st.visibleIncoming.map { it.requestId })
        assertTrue(st.visibleOutgoing.isEmpty())
        assertFalse(st.searchEmpty)
        assertTrue(st.copy(query = "없음").searchEmpty)
        assertEquals("정현우", FriendsModel.requestDisplayName(st.outgoing[0], incoming = false))
        assertEquals("이소라", FriendsModel.requestDisplayName(st.incoming[0], incoming = true))
    }

    @Test fun initialAndToneComeFromTheTrimmedName() {
        assertEquals("J", FriendsFilter.initialOf("  junho"))
        // The emoji is two UTF-16 chars and comes back whole, so the initial is not a single char.
        // A blank name gives an empty result.
        assertEquals("😀", FriendsFilter.initialOf("😀 웃음"))
        assertEquals("", FriendsFilter.initialOf("   "))
        assertEquals(FriendsFilter.toneOf("민지"), FriendsFilter.toneOf(" 민지 "))
        // toneOf ignores surrounding spaces and returns a value from 0 to 2.
        assertTrue(FriendsFilter.toneOf("아무개") in 0..2)
    }
}
