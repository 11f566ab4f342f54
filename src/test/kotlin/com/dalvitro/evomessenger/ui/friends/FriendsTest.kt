/*
 * Drives FriendsModel against the harness server while other accounts act through StubUser calls,
 * across load, query filtering, accept, reject, cancel and remove. Each action runs inside h.run,
 * and then the friends, requests and notice in state are checked. Each step relies on the friends
 * and requests left by the steps before it.
 */
package com.dalvitro.evomessenger.ui.friends

import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.stubs.server.StubUser
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Friends tab's model as App.kt builds it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    private val h = AppHarness()

    @After fun stop() = h.close()

    @Test fun listsFiltersAcceptsRejectsCancelsRemovesAndDropsAHandledRequest() {
        h.signIn()
        val m = FriendsModel(h.graph.friendsApi) { h.graph.login.sessionEnded() }
        val sora = StubUser.of(h.server, "u-sora")
        val junho = StubUser.of(h.server, "u-junho")
        // Another account sends a friend request to the signed-in user; the new request id is read
        // from the JSON response.
        fun ask(u: StubUser) = u.call("POST", "/api/friend-requests", """{"targetUserId":"u-minji"}""")
            .json().jsonObject.getValue("requestId").jsonPrimitive.content
        h.run { m.load() }
        assertEquals(listOf("u-junho"), m.state.value.friends.map { it.userId })
        assertEquals(listOf("fr-sora-minji"), m.state.value.incoming.map { it.requestId })
        m.setQuery("준호")
        assertEquals(1, m.state.value.visibleFriends.size)
        assertTrue(m.state.value.visibleIncoming.isEmpty())
        // Clears the query so later list checks are not filtered.
        m.setQuery("")

        // 이소라 withdrew her request: accepting it finds it gone and the row leaves.
        sora.call("DELETE", "/api/friend-requests/fr-sora-minji")
        // Accepting a request its sender already deleted gives ALREADY_HANDLED, and the model
        // drops that row.
        h.run { m.accept("fr-sora-minji") }
        assertEquals(FriendsNotice.ALREADY_HANDLED, m.state.value.notice)
        assertTrue(m.state.value.incoming.isEmpty())

        val again = ask(sora)
        h.run { m.load(); m.accept(again) }
        assertEquals(listOf("u-junho", "u-sora"), m.state.value.friends.map { it.userId })

        // The first friend here is the earlier one. Removing them leaves only the newly accepted
        // friend, and their next request is then rejected.
        m.askRemove(m.state.value.friends.first())
        h.run { m.confirmRemove() }
        assertEquals(FriendsNotice.REMOVED, m.state.value.notice)
        val asked = ask(junho)
        h.run { m.load(); m.reject(asked) }
        assertEquals(FriendsNotice.REJECTED, m.state.value.notice)

        // The user's own outgoing request is made through userSearchApi, outside the model, so
        // load is needed to see it.
        h.run { h.graph.userSearchApi.sendFriendRequest("u-junho"); m.load() }
        val mine = m.state.value.outgoing.single()
        h.run { m.cancel(mine.requestId) }
        assertEquals(FriendsNotice.CANCELLED, m.state.value.notice)
        h.run { m.load() }
        // At the end only the accepted friend remains, and there are no requests in either
        // direction.
        assertEquals(listOf("u-sora"), m.state.value.friends.map { it.userId })
        assertTrue(m.state.value.incoming.isEmpty() && m.state.value.outgoing.isEmpty())
    }
}
