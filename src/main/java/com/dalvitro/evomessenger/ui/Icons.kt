/*
 * Collects the Material icon vectors used by the tab bar, the settings screens and the chat
 * header. EvoIcons maps a Tab to its icon. SettingsIcons names the vectors the settings rows use.
 * MembersIcon draws the group-members icon with a localized description.
 */
package com.dalvitro.evomessenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.dalvitro.evomessenger.design.Copy

/** Icons of the bottom navigation tabs. */
object EvoIcons {
    /**
     * A when expression without else must cover every Tab value, so adding a tab fails to compile
     * until it gets an icon here.
     */
    fun of(tab: Tab): ImageVector = when (tab) {
        Tab.CHATS -> Icons.AutoMirrored.Filled.Chat
        Tab.FRIENDS -> Icons.Filled.People
        Tab.SETTINGS -> Icons.Filled.Settings
    }
}

/** Icons of the settings rows, the account card and the avatar fallback. */
object SettingsIcons {
    /**
     * These are getters rather than stored vals, so the object holds no vectors of its own and
     * each read goes to the Icons property.
     */
    val chevronRight: ImageVector get() = Icons.Filled.ChevronRight
    val logout: ImageVector get() = Icons.AutoMirrored.Filled.Logout
    val person: ImageVector get() = Icons.Filled.Person
    val wifi: ImageVector get() = Icons.Filled.Wifi
    val info: ImageVector get() = Icons.Filled.Info
    val description: ImageVector get() = Icons.Filled.Description
    val lock: ImageVector get() = Icons.Filled.Lock
    val bugReport: ImageVector get() = Icons.Filled.BugReport
    val download: ImageVector get() = Icons.Filled.Download
    val systemUpdate: ImageVector get() = Icons.Filled.SystemUpdate
    val notifications: ImageVector get() = Icons.Filled.Notifications
}

/** The chat header's group-members button icon. */
@Composable
fun MembersIcon() {
    // The description comes from Copy, so screen readers announce the members action in the
    // current language.
    Icon(Icons.Filled.Group, contentDescription = Copy.t("chat.groupOpenMembers"))
}
