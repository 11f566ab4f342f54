/*
 * Shows the room list in one of four states: loading, error, empty or list. A LaunchedEffect keyed
 * on refreshTick and a local retry counter loads the rooms, and ChatListModel.after picks the
 * state from the result. The body switches on that state. In the list state, ChatListModel.items
 * turns the rooms and the cleared-unread set into RoomItems, which RoomRow draws. A tap maps the
 * item back to its Room by roomId.
 */
package com.dalvitro.evomessenger.ui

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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.chat.ChatApi
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.design.DesignTokens
import com.dalvitro.evomessenger.ui.friends.ProfileAvatar
import kotlinx.coroutines.CancellationException

/**
 * The Chats tab: the room list from [ChatApi.listRooms], newest activity first, with previews,
 * stamps and unread badges ([ChatListModel]). It reloads when [refreshTick] changes and on retry;
 * a reload keeps the shown list until the new one arrives. A lapsed session goes to
 * [onSignedOut]. The new-group entry shows only when [onNewGroup] is given.
 */
@Composable
fun HomeScreen(
    api: ChatApi,
    onOpenRoom: (Room) -> Unit,
    onSignedOut: suspend () -> Unit,
    onOpenFriends: () -> Unit,
    unreadCleared: Set<String>,
    onNewGroup: (() -> Unit)?,
    refreshTick: Int,
) {
    // Starts as LOADING with no rooms. The remembered values survive recomposition but not leaving
    // composition.
    var state by remember { mutableStateOf(HomeState.LOADING) }
    var rooms by remember { mutableStateOf(emptyList<Room>()) }
    // Incremented only by the retry button, to restart the effect.
    var retry by remember { mutableStateOf(0) }
    // A change to either key cancels a running load and starts a new one.
    LaunchedEffect(refreshTick, retry) {
        // Only a non-list state switches to LOADING, so from IDLE the old list stays on screen.
        // Example: after a successful load the state is IDLE; refreshTick goes from 3 to 4; the
        // list stays until listRooms returns.
        if (state != HomeState.IDLE) state = HomeState.LOADING
        try {
            // If listRooms throws, rooms keeps its previous value.
            val loaded = api.listRooms()
            rooms = loaded
            state = ChatListModel.after(loaded)
        } catch (e: CancellationException) {
            // Rethrown so that a cancellation caused by a key change does not fall into the
            // generic catch and show ERROR.
            throw e
        } catch (_: SignedOut) {
            // A lapsed session leaves state and rooms as they are and runs the suspending
            // onSignedOut inside this effect.
            onSignedOut()
        } catch (_: Exception) {
            // Any other exception shows the error state. From IDLE this replaces the visible list,
            // although rooms still holds it.
            state = HomeState.ERROR
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4 * spaceUnit, vertical = 3 * spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Copy.t("home.title"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Without an onNewGroup callback the header has no button.
            if (onNewGroup != null) GhostButton(Copy.t("chat.groupNew"), onNewGroup)
        }
        when (state) {
            HomeState.LOADING -> StatusText(Copy.t("home.loading"), Modifier.padding(4 * spaceUnit))
            HomeState.ERROR -> Column(
                Modifier.fillMaxWidth().padding(4 * spaceUnit),
                verticalArrangement = Arrangement.spacedBy(2 * spaceUnit),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(ChatListIcons.Error, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                AlertText(Copy.t("home.error"))
                // Incrementing retry changes an effect key, which starts a new load.
                PrimaryButton(Copy.t("home.retry"), { retry += 1 })
            }
            HomeState.EMPTY -> Column(
                Modifier.fillMaxWidth().padding(4 * spaceUnit),
                verticalArrangement = Arrangement.spacedBy(2 * spaceUnit),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(Copy.t("home.empty"), style = MaterialTheme.typography.titleMedium)
                StatusText(Copy.t("home.emptyBody"))
                // An empty list offers a way to the friends tab.
                PrimaryButton(Copy.t("home.emptyAction"), onOpenFriends)
            }
            HomeState.IDLE -> LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by roomId so they keep their identity across reloads. Compose
                // requires these keys to be unique within the list. A tap looks the room up in the
                // current rooms, and nothing happens if it is no longer there.
                items(ChatListModel.items(rooms, unreadCleared), key = { it.roomId }) { item ->
                    RoomRow(item) { rooms.firstOrNull { it.roomId == item.roomId }?.let(onOpenRoom) }
                }
            }
        }
    }
}

/** One room of the list: its icon, title, preview, time and unread badge. */
@Composable
private fun RoomRow(item: RoomItem, onClick: () -> Unit) {
    // The avatar and the group and notice circle share the list size.
    val size = AvatarRules.LIST_DP.dp
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = DesignTokens.LayoutHomeRowMinHeightPx.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 4 * spaceUnit, vertical = 2 * spaceUnit),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3 * spaceUnit),
    ) {
        // INITIAL shows the avatar for avatarUserId. GROUP and NOTICE show a circle filled with
        // primaryContainer that carries their icon.
        when (item.icon) {
            RoomIconKind.INITIAL -> ProfileAvatar(item.title, item.avatarUserId, item.avatarVersion, size)
            RoomIconKind.GROUP, RoomIconKind.NOTICE -> Box(
                Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // No content description, since the title beside the icon already names the room.
                Icon(
                    if (item.icon == RoomIconKind.GROUP) ChatListIcons.Group else ChatListIcons.Notice,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
        // Weight 1f gives the texts the width left over from the icon and the stamp column. Both
        // texts are cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            Text(
                item.preview, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = EvoTheme.extra.textSecondary, style = MaterialTheme.typography.bodyMedium,
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(spaceUnit)) {
            Text(item.stamp, color = EvoTheme.extra.textSecondary, style = MaterialTheme.typography.labelMedium)
            // The badge text is what is drawn. The spoken description uses item.unread, so screen
            // readers get the number itself.
            item.badge?.let { badge ->
                Text(
                    badge,
                    Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary)
                        .padding(horizontal = 2 * spaceUnit)
                        .semantics { contentDescription = Copy.t("home.unreadCount", "count" to item.unread.toString()) },
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
