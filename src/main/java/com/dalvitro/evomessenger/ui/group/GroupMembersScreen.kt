/*
 * Renders a group's info panel in Jetpack Compose from the state flow of a GroupMembersModel. The
 * room given by the caller is handed to the model through sync, and the model's own room is
 * reported back through onRoomChanged. User taps call model methods; some are launched in a
 * coroutine scope remembered by the screen. Which controls appear comes from the model's
 * canInvite, canLeave, canRename, canKick and canTransfer checks. The rename and confirm dialogs
 * are drawn over the list whenever the matching state field is non-null.
 */
package com.dalvitro.evomessenger.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.dalvitro.evomessenger.Limits
import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.NameCheck
import com.dalvitro.evomessenger.chat.Peer
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.chat.roomTitle
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.ui.AlertText
import com.dalvitro.evomessenger.ui.BackIconButton
import com.dalvitro.evomessenger.ui.EvoTheme
import com.dalvitro.evomessenger.ui.GhostButton
import com.dalvitro.evomessenger.ui.PrimaryButton
import com.dalvitro.evomessenger.ui.StatusText
import com.dalvitro.evomessenger.ui.minTarget
import com.dalvitro.evomessenger.ui.spaceUnit
import com.dalvitro.evomessenger.ui.friends.ProfileAvatar

import kotlinx.coroutines.launch

/**
 * The group info / members panel: member list with profiles, rename,
 * invite, kick, ownership transfer and leave.
 */

private val AVATAR_DP = 40.dp
/**
 * The header circle is 72dp, and its group icon is drawn at half that size, 36dp.
 */
private val GROUP_HEADER_AVATAR = 72.dp

/**
 * The caller owns the Room and the model mirrors it: a new room from the caller goes into the
 * model, and each change to the model's room goes back out. Members are shown in one lazy list,
 * with header, notice, invite panel and action rows as keyed items.
 */
@Composable
fun GroupMembersScreen(
    model: GroupMembersModel,
    room: Room,
    onRoomChanged: (Room) -> Unit,
    onBack: () -> Unit,
    onOpenProfile: (Peer) -> Unit = {},
) {
    // Every new state emitted by the model causes a recomposition, so permission checks and busy
    // flags are read again each time.
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()

    // The effect is keyed on room, so it runs again only when the caller passes a room that is not
    // equal to the last one. A room fed back from onRoomChanged therefore does not restart the
    // sync when it is equal.
    LaunchedEffect(room) { model.sync(room) }
    // Push the model's room up whenever it changes.
    LaunchedEffect(state.room) { onRoomChanged(state.room) }

    // The two dialogs further down are emitted after this Column, so they overlay the list instead
    // of taking part in its layout.
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = spaceUnit, vertical = spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackIconButton(Copy.t("chat.groupBack"), onBack)
            Text(Copy.t("chat.groupInfoTitle"), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        }

        // weight(1f) gives the list all the height left under the back row, so it scrolls inside
        // the screen instead of pushing the screen taller.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            item(key = "header") { GroupHeader(model, state) { model.openRename() } }

            // The notice item exists only while state.notice is non-null.
            state.notice?.let { notice ->
                item(key = "notice") {
                    // isFailure picks the styling: failures use AlertText and everything else uses
                    // StatusText, with the same padding for both.
                    val text = Copy.t(GroupMembersModel.noticeKey(notice))
                    val mod = Modifier.fillMaxWidth()
                        .padding(horizontal = 3 * spaceUnit, vertical = spaceUnit)
                    if (GroupMembersModel.isFailure(notice)) AlertText(text, mod) else StatusText(text, mod)
                }
            }

            // The panel is shown in every state except CLOSED, which covers loading, error and
            // ready.
            if (state.invite != InviteUi.CLOSED) {
                // Retry reuses openInvite, which reloads the friend list.
                item(key = "invite") { InvitePanel(model, state) { scope.launch { model.openInvite() } } }
            }

            // The count is the current member list size, so a room with 5 members fills the count
            // placeholder with "5".
            item(key = "section") {
                Text(
                    Copy.t("chat.groupMemberCount", "count" to state.room.members.size.toString()),
                    modifier = Modifier.padding(horizontal = 3 * spaceUnit, vertical = 2 * spaceUnit),
                    color = EvoTheme.extra.accentText,
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            // The invite row needs the permission and is also hidden while the panel is open, so
            // the panel cannot be opened a second time.
            if (model.canInvite() && state.invite == InviteUi.CLOSED) {
                item(key = "inviteAction") {
                    ActionRow(
                        GroupInfoIcons.personAdd,
                        Copy.t("chat.groupInvite"),
                        MaterialTheme.colorScheme.onSurface,
                        enabled = !state.busy,
                    ) { scope.launch { model.openInvite() } }
                }
            }

            // LazyColumn keys must be unique, so each userId is expected to appear only once in
            // members. The callbacks pass the row's userId to the model, which records the pending
            // kick or transfer for the confirm dialog.
            items(state.room.members, key = { it.userId }) { p ->
                MemberRow(
                    model, p, state.busy,
                    onOpen = { onOpenProfile(p) },
                    onKick = { model.askKick(p.userId) },
                    onTransfer = { model.askTransfer(p.userId) },
                )
            }

            // A leave action only asks for confirmation; the actual leave happens later through
            // model.confirm in the confirm dialog.
            if (model.canLeave()) {
                item(key = "leave") {
                    ActionRow(
                        GroupInfoIcons.leave,
                        Copy.t("chat.groupLeave"),
                        MaterialTheme.colorScheme.error,
                        enabled = !state.busy,
                    ) { model.askLeave() }
                }
            }
        }
    }

    // Rename dialog.
    state.rename?.let { rename ->
        val nameError = when (rename.shownCheck) {
            // shownCheck decides which error the field shows. An error replaces the character
            // counter in supportingText and also sets isError.
            NameCheck.EMPTY -> Copy.t("chat.groupRenameEmpty")
            // The max is only display text for the message; NameCheck decides TOO_LONG on its
            // own.
            NameCheck.TOO_LONG -> Copy.t("chat.groupRenameTooLong", "max" to Limits.GROUP_NAME_MAX.toString())
            NameCheck.NEWLINE -> Copy.t("chat.groupRenameNewline")
            // A name that passes the local check can still be refused by the server; only then
            // does an OK check produce an error. A null result lets the counter show instead, for
            // example count 12 against the max.
            NameCheck.OK -> if (rename.serverRejected) Copy.t("chat.groupRenameInvalid") else null
        }
        // Tapping outside the dialog and pressing Cancel both call cancelRename. Save needs both
        // the model's canSave and a non-busy state.
        AlertDialog(
            onDismissRequest = { model.cancelRename() },
            title = { Text(Copy.t("chat.groupRenameTitle")) },
            text = {
                OutlinedTextField(
                    value = rename.draft,
                    onValueChange = { model.setRenameDraft(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(Copy.t("chat.groupRenameTitle")) },
                    singleLine = true,
                    isError = nameError != null,
                    supportingText = {
                        Text(
                            nameError ?: Copy.t(
                                "chat.groupRenameCounter",
                                "count" to rename.length.toString(),
                                "max" to Limits.GROUP_NAME_MAX.toString(),
                            ),
                        )
                    },
                )
            },
            confirmButton = {
                PrimaryButton(
                    Copy.t("chat.groupRenameSave"),
                    onClick = { scope.launch { model.submitRename() } },
                    enabled = rename.canSave && !state.busy,
                )
            },
            dismissButton = { GhostButton(Copy.t("chat.groupConfirmCancel"), { model.cancelRename() }) },
        )
    }

    // Confirm dialog: leave / kick / transfer.
    state.confirm?.let { confirm ->
        val who = confirm.target?.displayName?.ifBlank { Copy.t("home.unnamed") }
            ?: Copy.t("home.unnamed")
        // The kick and transfer titles name the target. A missing target or a blank display name
        // falls back to the unnamed label, while the leave title needs no name.
        val (title, body) = when (confirm.kind) {
            ConfirmKind.LEAVE -> Copy.t("chat.groupLeaveTitle") to Copy.t("chat.groupLeaveBody")
            ConfirmKind.KICK -> Copy.t("chat.groupKickTitle", "name" to who) to Copy.t("chat.groupKickBody")
            ConfirmKind.TRANSFER -> Copy.t("chat.groupTransferTitle", "name" to who) to Copy.t("chat.groupTransferBody")
        }
        // The label on the destructive button repeats the action word that is used on the member
        // row buttons.
        val confirmLabel = when (confirm.kind) {
            ConfirmKind.LEAVE -> Copy.t("chat.groupLeave")
            ConfirmKind.KICK -> Copy.t("chat.groupKick")
            ConfirmKind.TRANSFER -> Copy.t("chat.groupTransfer")
        }
        // An outside tap and Cancel both only dismiss. The action itself runs only from the
        // error-tinted button, whose 48dp minimum height keeps it a full touch target.
        AlertDialog(
            onDismissRequest = { model.dismissConfirm() },
            title = { Text(title) },
            text = { Text(body) },
            // Cancel is the primary button; the destructive action sits in
            // the dismiss slot, tinted with the error colour.
            confirmButton = {
                PrimaryButton(
                    Copy.t("chat.groupConfirmCancel"),
                    onClick = { model.dismissConfirm() },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { scope.launch { model.confirm() } },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(confirmLabel, color = MaterialTheme.colorScheme.error) }
            },
        )
    }
}

/**
 * One member line. Tapping the avatar and name opens the profile; badges mark the owner and the
 * current user, and the action buttons follow the model's permissions. Never skipped: those read the
 * model's current room, which is no parameter, so an owner change alone still redraws the row.
 */
@NonSkippableComposable
@Composable
internal fun MemberRow(
    model: GroupMembersModel,
    p: Peer,
    busy: Boolean,
    onOpen: () -> Unit,
    onKick: () -> Unit,
    onTransfer: () -> Unit,
) {
    // This comparison only drives the "me" badge. Whether kick or transfer buttons appear is
    // decided by the model's checks.
    val isMine = p.userId == model.myUserId
    // A blank display name is shown as the unnamed label, both as the text and in the
    // accessibility description.
    val name = p.displayName.ifBlank { Copy.t("home.unnamed") }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp)
                .padding(horizontal = 3 * spaceUnit, vertical = spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2 * spaceUnit),
        ) {
            // The same string is used as the click label and as the merged content description, so
            // the avatar and name are read as one button.
            val openDesc = Copy.t("chat.profileOpenDesc", "name" to name)
            Row(
                modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                    .clickable(onClickLabel = openDesc, role = Role.Button, onClick = onOpen)
                    .semantics(mergeDescendants = true) { contentDescription = openDesc },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2 * spaceUnit),
            ) {
                // The remote avatar needs both the flag and a version; if either is missing, the
                // initial-letter avatar is drawn instead.
                if (p.hasAvatar && p.avatarVersion != null) {
                    ProfileAvatar(p.displayName, p.userId, p.avatarVersion, size = AVATAR_DP)
                } else {
                    Avatar(p.displayName, AVATAR_DP)
                }
                Text(
                    name,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The crown icon has no description because the badge text next to it already says who
            // the owner is.
            if (model.isOwner(p.userId)) {
                Icon(GroupInfoIcons.owner, contentDescription = null, modifier = Modifier.size(2 * spaceUnit), tint = EvoTheme.extra.accentText)
                Text(Copy.t("chat.groupOwnerBadge"), color = EvoTheme.extra.accentText, style = MaterialTheme.typography.labelMedium)
            }
            if (isMine) {
                Text(Copy.t("chat.groupMe"), color = EvoTheme.extra.textSecondary, style = MaterialTheme.typography.labelMedium)
            }
            // The buttons appear per member from the model's rules and are disabled while the
            // model is busy, so a second action cannot start before the first one ends.
            if (model.canTransfer(p.userId)) {
                GhostButton(Copy.t("chat.groupTransfer"), onTransfer, enabled = !busy)
            }
            if (model.canKick(p.userId)) {
                GhostButton(Copy.t("chat.groupKick"), onKick, enabled = !busy)
            }
        }
        HorizontalDivider(color = EvoTheme.extra.divider)
    }
}

/**
 * Shows the group title, a rename button when it is allowed, and whether the group is owner-run or
 * free, all read from the state's room.
 */
@Composable
private fun GroupHeader(model: GroupMembersModel, st: GroupMembersState, onRename: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 3 * spaceUnit, vertical = 2 * spaceUnit),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(GROUP_HEADER_AVATAR).clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(GroupInfoIcons.group, contentDescription = null, modifier = Modifier.size(GROUP_HEADER_AVATAR / 2), tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        Row(
            modifier = Modifier.padding(top = 2 * spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets a long title take the remaining width while keeping the rename
            // button visible at the end of the row.
            Text(
                roomTitle(st.room),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
            // The button exists only when renaming is allowed and is disabled while busy. Its tap
            // goes to onRename, which opens the dialog state in the model.
            if (model.canRename()) {
                IconButton(onClick = onRename, modifier = Modifier.minTarget(), enabled = !st.busy) {
                    Icon(Copy.icon("rename"), contentDescription = Copy.t("chat.groupRename"))
                }
            }
        }
        // GroupRules decides the group kind from the room itself, not from who the current user
        // is.
        val kindKey = if (GroupRules.isOwnerGroup(st.room)) "chat.groupTypeOwned" else "chat.groupTypeFree"
        Text(Copy.t(kindKey), color = EvoTheme.extra.textSecondary, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * A full-width tappable row with at least 72dp height. Its icon is sized like a member avatar, so
 * action rows line up with member rows.
 */
@Composable
private fun ActionRow(icon: ImageVector, label: String, tint: Color, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 3 * spaceUnit, vertical = spaceUnit),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2 * spaceUnit),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(AVATAR_DP), tint = tint)
        Text(label, color = tint, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Fallback avatar: the name's first character in a circle, or a group icon when the name is blank.
 */
@Composable
private fun Avatar(name: String, size: Dp) {
    // Using a code point keeps a character outside the Basic Multilingual Plane, made of two
    // UTF-16 units, whole. "  Ana" gives "A". A blank name becomes null, and orEmpty then turns it
    // into an empty string.
    val initial = name.trim().ifEmpty { null }?.codePointAt(0)?.let { String(Character.toChars(it)) }.orEmpty()
    Box(modifier = Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
        if (initial.isEmpty()) {
            Icon(GroupInfoIcons.group, contentDescription = null, modifier = Modifier.size(size / 2), tint = MaterialTheme.colorScheme.onPrimaryContainer)
        } else {
            Text(initial, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * The invite panel body switches on st.invite. It has its own coroutine scope for invite calls,
 * while a retry goes through the caller's callback so that openInvite reloads the friend list.
 */
@Composable
private fun InvitePanel(model: GroupMembersModel, st: GroupMembersState, onOpenRetry: () -> Unit) {
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 3 * spaceUnit)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Copy.t("chat.groupInviteTitle"), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            // Closing goes back to CLOSED, and the caller then drops this item and shows the
            // invite action row again.
            GhostButton(Copy.t("chat.groupInviteClose"), { model.closeInvite() })
        }
        when (st.invite) {
            InviteUi.LOADING -> StatusText(Copy.t("chat.groupFriendsLoading"))
            InviteUi.ERROR -> Column(verticalArrangement = Arrangement.spacedBy(2 * spaceUnit)) {
                AlertText(Copy.t("chat.groupFriendsError"))
                PrimaryButton(Copy.t("home.retry"), onOpenRetry)
            }
            InviteUi.READY -> {
                // invitable() is computed again on each recomposition, so the list reflects
                // invites that have already gone through.
                val candidates = model.invitable()
                // When no friend is left to invite, a hint is shown; the forEach below then draws
                // nothing.
                if (candidates.isEmpty()) {
                    Text(Copy.t("chat.groupInviteNone"), color = EvoTheme.extra.textSecondary)
                }
                // The candidates are laid out eagerly inside a single lazy item, not as separate
                // lazy items. Each row is disabled while the model is busy.
                candidates.forEach { f ->
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .clickable(enabled = !st.busy) { scope.launch { model.invite(f.userId) } },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(f.displayName, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
            // The caller never shows the panel in this state; the branch only makes the when
            // exhaustive.
            InviteUi.CLOSED -> Unit
        }
        HorizontalDivider(color = EvoTheme.extra.divider)
    }
}
