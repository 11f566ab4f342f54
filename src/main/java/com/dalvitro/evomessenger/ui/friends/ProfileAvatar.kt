package com.dalvitro.evomessenger.ui.friends

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.ui.AvatarCircle
import com.dalvitro.evomessenger.ui.AvatarRules
import com.dalvitro.evomessenger.ui.LocalAvatarLoader

/**
 * A person's avatar: their photo through [LocalAvatarLoader] when [AvatarRules.wantsPhoto] says
 * there is one, the initial fallback of [AvatarCircle] until then or without one.
 */
@Composable
fun ProfileAvatar(displayName: String, avatarUserId: String?, avatarVersion: Long?, size: Dp) {
    val loader = LocalAvatarLoader.current
    var photo by remember(avatarUserId, avatarVersion) {
        mutableStateOf(if (avatarUserId != null && avatarVersion != null) loader?.cached(avatarUserId, avatarVersion) else null)
    }
    LaunchedEffect(loader, avatarUserId, avatarVersion) {
        if (loader != null && AvatarRules.wantsPhoto(avatarUserId, avatarVersion) && photo == null) {
            photo = loader.load(avatarUserId!!, avatarVersion!!)
        }
    }
    AvatarCircle(name = displayName, bitmap = photo, size = size)
}

/** The avatar of a friends-list row; a request row has no [friend] and shows the initial. */
@Composable
fun FriendAvatar(name: String, friend: Friend?) {
    ProfileAvatar(
        displayName = name,
        avatarUserId = friend?.userId,
        avatarVersion = friend?.avatarVersion?.takeIf { friend.hasAvatar },
        size = AvatarRules.LIST_DP.dp,
    )
}

/** Icons of the friends tab's states and entries. */
object FriendIcons {
    val error: ImageVector get() = Icons.Filled.Error
    val cloudOff: ImageVector get() = Icons.Filled.CloudOff
    val search: ImageVector get() = Icons.Filled.Search
    val people: ImageVector get() = Icons.Filled.People
}
