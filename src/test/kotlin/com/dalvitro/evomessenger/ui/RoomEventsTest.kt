/*
 * Runs MainActivity signed in against the AppHarness server and opens a group chat by clicking its
 * name. Other accounts then call the server's room endpoints, and the test waits for the screen to
 * reflect each change. The helpers search text nodes and poll for up to 15 seconds because the
 * updates arrive over the socket asynchronously.
 */
package com.dalvitro.evomessenger.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.evomessenger.MainActivity
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.stubs.server.StubUser
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Room events through the signed-in shell as MainActivity hosts it: the open chat and its members
 *  sheet follow other members' leaves and a rename; the user's own removal closes the room. */
@RunWith(RobolectricTestRunner::class)
class RoomEventsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h = AppHarness()

    @After fun stop() = h.close()

    private fun nodes(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes()
    /**
     * Polls for up to 15 000 ms for at least one matching node; waitUntil throws on timeout,
     * failing the test.
     */
    private fun shows(text: String) = compose.waitUntil(15_000) { nodes(text).isNotEmpty() }
    /**
     * onFirst picks one node when the name appears more than once.
     */
    private fun open(name: String) = shows(name).also { compose.onAllNodesWithText(name).onFirst().performClick() }
    /**
     * Builds the member-count label from the same copy key and placeholder the screen uses, so the
     * test does not depend on its wording.
     */
    private fun count(n: Int) = Copy.t("chat.groupMemberCount", "count" to n.toString())
    private fun user(id: String) = StubUser.of(h.server, id)

    /** Signs in and opens the app, then waits for its socket, so no frame is sent before it listens. */
    private fun online() {
        h.signIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The signed-in user's socket count on the server rises above 0 once the app's socket has
        // connected.
        compose.waitUntil(15_000) { h.server.socketCount("u-minji") > 0 }
    }

    @Test fun theOpenChatAndItsMembersSheetFollowMembersLeaving() {
        online()
        open("주말 등산 모임")
        shows(count(3))
        // A member deleting their own membership is a leave. The open chat's count drops from 3 to
        // 2 without reopening.
        user("u-sora").call("DELETE", "/api/rooms/r-hiking/members/u-sora")
        shows(count(2))
        compose.onNodeWithContentDescription(Copy.t("chat.groupOpenMembers")).performClick()
        shows("박준호")
        user("u-junho").call("DELETE", "/api/rooms/r-hiking/members/u-junho")
        shows(count(1))
        // After the second leave, neither departed member's name remains anywhere on screen.
        assertTrue(nodes("박준호").isEmpty() && nodes("이소라").isEmpty())
    }

    @Test fun aRenameRenamesTheOpenGroupAndTheUsersOwnRemovalClosesIt() {
        online()
        val made = user("u-junho").call("POST", "/api/rooms/groups", """{"name":"준호네 모임","type":"owned","memberUserIds":["u-minji"]}""")
        // The new room id is taken from the create response with a regex because the later paths
        // need it.
        val roomId = Regex("\"roomId\":\"([^\"]+)\"").find(made.body)!!.groupValues[1]
        open("준호네 모임")
        shows(count(2))
        user("u-junho").call("PATCH", "/api/rooms/$roomId", """{"name":"준호네 새 이름"}""")
        shows("준호네 새 이름")
        user("u-junho").call("DELETE", "/api/rooms/$roomId/members/u-minji")
        // Removing the signed-in user must clear both the member count and the new name from the
        // screen.
        compose.waitUntil(15_000) { nodes(count(2)).isEmpty() && nodes("준호네 새 이름").isEmpty() }
    }
}
