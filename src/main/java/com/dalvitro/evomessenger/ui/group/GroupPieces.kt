package com.dalvitro.evomessenger.ui.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.ui.friends.ProfileAvatar

/** Icons of the group info screen. */
object GroupInfoIcons {
    val personAdd: ImageVector get() = Icons.Filled.PersonAdd
    val leave: ImageVector get() = Icons.AutoMirrored.Filled.Logout
    val owner: ImageVector get() = Icons.Filled.Star
    val group: ImageVector get() = Icons.Filled.Group
}

/** The icon of a group action by name; "rename" is the only one. */
fun Copy.icon(name: String): ImageVector = when (name) {
    "rename" -> Icons.Filled.Edit
    else -> error("unknown icon $name")
}

/** The label of the new group's name field. */
fun createGroupLabel(): String = Copy.t("chat.groupNameLabel")

/** A friend's avatar in the group member picker, [size] in dp. */
@Composable
fun PerUserAvatar(name: String, friend: Friend, size: Int) {
    ProfileAvatar(name, friend.userId, friend.avatarVersion.takeIf { friend.hasAvatar }, size.dp)
}
