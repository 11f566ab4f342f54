/*
 * Builds the contacts screen: creates a FriendsModel over api and onSignedOut, then hands it, with
 * the callbacks and refreshKey, to FriendsScreen.
 */
package com.dalvitro.evomessenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalvitro.evomessenger.chat.FriendsApi
import com.dalvitro.evomessenger.ui.friends.FriendsModel
import com.dalvitro.evomessenger.ui.friends.FriendsScreen

/**
 * The "contacts" screen, wired to [FriendsScreen] with a [FriendsModel] built over [api].
 */
@Composable
fun FriendsHost(
    api: FriendsApi,
    onSignedOut: suspend () -> Unit,
    onStartChatWith: (String) -> Unit = {},
    onSearchPhone: (() -> Unit)? = null,
    onOpenQr: (() -> Unit)? = null,
    refreshKey: Int = 0,
    onOpenProfile: ((String, String) -> Unit)? = null,
) {
    // Kept across recompositions and rebuilt only when api changes; a later onSignedOut alone does
    // not replace the one the model captured.
    val model = remember(api) { FriendsModel(api, onSignedOut) }
    FriendsScreen(
        model,
        onStartChatWith,
        onSearchPhone = onSearchPhone,
        onOpenQr = onOpenQr,
        refreshKey = refreshKey,
        onOpenProfile = onOpenProfile,
    )
}
