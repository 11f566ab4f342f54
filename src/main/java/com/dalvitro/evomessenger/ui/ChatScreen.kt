/*
 * Renders one room's conversation: a header with back, optional avatar and profile entry, title,
 * member count and connection status, then a load-state message, a keyed lazy timeline with a
 * jump-to-latest button, and a composer. ChatScreen wraps ChatScreenBody in key(room.roomId), so
 * the remembered draft, error flag, retry counter and list state start fresh for each room. The
 * body reads this room's slice of client.state, opens the room on entry and on each retry, and
 * closes it when the body leaves composition. Sends go through client.send, and the draft clears
 * only when that call returns true.
 */
package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dalvitro.evomessenger.Limits
import com.dalvitro.evomessenger.chat.ChatClient
import com.dalvitro.evomessenger.chat.ConversationRow
import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.chat.RoomLoad
import com.dalvitro.evomessenger.chat.conversationRows
import com.dalvitro.evomessenger.chat.roomTitle
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.ui.friends.ProfileAvatar
import com.dalvitro.evomessenger.ui.profile.ProfileEntryRules
import kotlinx.coroutines.launch

/**
 * The conversation view: a bubble timeline plus a composer. It only renders the local projection
 * of the room and issues sends; the typed [text] lives in plain Compose [remember] state.
 */
@Composable
fun ChatScreen(
    client: ChatClient,
    room: Room,
    myUserId: String?,
    onBack: () -> Unit,
    onOpenMembers: (() -> Unit)? = null,
    onOpenProfile: ((userId: String, display: String) -> Unit)? = null,
) {
    // Keyed by room so that switching rooms resets all per-room state.
    key(room.roomId) {
        ChatScreenBody(client, room, myUserId, onBack, onOpenMembers, onOpenProfile)
    }
}

@Composable
private fun ChatScreenBody(
    client: ChatClient,
    room: Room,
    myUserId: String?,
    onBack: () -> Unit,
    onOpenMembers: (() -> Unit)?,
    onOpenProfile: ((userId: String, display: String) -> Unit)?,
) {
    // collectAsState recomposes on every new client.state value. A room missing from state.rooms
    // is treated as LOADING with no bubbles, so the loading text shows until the client adds it.
    val state by client.state.collectAsState()
    val roomState = state.rooms[room.roomId]
    val bubbles = roomState?.bubbles ?: emptyList()
    val load = roomState?.load ?: RoomLoad.LOADING

    var text by remember { mutableStateOf("") }
    // Set only by the send click and cleared only by a later send that passes the length check.
    // Editing the text does not clear it.
    var tooLong by remember { mutableStateOf(false) }
    // Used only as a LaunchedEffect key. Each increment cancels the running effect and calls
    // openRoom again.
    var retry by remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    // Rows are rebuilt only when bubbles, room or myUserId change by equality. Otherwise the
    // cached list is reused across recompositions.
    val rows = remember(bubbles, room, myUserId) { conversationRows(bubbles, room, myUserId) }

    // (Re)open the room on entry and whenever the retry button is pressed.
    LaunchedEffect(room.roomId, retry) { client.openRoom(room.roomId) }
    // onDispose also runs when the outer key changes room, so each room's closeRoom pairs with its
    // open. A retry reopens without a close in between.
    DisposableEffect(room.roomId) { onDispose { client.closeRoom(room.roomId) } }

    // The last row's key and whether I sent it drive the jump-to-latest state.
    val lastKey = rows.lastOrNull()?.key
    // True only when the final row is a Message marked mine. Any other row kind, or an empty list,
    // gives false.
    val lastIsMe = (rows.lastOrNull() as? ConversationRow.Message)?.mine == true
    // The hasNew flag and jumpToLatest from this object drive the jump button over the timeline.
    val scroll = rememberLatestScroll(listState, lastKey, lastIsMe)
    // jumpToLatest is launched in this composition-bound scope from the click, so it is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // imePadding lifts the whole column, composer included, above the soft keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        // Top bar: back button, optional avatar, room title and connection indicator.
        Row(
            Modifier.fillMaxWidth().padding(3 * spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackIconButton(Copy.t("chat.back"), onBack)
            // The pair is (userId, display name). It is requested only when a profile callback
            // exists. Null means no avatar is shown and the title is not tappable.
            val profileTarget = if (onOpenProfile != null) ProfileEntryRules.headerTarget(room) else null
            // The same modifier goes on both the avatar box and the title text, so either one
            // opens the profile with the same label.
            val titleModifier = if (profileTarget != null) {
                val desc = Copy.t("chat.profileOpenDesc", "name" to profileTarget.second)
                Modifier.minTarget()
                    .clickable(onClickLabel = desc, role = Role.Button) {
                        // profileTarget is non-null only when onOpenProfile is, so this call
                        // always fires. The safe call only satisfies the nullable type inside the
                        // lambda.
                        onOpenProfile?.invoke(profileTarget.first, profileTarget.second)
                    }
                    .semantics { contentDescription = desc }
            } else {
                Modifier
            }
            if (profileTarget != null) {
                Box(titleModifier, contentAlignment = Alignment.Center) {
                    // avatarVersion is passed only when the peer reports hasAvatar; otherwise it
                    // is null.
                    ProfileAvatar(
                        displayName = profileTarget.second,
                        avatarUserId = room.peer?.userId,
                        avatarVersion = room.peer?.avatarVersion?.takeIf { room.peer?.hasAvatar == true },
                        size = 40.dp,
                    )
                }
                Spacer(Modifier.width(spaceUnit))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    text = roomTitle(room),
                    modifier = titleModifier.wrapContentHeight(Alignment.CenterVertically),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The count line appears only for groups whose member list is non-empty.
                if (GroupRules.isGroup(room) && room.members.isNotEmpty()) {
                    Text(
                        text = Copy.t("chat.groupMemberCount", "count" to room.members.size.toString()),
                        style = MaterialTheme.typography.labelMedium,
                        color = EvoTheme.extra.textSecondary,
                    )
                }
            }
            ConnectionDot(state.status)
            // The members button needs both a callback and a group room. Direct rooms never show
            // it, even when a callback is given.
            if (onOpenMembers != null && GroupRules.isGroup(room)) {
                IconButton(onClick = onOpenMembers, modifier = Modifier.minTarget()) {
                    MembersIcon()
                }
            }
        }
        ConnectionBand(state.status)

        // LOADING and ERROR render above the timeline box. READY with no bubbles shows the empty
        // text. The timeline box below is laid out in every state.
        when (load) {
            RoomLoad.LOADING -> StatusText(Copy.t("chat.loading"), Modifier.padding(3 * spaceUnit))
            RoomLoad.ERROR -> Column(
                Modifier.padding(3 * spaceUnit),
                verticalArrangement = Arrangement.spacedBy(2 * spaceUnit),
            ) {
                AlertText(Copy.t("chat.error"))
                // Bumping retry changes the LaunchedEffect key, which triggers a fresh openRoom
                // for the same room.
                PrimaryButton(Copy.t("home.retry"), { retry += 1 })
            }
            RoomLoad.READY -> if (bubbles.isEmpty()) {
                Text(
                    text = Copy.t("chat.empty"),
                    modifier = Modifier.padding(3 * spaceUnit),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        Box(
            Modifier.weight(1f).fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 3 * spaceUnit),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Keys let LazyColumn keep item state and scroll position when rows are inserted.
                // Keys must be unique within rows, or LazyColumn throws.
                items(rows, key = { it.key }) { row ->
                    ConversationRowItem(row, onOpenProfile, room, client)
                }
            }
            // The button is overlaid at the bottom of the timeline box, not placed in the column
            // flow, so it covers the last rows while shown.
            if (scroll.hasNew) {
                val jumpLabel = Copy.t("chat.newMessages") + " ↓"
                PrimaryButton(
                    text = jumpLabel,
                    onClick = { scope.launch { scroll.jumpToLatest() } },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(2 * spaceUnit),
                )
            }
        }

        if (tooLong) {
            AlertText(Copy.t("chat.tooLong"), Modifier.padding(horizontal = 3 * spaceUnit))
        }
        Row(
            Modifier.fillMaxWidth().padding(3 * spaceUnit),
            horizontalArrangement = Arrangement.spacedBy(spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                placeholder = { ChatInputPlaceholder() },
                shape = RoundedCornerShape(28.dp),
            )
            PrimaryButton(
                text = Copy.t("chat.send"),
                onClick = {
                    // No phantom message: the client reports failure and we keep the typed text
                    // for retry.
                    if (text.length > Limits.MESSAGE_TEXT_MAX) {
                        tooLong = true
                    } else {
                        tooLong = false
                        // On a false return the draft is kept and no message is added locally, so
                        // pressing send again retries the same text.
                        if (client.send(room.roomId, text)) text = ""
                    }
                },
                enabled = text.isNotBlank(),
            )
        }
    }
}
