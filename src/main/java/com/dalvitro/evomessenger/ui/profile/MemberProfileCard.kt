/*
 * Shows a group member's profile as a dialog driven by MemberProfileModel. The top-level card
 * collects the model's card state and the chat-start state, starts loading once per model
 * instance, and passes both states down to the body. The body draws the avatar, the name and a
 * section chosen by the load state; once ready, the relation area offers actions that run as
 * coroutines in the card's remembered scope. When the card state sets aliasOpen, a rename dialog
 * is drawn over the card, and the busy flags aliasSaving, adding and STARTING disable their
 * buttons while that work runs.
 */
package com.dalvitro.evomessenger.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dalvitro.evomessenger.chat.AliasRules
import com.dalvitro.evomessenger.chat.StartChatState
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.ui.AlertText
import com.dalvitro.evomessenger.ui.EvoTheme
import com.dalvitro.evomessenger.ui.GhostButton
import com.dalvitro.evomessenger.ui.PrimaryButton
import com.dalvitro.evomessenger.ui.StatusText
import com.dalvitro.evomessenger.ui.friends.ProfileAvatar
import com.dalvitro.evomessenger.ui.spaceUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Profile card for a group member. Pure presentation over [MemberProfileModel].
 */
@Composable
fun MemberProfileCard(
    model: MemberProfileModel,
    fallbackName: String,
    onClose: () -> Unit,
) {
    // Each emission of the model's state flow recomposes the card, so every child reads this
    // snapshot rather than querying the model for state.
    val cardState by model.state.collectAsState()
    val startState by model.chats.state.collectAsState()
    // The scope follows this composition, so saves, adds, retries and chat starts launched from
    // buttons are cancelled if the card leaves the screen.
    val scope = rememberCoroutineScope()
    // Load the card when it opens; re-keyed only if the model instance changes.
    LaunchedEffect(model) {
        model.load()
    }
    val profile = cardState.profile
    // The name falls back in two steps: a non-blank profile name wins, then a non-blank
    // fallbackName, then the localized unnamed text. For example, a null profile with fallbackName
    // "  " shows Copy.t("home.unnamed").
    val displayName = profile?.displayName?.takeIf { it.isNotBlank() }
        ?: fallbackName.ifBlank { Copy.t("home.unnamed") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { GhostButton(Copy.t("chat.profileClose"), onClick = onClose) },
        title = { Text(Copy.t("chat.profileTitle")) },
        text = {
            MemberProfileCardBody(
                model = model,
                name = displayName,
                st = cardState,
                start = startState,
                scope = scope,
            )
        },
    )
    // The alias editor opens on top of the profile card.
    if (cardState.aliasOpen) {
        // The dialog is a sibling of the card dialog, not a child, so both stay composed and share
        // the same cardState snapshot.
        AliasDialog(model, cardState, scope)
    }
}

/**
 * Rename dialog for one member. The draft is clipped by [AliasRules] as it is typed.
 */
@Composable
private fun AliasDialog(
    model: MemberProfileModel,
    cardState: ProfileCardState,
    scope: CoroutineScope,
) {
    // The draft is seeded from aliasInitial only when the dialog enters composition, so a change
    // to that value while the dialog is open does not overwrite typing. Closing and reopening the
    // dialog seeds it again. The save lambda below is remembered only on scope and model, but it
    // reads draft through this state when clicked, so it sends the latest text.
    var draft by remember { mutableStateOf(model.aliasInitial()) }
    // Both the outside-tap dismiss and the cancel button route here, so either one closes the
    // editor through the model.
    val dismiss = remember(model) { { model.closeAlias() } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            val saveLabel = if (cardState.aliasSaving) Copy.t("chat.aliasSaving") else Copy.t("chat.aliasSave")
            val onSave: () -> Unit = remember(scope, model) { { scope.launch { model.saveAlias(draft) } } }
            PrimaryButton(
                text = saveLabel,
                onClick = onSave,
                enabled = !cardState.aliasSaving,
            )
        },
        dismissButton = {
            GhostButton(
                text = Copy.t("chat.aliasCancel"),
                onClick = dismiss,
            )
        },
        title = { Text(Copy.t("chat.aliasTitle")) },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(spaceUnit)) {
                Text(
                    text = Copy.t("chat.aliasHint"),
                    color = EvoTheme.extra.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The field stores only what AliasRules.clip returns. The supporting line shows
                // the localized error while aliasError is set; otherwise it shows a counter, so a
                // five-unit draft reads "5 / " followed by AliasRules.MAX.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = AliasRules.clip(it) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(Copy.t("chat.aliasInputLabel")) },
                    isError = cardState.aliasError != null,
                    supportingText = {
                        Text(
                            cardState.aliasError?.let { Copy.t(AliasRules.errorKey(it)) }
                                ?: "${AliasRules.length(draft)} / ${AliasRules.MAX}",
                        )
                    },
                )
                // Reset appears only when the model reports an existing alias. Like save, it is
                // disabled while aliasSaving is true.
                if (model.hasAlias()) {
                    val onReset: () -> Unit = remember(scope, model) { { scope.launch { model.resetAlias() } } }
                    GhostButton(
                        text = Copy.t("chat.aliasReset"),
                        enabled = !cardState.aliasSaving,
                        onClick = onReset,
                    )
                }
            }
        },
    )
}

/**
 * Draws the card's contents from states passed in by the caller rather than collecting them
 * itself. Name resolution is left to the caller; actions launch in the given scope.
 */
@Composable
fun MemberProfileCardBody(
    model: MemberProfileModel,
    name: String,
    st: ProfileCardState,
    start: StartChatState,
    scope: CoroutineScope,
) {
    val profile = st.profile
    // The avatar's user id and version are passed only when the profile has an avatar and a
    // non-null version; otherwise ProfileAvatar receives nulls for both.
    val avatarTarget = profile?.takeIf { it.hasAvatar && it.avatarVersion != null }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(spaceUnit * 2),
    ) {
        // Merging descendants makes the avatar one accessibility node, described by the localized
        // text that carries the member's name.
        Box(modifier = Modifier.semantics(mergeDescendants = true) {
            contentDescription = Copy.t("chat.profileAvatarDesc", "name" to name)
        }) {
            ProfileAvatar(
                displayName = name,
                avatarUserId = avatarTarget?.userId,
                avatarVersion = avatarTarget?.avatarVersion,
                size = 72.dp,
            )
        }
        Text(
            text = name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
        )
        // When an alias is shown, the member's own name is listed beneath it.
        val originalName = profile?.originalDisplayName?.takeIf { it.isNotBlank() }
        if (originalName != null) {
            Text(
                text = Copy.t("chat.aliasOriginal", "name" to originalName),
                color = EvoTheme.extra.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Only READY shows the status message and the relation area. The loading and error states
        // show just their message, plus a retry button on error.
        when (st.load) {
            CardLoad.LOADING -> StatusText(Copy.t("chat.profileLoading"))
            CardLoad.ERROR -> {
                // A specific error key from the state is preferred; otherwise the generic failure
                // text is shown.
                AlertText(Copy.t(st.errorKey ?: "chat.profileFailed"))
                // Retry runs the same load used when the card opens, in the card's scope.
                val retry: () -> Unit = remember(scope, model) { { scope.launch { model.load() } } }
                GhostButton(Copy.t("home.retry"), onClick = retry)
            }
            CardLoad.READY -> {
                val statusMessage = profile?.statusMessage?.takeIf { it.isNotBlank() }
                if (statusMessage != null) {
                    Text(
                        text = statusMessage,
                        color = EvoTheme.extra.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Hoisted so RelationArea receives stable callbacks.
                val onChat: () -> Unit = remember(scope, model) { { scope.launch { model.chat() } } }
                val onAdd: () -> Unit = remember(scope, model) { { scope.launch { model.add() } } }
                RelationArea(model, st, start, onChat, onAdd)
            }
        }
    }
}

/**
 * Shows the relation label, then the add, alias and chat buttons, then a notice and any start-chat
 * failure. Which buttons appear is decided by the model's can-checks, not by the relation value
 * directly.
 */
@Composable
private fun RelationArea(
    model: MemberProfileModel,
    cardState: ProfileCardState,
    startState: StartChatState,
    onChat: () -> Unit,
    onAdd: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = spaceUnit),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(spaceUnit),
    ) {
        when (cardState.relation) {
            Relation.SELF -> Text(Copy.t("chat.groupMe"), color = EvoTheme.extra.textSecondary)
            Relation.FRIEND -> Text(
                Copy.t("chat.profileFriend"),
                color = EvoTheme.extra.accentText,
                style = MaterialTheme.typography.labelLarge,
            )
            Relation.REQUEST_SENT -> StatusText(Copy.t("chat.profileRequestSent"))
            Relation.REQUEST_RECEIVED -> StatusText(Copy.t("chat.profileRequestReceived"))
            // These relations show no label; any buttons still depend on the model's checks below.
            Relation.NO_FRIENDS_FEATURE,
            Relation.NONE,
            -> {}
        }
        // While adding, the label changes and the button is disabled, so a second tap cannot
        // launch another add.
        if (model.canAdd()) {
            PrimaryButton(
                text = if (cardState.adding) Copy.t("chat.profileAdding") else Copy.t("chat.profileAddFriend"),
                onClick = onAdd,
                enabled = !cardState.adding,
            )
        }
        // Opens the alias editor on top of the card.
        if (model.canAlias()) {
            // Opening the editor only changes model state, so no coroutine is needed, unlike the
            // other actions.
            val onAlias = remember(model) { { model.openAlias() } }
            GhostButton(text = Copy.t("chat.aliasButton"), onClick = onAlias)
        }
        // The chat button shows a starting label and is disabled while the shared start state is
        // STARTING.
        if (model.canChat()) {
            PrimaryButton(
                text = if (startState == StartChatState.STARTING) Copy.t("chat.starting") else Copy.t("chat.profileChat"),
                onClick = onChat,
                enabled = startState != StartChatState.STARTING,
            )
        }
        val notice = cardState.notice
        if (notice != null) {
            // The companion maps the notice to its text key, and isFailure picks alert styling
            // over plain status styling.
            val key = MemberProfileModel.noticeKey(notice)
            if (MemberProfileModel.isFailure(notice)) AlertText(Copy.t(key)) else StatusText(Copy.t(key))
        }
        // Start-chat failures.
        when (startState) {
            // Only NOT_FOUND and NETWORK produce text here; any other start state adds nothing.
            StartChatState.NOT_FOUND -> AlertText(Copy.t("chat.startNotFound"))
            StartChatState.NETWORK -> AlertText(Copy.t("chat.startNetwork"))
            else -> Unit
        }
    }
}
