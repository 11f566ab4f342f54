/*
 * Compose UI for finding a user by phone number and sending them a friend request.
 * FriendSearchScreen collects FriendSearchModel's state and keeps the typed number locally. Both
 * the keyboard Search action and the submit button call model.search through a coroutine launcher
 * that passes SignedOut failures to onSignedOut. The current search phase selects either one
 * status line or the result list. Each result row shows a request button or a relation label, plus
 * any failure for that row.
 */
package com.dalvitro.evomessenger.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.ui.AlertText
import com.dalvitro.evomessenger.ui.BackIconButton
import com.dalvitro.evomessenger.ui.EvoTheme
import com.dalvitro.evomessenger.ui.GhostButton
import com.dalvitro.evomessenger.ui.PrimaryButton
import com.dalvitro.evomessenger.ui.StatusText
import com.dalvitro.evomessenger.ui.spaceUnit

import kotlinx.coroutines.launch

/** Phone search and friend-request list. */
@Composable
fun PhoneSearchEntry(onClick: () -> Unit, available: Boolean = PhoneSearchAvailability.enabled) {
    // When available is false nothing is emitted, so the caller gets no placeholder; the default
    // reads PhoneSearchAvailability.enabled on each call that omits it.
    if (available) GhostButton(text = Copy.t("search.open"), onClick = onClick)
}

@Composable
fun FriendSearchScreen(model: FriendSearchModel, onBack: () -> Unit, onSignedOut: suspend () -> Unit) {
    val state by model.state.collectAsState()
    // The typed number lives only in composition, not in the model, so it is lost if the screen
    // leaves composition; each submit passes the current text to model.search.
    var input by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Runs the block in the screen scope; a SignedOut failure hands over to onSignedOut.
    fun launchGuarded(block: suspend () -> Unit) {
        // Only SignedOut is caught here; any other exception escapes the launched coroutine.
        // Coroutines from rememberCoroutineScope are cancelled when the screen leaves composition.
        scope.launch {
            try {
                block()
            } catch (e: SignedOut) {
                onSignedOut()
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(3 * spaceUnit), verticalAlignment = Alignment.CenterVertically) {
            BackIconButton(Copy.t("search.back"), onBack)
            Text(Copy.t("search.title"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth().padding(3 * spaceUnit),
            horizontalArrangement = Arrangement.spacedBy(2 * spaceUnit), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = { input = it }, singleLine = true,
                label = { Text(Copy.t("search.phoneLabel")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { launchGuarded { model.search(input) } }),
                modifier = Modifier.weight(1f),
            )
            // The button is enabled only for non-blank input while no search is running, e.g.
            // input "  " or phase SEARCHING keeps it disabled.
            PrimaryButton(
                text = Copy.t("search.submit"),
                onClick = { launchGuarded { model.search(input) } },
                enabled = input.isNotBlank() && state.phase != SearchPhase.SEARCHING,
            )
        }
        // Exactly one phase view is drawn below the search row; IDLE draws nothing.
        when (state.phase) {
            SearchPhase.INVALID_PHONE ->
                AlertText(Copy.t("search.phoneInvalid"), Modifier.padding(horizontal = 3 * spaceUnit))
            SearchPhase.SEARCHING -> StatusText(Copy.t("search.searching"), Modifier.padding(horizontal = 3 * spaceUnit))
            SearchPhase.OFFLINE -> AlertText(Copy.t("search.offline"), Modifier.padding(horizontal = 3 * spaceUnit))
            SearchPhase.ERROR -> AlertText(
                Copy.t(
                    when (state.error) {
                        // Any other error value, including null, falls back to the generic
                        // search.error text.
                        SearchError.RATE_LIMITED -> "search.rateLimited"
                        SearchError.PHONE_UNAVAILABLE -> "search.phoneUnavailable"
                        else -> "search.error"
                    },
                ),
                Modifier.padding(horizontal = 3 * spaceUnit),
            )
            SearchPhase.NOT_FOUND ->
                Text(Copy.t("search.notFound"), Modifier.padding(horizontal = 3 * spaceUnit),
                    color = MaterialTheme.colorScheme.onSurface)
            SearchPhase.RESULTS -> LazyColumn(Modifier.fillMaxSize()) {
                val rows = state.rows
                // Rows are keyed by peer userId so each row keeps its identity as the list
                // changes; LazyColumn requires unique keys, so two rows with the same userId would
                // fail. The click sends that row's userId, not its index.
                items(rows, key = { it.peer.userId }) { row ->
                    ResultRowView(row) { launchGuarded { model.sendRequest(row.peer.userId) } }
                }
            }
            SearchPhase.IDLE -> Unit
        }
    }
}

@Composable
private fun ResultRowView(row: ResultRow, onRequest: () -> Unit) {
    // Each result is at least 72dp tall, and the name's weight gives it all width left over after
    // the trailing control.
    Column(
        Modifier.fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(horizontal = 3 * spaceUnit, vertical = 2 * spaceUnit),
        verticalArrangement = Arrangement.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(row.peer.displayName, style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
            // Only NONE offers the request button, so a request can be sent only from that state;
            // REQUESTED and FRIEND show secondary-colored labels.
            when (row.relation) {
                Relation.NONE -> PrimaryButton(Copy.t("search.request"), onRequest)
                Relation.REQUESTING -> StatusText(Copy.t("search.requesting"))
                Relation.REQUESTED ->
                    Text(Copy.t("search.requested"), color = EvoTheme.extra.textSecondary)
                Relation.FRIEND ->
                    Text(Copy.t("search.friend"), color = EvoTheme.extra.textSecondary)
            }
        }
        // A failure line appears under the name only when failure is non-null; RATE_LIMITED reuses
        // the same text key as the search-level rate-limit error.
        row.failure?.let {
            AlertText(
                Copy.t(
                    when (it) {
                        RowFailure.USER_GONE -> "search.userGone"
                        RowFailure.RATE_LIMITED -> "search.rateLimited"
                        RowFailure.GENERIC -> "search.requestFail"
                    },
                ),
            )
        }
    }
    // The divider is emitted after the Column, so inside the LazyColumn item it follows every row,
    // the last one included.
    HorizontalDivider(color = EvoTheme.extra.divider)
}
