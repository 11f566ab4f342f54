package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.auth.Unreachable
import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.chat.FriendsApi
import com.dalvitro.evomessenger.chat.GroupApi
import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.Peer
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.chat.RoomEvent
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * The state the group-management screen keeps, with every permission decided
 * by [GroupRules].
 *
 * [submitRename] falls back to [MembersNotice.RENAME_UNAVAILABLE] when the
 * server answers 404, 405 or 501.
 *
 * [act] refuses to start a second action while one is in flight.
 */
class GroupMembersModel(
    room: Room,
    private val groupApi: GroupApi,
    private val friendsApi: FriendsApi,
    /** The current user's id, if known. */
    val myUserId: String?,
    /** Called once the user has left the group, or the group turned out to be gone. */
    private val onLeft: () -> Unit = {},
    private val onSignedOut: suspend () -> Unit = {},
) {
    private val flow = MutableStateFlow(GroupMembersState(room = room))
    val state: StateFlow<GroupMembersState> = flow

    // ─── rules (one place each) ────────────────────────────────────────────

    fun canInvite(): Boolean = GroupRules.canInvite(flow.value.room, myUserId)
    fun canKick(userId: String): Boolean = GroupRules.canKick(flow.value.room, myUserId, userId)
    fun canTransfer(userId: String): Boolean = GroupRules.canTransfer(flow.value.room, myUserId, userId)
    fun canLeave(): Boolean = GroupRules.canLeave(flow.value.room, myUserId)
    fun canRename(): Boolean = GroupRules.canRename(flow.value.room, myUserId)

    /** Whether [userId] owns this group, for groups that have an owner. */
    fun isOwner(userId: String): Boolean =
        GroupRules.isOwnerGroup(flow.value.room) && flow.value.room.ownerUserId == userId

    /** Friends not already in the group. */
    fun invitable(): List<Friend> {
        val s = flow.value
        return s.friends.filter { f -> s.room.members.none { it.userId == f.userId } }
    }

    // ─── state in ───────────────────────────────────────────────────────────

    /** Takes a newer copy of the same room; a different room is ignored. */
    fun sync(room: Room) =
        flow.update { s -> if (s.room == room || s.room.roomId != room.roomId) s else s.copy(room = room) }

    /** Applies a member-change event to the room. */
    fun onFrame(e: RoomEvent.Members) =
        flow.update { it.copy(room = GroupRules.applyMembers(it.room, e)) }

    // ─── invite ─────────────────────────────────────────────────────────────

    suspend fun openInvite() {
        // This checks busy but does not claim the slot, so loading friends can overlap an action
        // started afterwards.
        if (!canInvite() || flow.value.busy) return
        flow.update { it.copy(notice = null, invite = InviteUi.LOADING) }
        try {
            val friends = friendsApi.listFriends()
            flow.update { it.copy(invite = InviteUi.READY, friends = friends) }
        } catch (e: CancellationException) {
            // Rethrown before the catch-all so a cancelled load is not shown as an error.
            throw e
        } catch (e: SignedOut) {
            // The sheet is closed before handing over to the sign-out callback.
            closeInvite()
            onSignedOut()
        } catch (e: Exception) {
            // The friends list is left untouched on failure.
            flow.update { it.copy(invite = InviteUi.ERROR) }
        }
    }

    fun closeInvite() {
        flow.update { it.copy(invite = InviteUi.CLOSED) }
    }

    suspend fun invite(userId: String) {
        // This rejects ids that are already members and ids not in the loaded friends list.
        if (!canInvite() || invitable().none { it.userId == userId }) return
        // Name for the placeholder member used when the reply carries no roster.
        val named = flow.value.friends.firstOrNull { it.userId == userId }?.displayName.orEmpty()
        act {
            val groupId = flow.value.room.roomId
            val fresh = groupApi.addMember(groupId, userId)
            // An empty roster in the reply would otherwise wipe the member list.
            val next = if (fresh.members.isEmpty()) {
                // A member-less reply is not evidence the group emptied; keep
                // what we have, with the invitee in it.
                GroupRules.withMember(flow.value.room, Peer(userId = userId, displayName = named))
            } else {
                merge(flow.value.room, fresh)
            }
                flow.update {
                    it.copy(room = next, invite = InviteUi.CLOSED, notice = MembersNotice.INVITED)
                }
        }
    }

    // ─── rename ─────────────────────────────────────────────────────────────

    fun openRename() {
        if (!canRename() || flow.value.busy) return
        flow.update { it.copy(notice = null, rename = RenameUi(draft = it.room.name.orEmpty())) }
    }

    // This only edits an open panel; while rename is null, a draft is dropped.
    fun setRenameDraft(raw: String) =
        flow.update { s -> s.rename?.let { s.copy(rename = RenameUi(raw, true)) } ?: s }

    fun cancelRename() = flow.update { it.copy(rename = null) }

    suspend fun submitRename() {
        val r = flow.value.rename ?: return
        if (!canRename() || !r.canSave) return
        val name = r.draft.trim()
        // The trimmed draft is compared, so a draft that only adds spaces closes the panel without
        // a server call.
        if (name == flow.value.room.name) {
            flow.update { it.copy(rename = null) }
            return
        }
        val groupId = flow.value.room.roomId
        act {
            val renamed = try {
                groupApi.renameGroup(groupId, name)
            } catch (e: ApiException) {
                when (e.status) {
                    // Rejected name: keep the panel open and flag the field.
                    400 -> {
                        // If the panel was closed in the meantime, it stays closed.
                        flow.update { it.copy(rename = it.rename?.copy(serverRejected = true)) }
                        // This leaves act normally: busy is cleared and no failure notice is set.
                        return@act
                    }
                    // 404, 405 or 501: renaming is not available on this server.
                    404, 405, 501 -> {
                        flow.update { it.copy(rename = null, notice = MembersNotice.RENAME_UNAVAILABLE) }
                        return@act
                    }
                    else -> throw e
                }
            }
            // Falls back to the submitted name when the reply carries none.
            flow.update {
                it.copy(
                    room = GroupRules.withName(it.room, renamed.name ?: name),
                    rename = null,
                    notice = MembersNotice.RENAMED,
                )
            }
        }
    }

    // ─── leave / kick / transfer ────────────────────────────────────────────

    fun askLeave() {
        if (canLeave()) flow.update { it.copy(confirm = MembersConfirm(ConfirmKind.LEAVE, null)) }
    }

    fun askKick(userId: String) {
        if (!canKick(userId)) return
        // A member no longer in the room gets no dialog.
        val target = flow.value.room.members.firstOrNull { it.userId == userId } ?: return
        flow.update { it.copy(confirm = MembersConfirm(ConfirmKind.KICK, target)) }
    }

    fun askTransfer(userId: String) {
        if (!canTransfer(userId)) return
        val target = flow.value.room.members.firstOrNull { it.userId == userId } ?: return
        flow.update { it.copy(confirm = MembersConfirm(ConfirmKind.TRANSFER, target)) }
    }

    fun dismissConfirm() = flow.update { it.copy(confirm = null) }

    suspend fun confirm() {
        val c = flow.value.confirm ?: return
        // The dialog closes before the action runs, so a failed action has to be asked again.
        flow.update { it.copy(confirm = null) }
        val groupId = flow.value.room.roomId
        when (c.kind) {
            ConfirmKind.LEAVE -> {
                val me = myUserId ?: return // unknown ⇒ nothing is leavable
                // The rules are checked again because the room may have changed since the dialog
                // opened.
                if (!canLeave()) return
                // gone stays false when act finds the slot taken or the removal fails for any
                // reason other than 404. In those cases onLeft is not called.
                var gone = false
                // A 404 (group already gone) counts as having left.
                act(onGone = { gone = true }) {
                    groupApi.removeMember(groupId, me)
                    gone = true
                }
                if (gone) onLeft()
            }
            ConfirmKind.KICK -> {
                val target = c.target ?: return
                if (!canKick(target.userId)) return
                act {
                    groupApi.removeMember(groupId, target.userId)
                    flow.update {
                        it.copy(
                            room = GroupRules.withoutMember(it.room, target.userId),
                            notice = MembersNotice.KICKED,
                        )
                    }
                }
            }
            ConfirmKind.TRANSFER -> {
                val target = c.target ?: return
                if (!canTransfer(target.userId)) return
                act {
                    // The reply is not used, so the new owner is written locally.
                    groupApi.transferOwner(groupId, target.userId)
                    // Record the new owner locally.
                    flow.update {
                        it.copy(
                            room = it.room.copy(ownerUserId = target.userId),
                            notice = MembersNotice.TRANSFERRED,
                        )
                    }
                }
            }
        }
    }

    // ─── internals ──────────────────────────────────────────────────────────

    /** Take the single action slot or do nothing. The busy flag is the whole
     *  concurrency story: there is exactly one thing this screen can be doing. */
    private suspend fun act(onGone: () -> Unit = {}, block: suspend () -> Unit) {
        // getAndUpdate returns the state from before the update, so exactly one caller sees busy
        // false and claims the slot. A caller that loses returns without running its block.
        // Claiming the slot also clears any previous notice.
        val started = flow.getAndUpdate { if (it.busy) it else it.copy(busy = true, notice = null) }
        if (started.busy) return
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: SignedOut) {
            onSignedOut()
        } catch (e: Exception) {
            val code = (e as? ApiException)?.code
            val status = (e as? ApiException)?.status
            // The order matters. A GROUP_FULL code wins over any status, and a rate-limit code or
            // 429 wins over 404. Network failures are only checked after all server answers.
            val notice = when {
                code == ErrorCode.GROUP_FULL -> MembersNotice.FULL
                code == ErrorCode.RATE_LIMITED || status == 429 -> MembersNotice.RATE_LIMITED
                status == 404 -> MembersNotice.GONE
                e is Unreachable || e is IOException -> MembersNotice.OFFLINE
                else -> MembersNotice.FAILED
            }
            // onGone runs before the notice is published, so LEAVE has marked itself gone by the
            // time act returns.
            if (notice == MembersNotice.GONE) onGone()
            flow.update {
                it.copy(
                    notice = notice,
                    // The group is gone: close the invite sheet.
                    invite = if (notice == MembersNotice.GONE) InviteUi.CLOSED else it.invite,
                )
            }
        } finally {
            // The slot is freed on every exit: success, handled failure, sign-out or cancellation.
            flow.update { it.copy(busy = false) }
        }
    }

    // Members are taken wholesale from the reply. Name and owner keep their local values when the
    // reply leaves them null.
    private fun merge(room: Room, fresh: Room): Room = room.copy(
        name = fresh.name ?: room.name,
        ownerUserId = fresh.ownerUserId ?: room.ownerUserId,
        members = fresh.members,
    )

    companion object {
        /** Which bundle line a one-shot notice wears. */
        fun noticeKey(n: MembersNotice): String = when (n) {
            MembersNotice.INVITED -> "chat.groupInvited"
            MembersNotice.KICKED -> "chat.groupKicked"
            MembersNotice.TRANSFERRED -> "chat.groupTransferred"
            MembersNotice.RENAMED -> "chat.groupRenamed"
            MembersNotice.RENAME_UNAVAILABLE -> "chat.groupRenameUnavailable"
            MembersNotice.FULL -> "chat.groupFull"
            MembersNotice.RATE_LIMITED -> "chat.groupRateLimited"
            MembersNotice.GONE -> "chat.groupGone"
            MembersNotice.FAILED -> "chat.groupActionFail"
            MembersNotice.OFFLINE -> "chat.groupNetwork"
        }

        /** Whether the notice reports something that did not succeed. */
        fun isFailure(n: MembersNotice): Boolean =
            n != MembersNotice.INVITED && n != MembersNotice.KICKED &&
                n != MembersNotice.TRANSFERRED && n != MembersNotice.RENAMED
    }
}
