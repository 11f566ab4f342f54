/*
 * Builds MemberProfileModel for a friend and for a non-friend, with a StartChatController and an
 * onAliasChanged callback that records changes. A saved alias is checked on the model, the friends
 * list and the direct room's title, and resetting it restores the name. A user whose request was
 * withdrawn can then be added. The second test checks AliasRules.clip and clean.
 */
package com.dalvitro.evomessenger.ui.profile

import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.evomessenger.chat.AliasChange
import com.dalvitro.evomessenger.chat.AliasRules
import com.dalvitro.evomessenger.chat.StartChatController
import com.dalvitro.evomessenger.chat.roomTitle
import com.dalvitro.stubs.server.StubUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The member profile card's model as App.kt builds it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MemberProfileTest {
    private val h = AppHarness()

    @After fun stop() = h.close()

    @Test fun showsAFriendSavesAndResetsTheAliasAndAddsAStranger() {
        h.signIn()
        val g = h.graph
        val changes = mutableListOf<AliasChange>()
        val starts = StartChatController(g.api, { }, { g.login.sessionEnded() })
        // Builds a fresh model per user; all of them share the session's user id, realm and APIs.
        fun card(userId: String) = MemberProfileModel(userId, g.session.userId, g.session.realm.value,
            g.profileApi, g.friendsApi, g.userSearchApi, starts, onSignedOut = { g.login.sessionEnded() },
            aliasApi = g.aliasApi, onAliasChanged = { changes += it })
        val junho = card("u-junho")
        h.run { junho.load() }
        assertEquals(Relation.FRIEND, junho.state.value.relation)
        assertEquals("주말엔 등산", junho.state.value.profile!!.statusMessage)
        assertNotNull(h.run { g.profileApi.avatar("u-junho") })

        // The alias is trimmed before saving. The callback receives the user id, the new alias and
        // the previous name.
        h.run { junho.saveAlias("  준호 형 ") }
        assertEquals(listOf(AliasChange("u-junho", "준호 형", "박준호")), changes)
        assertEquals("박준호", junho.state.value.profile!!.originalDisplayName)
        assertEquals("준호 형", h.run { g.friendsApi.listFriends() }.single { it.userId == "u-junho" }.displayName)
        // roomTitle of the direct room shows the alias, so room data from the server carries it as
        // well.
        assertEquals("준호 형", roomTitle(h.run { g.api.listRooms() }.single { it.roomId == "r-minji-junho" }))
        h.run { junho.resetAlias() }
        assertEquals("박준호", junho.state.value.profile!!.displayName)
        assertNull(junho.state.value.profile!!.originalDisplayName)

        // The pending request is withdrawn first, so this user's card can offer Add and move to
        // REQUEST_SENT.
        StubUser.of(h.server, "u-sora").call("DELETE", "/api/friend-requests/fr-sora-minji")
        val sora = card("u-sora")
        h.run { sora.load() }
        assertTrue(sora.canAdd())
        h.run { sora.add() }
        assertEquals(Relation.REQUEST_SENT, sora.state.value.relation)
    }

    @Test fun anAliasIsClippedTo30CodePointsWithoutLineBreaks() {
        // clip drops CR and LF rather than turning them into spaces. 31 characters become 30
        // counted in code points, so 30 emoji survive whole.
        assertEquals("준호형", AliasRules.clip("준호\r\n형"))
        assertEquals("가".repeat(30), AliasRules.clip("가".repeat(31)))
        assertEquals("😀".repeat(30), AliasRules.clip("😀".repeat(31)))
        // clean trims surrounding whitespace, including a trailing newline.
        assertEquals("형", AliasRules.clean("  형 \n"))
    }
}
