/*
 * Renders a group-creation form from the CreateGroupModel state flow and sends every edit back to
 * the model; the screen itself keeps only a retry counter. A keyed effect starts the friend load,
 * and what the list area shows depends on state.pick. The friend rows keep a selection cap, and
 * every input locks while state.creating is true. Submitting runs model.submit in a coroutine tied
 * to this composition.
 */
package com.dalvitro.evomessenger.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.GroupType
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.ui.AlertText
import com.dalvitro.evomessenger.ui.BackIconButton
import com.dalvitro.evomessenger.ui.EvoTheme
import com.dalvitro.evomessenger.ui.PrimaryButton
import com.dalvitro.evomessenger.ui.StatusText
import com.dalvitro.evomessenger.ui.spaceUnit

import kotlinx.coroutines.launch

// Group create screen: the name field first, below a two-row type switcher
// and the friends multi-select. The create button stays disabled until
// state.canSubmit. Friend loading is retried by bumping retryNonce.
@Composable
fun CreateGroupScreen(model: CreateGroupModel, onBack: () -> Unit) {
    // Each new state emitted by the model causes a recomposition, so every flag read below comes
    // from the same snapshot.
    val state by model.state.collectAsState()
    // Because it is remembered, the counter survives recomposition but starts again at 0 if the
    // screen leaves composition and comes back.
    var retryNonce by remember { mutableIntStateOf(0) }
    // Coroutines launched here are cancelled when the screen leaves composition, so a submit still
    // in flight stops when the user navigates away.
    val scope = rememberCoroutineScope()
    // The effect runs model.load once for key 0 and again for each new nonce value; a load still
    // running when the key changes is cancelled first.
    LaunchedEffect(retryNonce) { model.load() }

    // Only the READY list takes weight, so in the other pick states the create button sits right
    // under the status content instead of at the bottom.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(3 * spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackIconButton(contentDescription = Copy.t("chat.back"), onClick = onBack)
            // The title's weight fills the width left over after the back button.
            Text(
                text = Copy.t("chat.groupCreateTitle"),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            )
        }

        // Group name field.
        OutlinedTextField(
            value = state.name,
            onValueChange = model::setName,
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 3 * spaceUnit)
                .heightIn(min = 48.dp),
            enabled = !state.creating,
            label = { Text(createGroupLabel()) },
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
        )

        // Two-row type switcher (exactly one active).
        TypeRow(
            type = GroupType.FREE,
            current = state.type,
            titleKey = "chat.groupTypeFree",
            hintKey = "chat.groupTypeFreeHint",
            enabled = !state.creating,
            onPick = { model.setType(it) },
        )
        // Both rows get the same current value, so at most one radio is checked; which one is set
        // only by the model through setType.
        TypeRow(
            type = GroupType.OWNED,
            current = state.type,
            titleKey = "chat.groupTypeOwned",
            hintKey = "chat.groupTypeOwnedHint",
            enabled = !state.creating,
            onPick = { model.setType(it) },
        )

        Text(
            Copy.t("chat.groupPickTitle"),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 3 * spaceUnit, vertical = 2 * spaceUnit),
        )
        // The shown max is the cap used in the friend rows below.
        Text(
            text = Copy.t(
                "chat.groupPicked",
                "count" to state.selected.size.toString(),
                "max" to GroupRules.MAX_PICKS.toString(),
            ),
            color = EvoTheme.extra.textSecondary,
            modifier = Modifier.padding(horizontal = 3 * spaceUnit),
        )

        // A failure shows in every pick state, with its copy key taken from
        // CreateGroupModel.failKey.
        state.fail?.let { failure ->
            AlertText(
                Copy.t(CreateGroupModel.failKey(failure)),
                modifier = Modifier.fillMaxWidth().padding(3 * spaceUnit),
            )
        }
        // This progress line is only a message; the real lock comes from the enabled flags that
        // read state.creating on the field, the type rows and the friend rows.
        if (state.creating) {
            StatusText(
                Copy.t("chat.groupCreating"),
                modifier = Modifier.fillMaxWidth().padding(3 * spaceUnit),
            )
        }

        when (state.pick) {
            PickUi.LOADING -> StatusText(
                Copy.t("chat.groupFriendsLoading"),
                modifier = Modifier.padding(3 * spaceUnit),
            )
            PickUi.ERROR -> Column(
                Modifier.padding(3 * spaceUnit),
                verticalArrangement = Arrangement.spacedBy(2 * spaceUnit),
            ) {
                AlertText(Copy.t("chat.groupFriendsError"))
                // Bumping the nonce changes the LaunchedEffect key, which reruns model.load.
                PrimaryButton(Copy.t("home.retry"), onClick = { retryNonce++ })
            }
            PickUi.EMPTY -> Text(
                Copy.t("chat.groupNoFriends"),
                color = EvoTheme.extra.textSecondary,
                modifier = Modifier.padding(3 * spaceUnit),
            )
            // The weight gives the list the height left in the Column, so a long friend list
            // scrolls and leaves the create button visible.
            PickUi.READY -> LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // keyed by stable userId
                items(state.friends, key = { it.userId }) { friend ->
                    val selected = friend.userId in state.selected
                    // Example: if MAX_PICKS were 3 and three friends were picked, every unpicked
                    // row would be disabled, but the picked rows stay enabled so they can still be
                    // unchecked.
                    val atCap = state.selected.size >= GroupRules.MAX_PICKS && !selected
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(enabled = !state.creating && !atCap) {
                                // Selection is tracked by userId, the same value used as the list
                                // key and in the selected check above.
                                model.toggle(friend.userId)
                            }
                            .padding(horizontal = 3 * spaceUnit, vertical = 2 * spaceUnit),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The display name is passed both as name and inside friend.
                        PerUserAvatar(name = friend.displayName, friend = friend, size = 40)
                        Spacer(Modifier.width(2 * spaceUnit))
                        Column(Modifier.weight(1f)) {
                            Text(
                                friend.displayName,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // An empty status skips the second line; a whitespace-only
                            // status is still shown.
                            friend.statusMessage.takeIf { it.isNotEmpty() }?.let {
                                Text(it, style = MaterialTheme.typography.labelMedium, color = EvoTheme.extra.textSecondary)
                            }
                        }
                        // Both the row and the checkbox call toggle, so their enabled rules
                        // must stay the same or one path could get past the cap or toggle during
                        // creation.
                        Checkbox(
                            checked = selected,
                            onCheckedChange = { model.toggle(friend.userId) },
                            enabled = !state.creating && !atCap,
                        )
                    }
                }
            }
        }

        // Only state.canSubmit decides if the button is enabled. Any guard against a second submit
        // must come from the model setting canSubmit.
        PrimaryButton(
            text = Copy.t("chat.groupCreate"),
            onClick = { scope.launch { model.submit() } },
            modifier = Modifier.fillMaxWidth().padding(3 * spaceUnit),
            enabled = state.canSubmit,
        )
    }
}

/**
 * Draws one radio choice as a full-width row of at least 48 dp, with a title and a hint, and
 * passes its own type to onPick when tapped while enabled. The radio is checked only when type
 * equals current, and with a null onClick it is not a click target of its own, so the row's
 * clickable is the only way to pick this type.
 */
@Composable
private fun TypeRow(
    type: GroupType,
    current: GroupType,
    titleKey: String,
    hintKey: String,
    enabled: Boolean,
    onPick: (GroupType) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled) { onPick(type) }
            .padding(horizontal = 3 * spaceUnit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = type == current, onClick = null, enabled = enabled)
        Column(Modifier.padding(start = 2 * spaceUnit)) {
            Text(Copy.t(titleKey), color = MaterialTheme.colorScheme.onSurface)
            Text(
                Copy.t(hintKey),
                style = MaterialTheme.typography.labelMedium,
                color = EvoTheme.extra.textSecondary,
            )
        }
    }
}
