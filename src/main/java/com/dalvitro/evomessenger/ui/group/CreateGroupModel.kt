package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.auth.ApiException
import com.dalvitro.evomessenger.auth.ErrorCode
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.chat.FriendsApi
import com.dalvitro.evomessenger.chat.GroupApi
import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.GroupType
import com.dalvitro.evomessenger.chat.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Chat group creation screen: loading friends, picking members, name and type,
 * calling [GroupApi.createGroup] and handling refusals.
 */
class CreateGroupModel(
    private val friendsApi: FriendsApi,
    private val groupApi: GroupApi,
    /** Called on success with the created room. */
    private val onCreated: (Room) -> Unit,
    /** Called when the session has expired ([SignedOut]). */
    private val onSignedOut: suspend () -> Unit = {},
    /** Id of the current user; their entry is filtered out of the friends list. */
    private val selfUserId: () -> String? = { null },
) {
    private val flow = MutableStateFlow(CreateGroupState())

    /** Observable screen state. */
    val state: StateFlow<CreateGroupState> = flow

    /** Load the friends list. */
    suspend fun load() {
        flow.update { it.copy(pick = PickUi.LOADING) }
        var expired: SignedOut? = null
        try {
            val me = selfUserId()
            // With a null or empty self id nothing is filtered out.
            val all = friendsApi.listFriends().filter { me.isNullOrEmpty() || it.userId != me }
            flow.update {
                // Drop selected ids that are no longer in the friends list.
                val keep = it.selected.filter { id -> all.any { f -> f.userId == id } }
                it.copy(
                    pick = if (all.isEmpty()) PickUi.EMPTY else PickUi.READY,
                    friends = all,
                    selected = keep,
                )
            }
        } catch (c: CancellationException) {
            // Cancellation must be rethrown before the generic Exception catch, or it would be
            // swallowed.
            throw c
        } catch (e: SignedOut) {
            expired = e
        } catch (_: Exception) {
            // Generic failure: the screen shows an error.
            flow.update { it.copy(pick = PickUi.ERROR) }
        }
        // This is called outside the try, so a failure in onSignedOut is not turned into ERROR. On
        // sign-out the ui stays LOADING.
        if (expired != null) onSignedOut()
    }

    /** Set the group name; any previous refusal is cleared. */
    fun setName(raw: String) {
        // The name is stored already cleaned by [GroupRules.cleanName].
        flow.update { it.copy(name = GroupRules.cleanName(raw), fail = null) }
    }

    /** Change the group type; ignored while creating. */
    fun setType(type: GroupType) {
        flow.update { if (it.creating) it else it.copy(type = type) }
    }

    /** Toggle a friend's selection; at most 9 friends can be selected. */
    fun toggle(userId: String) {
        flow.update {
            // Ids not in the friends list and taps during creation leave the state unchanged.
            if (it.creating || it.friends.none { f -> f.userId == userId }) return@update it
            when {
                userId in it.selected -> it.copy(selected = it.selected - userId, fail = null)
                // At 9 selected, adding another only reports PICK_LIMIT. Deselecting is still
                // allowed.
                it.selected.size >= GroupRules.MAX_PICKS ->
                    it.copy(fail = CreateFail.PICK_LIMIT)
                else -> it.copy(selected = it.selected + userId, fail = null)
            }
        }
    }

    /**
     * Create the group; on success [onCreated] is called. The `creating` flag blocks a second
     * submit while the request is in flight.
     */
    suspend fun submit() {
        var snapshot: CreateGroupState? = null
        // The check of canSubmit and the switch to creating happen in one atomic update, so two
        // quick submits cannot both go through. The lambda may re-run on contention, so snapshot
        // keeps the last state it saw.
        flow.update { cur ->
            if (cur.canSubmit) {
                snapshot = cur
                cur.copy(creating = true, fail = null)
            } else {
                cur
            }
        }
        // If nothing was captured, canSubmit was false and no request is sent.
        val target = snapshot ?: return
        try {
            // The request uses the snapshot, so name, type or selection edits made while it is in
            // flight do not change what is sent.
            val room = groupApi.createGroup(target.name.trim(), target.type, target.selected)
            // creating is cleared before onCreated runs.
            flow.update { it.copy(creating = false) }
            onCreated(room)
        } catch (c: CancellationException) {
            throw c
        } catch (e: SignedOut) {
            flow.update { it.copy(creating = false) }
            onSignedOut()
        } catch (e: ApiException) {
            flow.update { it.copy(creating = false, fail = failOf(e)) }
        } catch (_: Exception) {
            flow.update { it.copy(creating = false, fail = CreateFail.NETWORK) }
        }
    }

    /** Map an API error to a refusal reason. */
    private fun failOf(e: ApiException): CreateFail = when {
        e.code == ErrorCode.GROUP_FULL -> CreateFail.FULL
        e.code == ErrorCode.USER_NOT_FOUND -> CreateFail.NOT_FOUND
        // A 429 status counts as rate limiting even without the matching code.
        e.code == ErrorCode.RATE_LIMITED || e.status == 429 -> CreateFail.RATE_LIMITED
        e.code == ErrorCode.INVALID_REQUEST -> CreateFail.INVALID
        e.code == ErrorCode.NOT_FOUND -> CreateFail.UNAVAILABLE
        else -> CreateFail.NETWORK
    }

    companion object {
        /** Localized string key for a refusal reason. */
        fun failKey(f: CreateFail): String = when (f) {
            CreateFail.FULL -> "chat.groupFull"
            CreateFail.NOT_FOUND -> "chat.groupCreateNotFound"
            CreateFail.RATE_LIMITED -> "chat.groupRateLimited"
            CreateFail.INVALID -> "chat.groupCreateInvalid"
            CreateFail.UNAVAILABLE -> "chat.groupUnavailable"
            CreateFail.NETWORK -> "chat.groupNetwork"
            CreateFail.PICK_LIMIT -> "chat.groupPickLimit"
        }
    }
}
