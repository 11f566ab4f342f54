/*
 * The first test accepts a pending request so a second friend can be invited, then creates an
 * owned group with CreateGroupModel, which hands the new Room to onCreated. It then drives
 * GroupMembersModel through invite, rename, kick, transfer and leave, checking the server's room
 * list. The second test checks GroupRules as plain functions on owned and free rooms.
 */
package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.AppHarness
import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.GroupType
import com.dalvitro.evomessenger.chat.NameCheck
import com.dalvitro.evomessenger.chat.Peer
import com.dalvitro.evomessenger.chat.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Group create and the members sheet through the models App.kt builds, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    private val h = AppHarness()

    @After fun stop() = h.close()

    @Test fun createsAnOwnedGroupThenInvitesRenamesKicksTransfersAndLeaves() {
        h.signIn()
        val g = h.graph
        // Accepted first so this user is a friend and can be invited later.
        h.run { g.friendsApi.accept("fr-sora-minji") }
        var opened: Room? = null
        val create = CreateGroupModel(g.friendsApi, g.groupApi, onCreated = { opened = it },
            onSignedOut = { g.login.sessionEnded() }, selfUserId = { g.session.userId })
        h.run { create.load() }
        create.setName("봄 소풍")
        create.setType(GroupType.OWNED)
        create.toggle("u-junho")
        h.run { create.submit() }
        // onCreated ran during submit inside h.run, so opened is already set here.
        val room = opened!!
        assertEquals("group_owned" to "u-minji", room.kind to room.ownerUserId)

        var left = false
        val m = GroupMembersModel(room, g.groupApi, g.friendsApi, g.session.userId, { left = true }, { g.login.sessionEnded() })
        h.run { m.openInvite(); m.invite("u-sora") }
        // The creator comes first, then the selected friend, then the invitee appended.
        assertEquals(listOf("u-minji", "u-junho", "u-sora"), m.state.value.room.members.map { it.userId })
        m.openRename()
        // 51 characters is one over the limit, so canSave is false before any server call.
        m.setRenameDraft("가".repeat(51))
        assertFalse(m.state.value.rename!!.canSave)
        m.setRenameDraft("봄 소풍 모임")
        h.run { m.submitRename() }
        assertEquals(MembersNotice.RENAMED, m.state.value.notice)
        m.askKick("u-junho")
        h.run { m.confirm() }
        m.askTransfer("u-sora")
        h.run { m.confirm() }
        assertEquals(MembersNotice.TRANSFERRED, m.state.value.notice)
        // After the transfer, the signed-in user is no longer owner and loses the right to kick.
        assertFalse(m.canKick("u-sora"))
        val seen = h.run { g.api.listRooms() }.single { it.roomId == room.roomId }
        // The server agrees on name, owner and two members: the creator and the new owner.
        assertEquals(Triple("봄 소풍 모임", "u-sora", 2), Triple(seen.name, seen.ownerUserId, seen.members.size))
        m.askLeave()
        h.run { m.confirm() }
        // Leaving calls the left callback, and the room is gone from the server's list.
        assertTrue(left)
        assertTrue(h.run { g.api.listRooms() }.none { it.roomId == room.roomId })
    }

    @Test fun rightsFollowTheGroupKindOwnerAndMembership() {
        val members = listOf(Peer("me", "나"), Peer("u2", "둘"))
        val owned = Room("g", "personal", "group_owned", ownerUserId = "me", members = members)
        val free = owned.copy(kind = "group_free", ownerUserId = null)
        assertTrue(GroupRules.canInvite(owned, "me") && GroupRules.canRename(owned, "me"))
        assertFalse(GroupRules.canInvite(owned, "u2") || GroupRules.canRename(owned, "u2"))
        assertTrue(GroupRules.canInvite(free, "u2") && GroupRules.canRename(free, "u2"))
        assertFalse(GroupRules.canInvite(free, "stranger"))
        // A room of ten members refuses an invite even from the owner.
        assertFalse(GroupRules.canInvite(owned.copy(members = List(10) { Peer(if (it == 0) "me" else "u$it", "x") }), "me"))
        assertTrue(GroupRules.canKick(owned, "me", "u2") && GroupRules.canTransfer(owned, "me", "u2"))
        // Nobody can kick themselves, a member cannot kick the owner, and free groups allow no
        // kicking.
        assertFalse(GroupRules.canKick(owned, "me", "me") || GroupRules.canKick(owned, "u2", "me") || GroupRules.canKick(free, "me", "u2"))
        assertFalse(GroupRules.canTransfer(owned, "me", "stranger"))
        assertTrue(GroupRules.canLeave(free, "u2") && !GroupRules.canLeave(free, "stranger"))
        assertEquals(NameCheck.TOO_LONG, GroupRules.checkName("가".repeat(51)))
        // 50 emoji are 100 UTF-16 units yet pass while 51 syllables fail, so length counts code
        // points.
        assertEquals(NameCheck.OK, GroupRules.checkName("😀".repeat(50)))
        assertEquals(NameCheck.NEWLINE, GroupRules.checkName("봄\n소풍"))
    }
}
