package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalvitro.evomessenger.chat.ChatApi
import com.dalvitro.evomessenger.chat.ConnState
import com.dalvitro.evomessenger.chat.ConnStatus
import com.dalvitro.evomessenger.chat.FriendsApi
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.design.DesignTokens
import com.dalvitro.evomessenger.update.UpdateNotice
import com.dalvitro.evomessenger.update.UpdateService

/**
 * The signed-in shell: a Material 3 [NavigationBar] under the active section.
 * The active tab is [tab]; [onTab] switches it. The section fills a weighted
 * [Box] above the bar.
 */
@Composable
fun MainShell(
    tab: Tab,
    onTab: (Tab) -> Unit,
    api: ChatApi,
    friendsApi: FriendsApi,
    onOpenRoom: (Room) -> Unit,
    update: UpdateService?,
    notice: UpdateNotice?,
    connection: ConnState,
    /** Connection-status band shown above the tab content. */
    connectionStatus: ConnStatus = ConnStatus.HIDDEN,
    /** Logs out. */
    onLogout: suspend () -> Unit,
    /** Leaves settings. */
    onSettingsBack: () -> Unit,
    /** Clears on-device state once the account is gone. */
    onSignedOut: suspend () -> Unit,
    /** Opens phone search. */
    onSearchPhone: () -> Unit = {},
    /** Opens the QR scanner. */
    onOpenQr: () -> Unit = {},
    /** Starts a chat with the given identity. */
    onStartChatWith: (String) -> Unit = {},
    /** Room ids already read in this session. */
    unreadCleared: Set<String> = emptySet(),
    /** Banner shown above the friends list. */
    startChatNotice: @Composable () -> Unit = {},
    /** New-group action for the chat list. */
    onNewGroup: (() -> Unit)? = null,
    /** Changes to refresh the chat list. */
    roomsRefresh: Int = 0,
    /** Changes to refresh the friends list. */
    friendsRefresh: Int = 0,
    /** Opens a friend's profile. */
    onOpenProfile: ((String, String) -> Unit)? = null,
    /** The signed-in account's profile, shown in settings. */
    profile: AccountProfile? = null,
    profileLoading: Boolean = false,
    profileFailed: Boolean = false,
    onRetryProfile: () -> Unit = {},
    photo: AvatarPhotoModel? = null,
    onFeedback: (() -> Unit)? = null,
    onLicenses: () -> Unit = {},
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Connection-status band above the tab content.
        ConnectionBand(connectionStatus)
        // weight(1f) gives the section all the height left after the status band and the bar are
        // measured. Without it the Box would take the full height and push the bar off screen.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Only the active section is composed. Switching tabs drops the state the other
            // sections held in composition.
            when (tab) {
                // The start-chat banner renders above the friends list.
                Tab.FRIENDS -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Called before FriendsHost so the banner sits above the list. The default
                        // is an empty composable, which takes no space.
                        startChatNotice()
                        FriendsHost(
                            friendsApi, onSignedOut, onStartChatWith, onSearchPhone, onOpenQr,
                            friendsRefresh, onOpenProfile,
                        )
                    }
                }
                Tab.CHATS -> {
                    // remember keeps the same lambda across recompositions, so HomeScreen is not
                    // handed a new callback on every pass. It is rebuilt only when onTab changes.
                    val onFriends = remember(onTab) { { onTab(Tab.FRIENDS) } }
                    // Both this list and FriendsHost receive onSignedOut, so either can clear
                    // on-device state once the account is gone. A change in roomsRefresh is what
                    // asks the list to refresh.
                    HomeScreen(
                        api = api,
                        onOpenRoom = onOpenRoom,
                        onSignedOut = onSignedOut,
                        onOpenFriends = onFriends,
                        unreadCleared = unreadCleared,
                        onNewGroup = onNewGroup,
                        refreshTick = roomsRefresh,
                    )
                }
                Tab.SETTINGS -> {
                    SettingsScreen(update, notice, connection, onLogout, onSettingsBack,
                        profile = profile, onFeedback = onFeedback, onLicenses = onLicenses,
                        profileLoading = profileLoading, profileFailed = profileFailed, onRetryProfile = onRetryProfile, photo = photo)
                }
            }
        }
        // Top-level destinations in a fixed bottom bar.
        NavigationBar(modifier = Modifier.heightIn(min = DesignTokens.LayoutDeclTabsHeightDp.dp)) {
            // One item per entry in Nav.tabs, in that order. An item is selected when it equals
            // tab.
            Nav.tabs.forEach { t ->
                val selected = t == tab
                NavigationBarItem(
                    selected = selected,
                    onClick = remember(onTab, t) { { onTab(t) } },
                    icon = { Icon(EvoIcons.of(t), contentDescription = null) },
                    label = { Text(text = Copy.t(t.labelKey), fontWeight = if (t == tab) FontWeight.Bold else null) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = EvoTheme.colors.onPrimary,
                        selectedTextColor = EvoTheme.colors.onSurface,
                        indicatorColor = EvoTheme.colors.primary,
                        unselectedIconColor = EvoTheme.colors.onSurfaceVariant,
                        unselectedTextColor = EvoTheme.colors.onSurfaceVariant,
                    ),
                    modifier = Modifier.minTarget(),
                )
            }
        }
    }
}
