/*
 * Tests friend search by phone number through FriendSearchModel with the harness server behind it.
 * The search flow first rejects a national-format number. It then finds an existing friend from a
 * spaced international number, and finds a user with no relation after that user withdraws a
 * pending request. Sending a request then flips that row to REQUESTED, which the recipient's
 * request list confirms. A separate test pins normalizePhone's rules.
 */
package com.dalvitro.evomessenger.ui.search

import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.stubs.server.StubUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Friend search by phone, through the model App.kt builds, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FriendSearchTest {
    private val h = AppHarness()

    @After fun stop() = h.close()

    @Test fun findsBySpacedNumberWithItsRelationAndSendsARequest() {
        h.signIn()
        // Phone search is switched on, and the signed-in user's id is given to the model.
        val m = FriendSearchModel(h.graph.userSearchApi, h.graph.friendsApi, PhoneSearchAvailability.enabled, h.graph.session.userId)
        // A number without a leading + is refused before any lookup, as INVALID_PHONE.
        h.run { m.search("010-1234-5678") }
        assertEquals(SearchPhase.INVALID_PHONE, m.state.value.phase)
        h.run { m.search("+82 10-2345-6789") }
        // Spaces and dashes are removed before the lookup. The row carries the existing FRIEND
        // relation.
        assertEquals(listOf("u-junho" to Relation.FRIEND), m.state.value.rows.map { it.peer.userId to it.relation })

        val sora = StubUser.of(h.server, "u-sora")
        // The other user deletes their pending request first, so the relation starts at NONE.
        sora.call("DELETE", "/api/friend-requests/fr-sora-minji")
        h.run { m.search("+82 10 3456 7890") }
        assertEquals(Relation.NONE, m.state.value.rows.single().relation)
        // sendRequest updates the row in place; no new search is needed to show REQUESTED.
        h.run { m.sendRequest("u-sora") }
        assertEquals(Relation.REQUESTED, m.state.value.rows.single().relation)
        // Checked from the recipient's side: the request from the signed-in user is listed.
        assertTrue(sora.call("GET", "/api/friend-requests").body.contains("\"userId\":\"u-minji\""))
    }

    /**
     * The value must start with +, and spaces, dashes and parentheses are dropped while dots are
     * refused. The first digit may not be 0, and 7 to 15 digits are allowed: "+1234567" (7)
     * passes, six or sixteen digits fail.
     */
    @Test fun phoneNormalisationKeepsE164AndDropsOnlySeparators() {
        assertEquals("+821012345678", FriendSearchModel.normalizePhone(" +82 (10) 1234-5678 "))
        assertEquals("+1234567", FriendSearchModel.normalizePhone("+1234567"))
        assertNull(FriendSearchModel.normalizePhone("010-1234-5678"))
        assertNull(FriendSearchModel.normalizePhone("+0 10 1234 5678"))
        assertNull(FriendSearchModel.normalizePhone("+82.10.1234.5678"))
        assertNull(FriendSearchModel.normalizePhone("+123456"))
        assertNull(FriendSearchModel.normalizePhone("+1234567890123456"))
    }
}
