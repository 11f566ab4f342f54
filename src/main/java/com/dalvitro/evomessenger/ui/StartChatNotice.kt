/*
 * Shows a full-width, padded notice for starting a chat, recomposing whenever the controller's
 * state flow emits: status text while starting, alert text for not-found and network failures, and
 * nothing when idle.
 */
package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.times

import com.dalvitro.evomessenger.chat.StartChatController
import com.dalvitro.evomessenger.chat.StartChatState
import com.dalvitro.evomessenger.design.Copy

@Composable
fun StartChatNotice(
    controller: StartChatController,
    modifier: Modifier = Modifier,
) {
    val state by controller.state.collectAsState()
    // One modifier, padded by three times spaceUnit, is shared by every visible branch.
    val md = modifier.fillMaxWidth().padding(3 * spaceUnit)
    when (state) {
        // IDLE composes nothing, so the notice takes no space.
        StartChatState.IDLE -> Unit
        StartChatState.STARTING -> StatusText(Copy.t("chat.starting"), md)
        StartChatState.NOT_FOUND -> AlertText(Copy.t("chat.startNotFound"), md)
        StartChatState.NETWORK -> AlertText(Copy.t("chat.startNetwork"), md)
    }
}
