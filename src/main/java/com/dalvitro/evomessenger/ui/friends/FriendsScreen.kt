/*
 * Renders the friends screen from the state that FriendsModel exposes, with one block chosen per
 * mode: loading, error, offline, empty or idle. In idle mode it shows a search field and a lazy
 * list of incoming requests, outgoing requests and friends. Accept, reject, cancel and
 * confirmRemove are launched in a remembered coroutine scope, while setQuery, askRemove and
 * dismissRemove are called directly. A LaunchedEffect keyed on a local retry counter and the
 * caller's refreshKey calls model.load(), so retry buttons and a new refreshKey both reload.
 * Removal takes two steps: askRemove fills confirmRemove in state, and that shows the dialog whose
 * buttons dismiss or confirm.
 */
package com.dalvitro.evomessenger.ui.friends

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.ui.AlertText
import com.dalvitro.evomessenger.ui.EvoTheme
import com.dalvitro.evomessenger.ui.GhostButton
import com.dalvitro.evomessenger.ui.PrimaryButton
import com.dalvitro.evomessenger.ui.StatusText
import com.dalvitro.evomessenger.ui.search.PhoneSearchEntry
import com.dalvitro.evomessenger.ui.spaceUnit
import kotlinx.coroutines.launch

/**
 * Friends list — Compose Material 3 on the design system.
 * States: idle / empty / loading / error / offline, plus request actions.
 * [FriendsModel] remains the source of truth.
 *
 * Strings go through [com.dalvitro.evomessenger.design.Copy.t].
 */
@Composable
public fun FriendsScreen(
    model: FriendsModel,
    onOpenFriend: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Open the phone search. null hides the button. */
    onSearchPhone: (() -> Unit)? = null,
    /** Open the QR screen. null hides the button. */
    onOpenQr: (() -> Unit)? = null,
    /** The friends list reloads whenever this value changes. */
    refreshKey: Int = 0,
    /** Open a friend's profile (userId + name). null disables the tap. */
    onOpenProfile: ((userId: String, name: String) -> Unit)? = null,
) {
    // Every emission from the model's state recomposes the screen, so all reads of st below see
    // the latest snapshot.
    val st by model.state.collectAsState()
    // Only the value change matters, because the counter exists solely as a LaunchedEffect key;
    // the retry buttons increment it to force a reload.
    var retryKick by remember { mutableIntStateOf(0) }
    // This scope is tied to the composition, so model calls launched from buttons are cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever either key changes; for example, retryKick
    // going from 0 to 1 cancels the effect started with the old keys and calls load() anew.
    LaunchedEffect(retryKick, refreshKey) { model.load() }

    // Children stack top to bottom in this order: title, optional phone and QR entries, search
    // field, notice, then the mode block, which takes the remaining space.
    Column(
        modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = Copy.t("friends.title"),
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 3 * spaceUnit,
                vertical = 3 * spaceUnit,
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
        )

        // "Find by phone" and "QR" sit above the list.
        if (onSearchPhone != null) {
            // Present only when the caller supplied a callback, so screens without phone search
            // lose the entry entirely rather than showing a dead button.
            PhoneSearchEntry(onSearchPhone)
        }
        if (onOpenQr != null) {
            // The 48dp minimum height keeps the text button at an accessible touch-target size.
            TextButton(
                onClick = onOpenQr,
                Modifier.heightIn(min = 48.dp),
            ) { Text(Copy.t("friends.qrOpen"), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }

        // Search field — visible only in resting (idle) mode. Any other
        // mode (loading / error / offline / empty) shows its own block.
        if (st.ui == FriendsUi.IDLE) {
            // The field is controlled: it shows st.query and sends every edit to model.setQuery,
            // so the text on screen is whatever the model stores.
            SearchField(query = st.query, onChange = { model.setQuery(it) })
        }

        // Transient notice — visible regardless of mode.
        st.notice?.let { code ->
            val msg = Copy.t(FriendsModel.noticeKey(code))
            // The notice uses the same horizontal inset as the title so the message lines up with
            // it.
            val ntMod = Modifier.fillMaxWidth().padding(
                horizontal = 3 * spaceUnit,
                vertical = spaceUnit,
            )
            // The notice code alone picks the styling: failure codes render as AlertText and all
            // others as StatusText, both with the same translated key lookup.
            if (FriendsModel.isFailure(code)) AlertText(msg, ntMod) else StatusText(msg, ntMod)
        }

        // Exactly one branch renders per mode; only IDLE shows the list, and in every other mode
        // the search field above is hidden as well.
        when (st.ui) {
            FriendsUi.LOADING -> LoadingBlock()
            // Incrementing retryKick changes the LaunchedEffect key, which triggers model.load()
            // again; the offline branch below does the same.
            FriendsUi.ERROR -> ErrorBlock(FriendIcons.error, Copy.t("friends.error")) {
                retryKick++
            }
            FriendsUi.OFFLINE -> ErrorBlock(FriendIcons.cloudOff, Copy.t("friends.offline")) {
                retryKick++
            }
            FriendsUi.EMPTY -> EmptyBlock()
            FriendsUi.IDLE -> {
                // When searchEmpty is true, the whole list, including request sections, is
                // replaced by the not-found block.
                if (st.searchEmpty) {
                    SearchEmptyBlock()
                } else {
                    // The lazy list holds three sections in fixed order: incoming requests,
                    // outgoing requests, friends.
                    LazyColumn(
                        Modifier
                            .fillMaxSize(),
                    ) {
                        // The header is emitted only together with at least one row, so an empty
                        // section leaves no orphan title.
                        if (st.visibleIncoming.isNotEmpty()) {
                            item(key = "h-in") {
                                SectionHeader(Copy.t("friends.sectionIncoming"))
                            }
                            // The "in-", "out-" and "f-" prefixes keep keys unique across
                            // sections, because LazyColumn rejects duplicate keys even when the
                            // same id appears in two lists; animateItem then animates rows as they
                            // move or disappear.
                            items(st.visibleIncoming, key = { "in-" + it.requestId }) { r ->
                                Column(Modifier.animateItem()) {
                                    RequestRow(
                                        name = FriendsModel.requestDisplayName(r, incoming = true),
                                        busy = st.busy.isNotEmpty(),
                                        primaryLabel = Copy.t("friends.accept"),
                                        onPrimary = { scope.launch { model.accept(r.requestId) } },
                                        secondaryLabel = Copy.t("friends.reject"),
                                        onSecondary = { scope.launch { model.reject(r.requestId) } },
                                    )
                                }
                            }
                        }
                        // Same pattern as the incoming section, with its own header key and row
                        // prefix.
                        if (st.visibleOutgoing.isNotEmpty()) {
                            item(key = "h-out") {
                                SectionHeader(Copy.t("friends.sectionOutgoing"))
                            }
                            items(st.visibleOutgoing, key = { "out-" + it.requestId }) { r ->
                                Column(Modifier.animateItem()) {
                                    // With a null primaryLabel, RequestRow draws only the cancel
                                    // button, so the empty onPrimary is never reachable.
                                    RequestRow(
                                        name = FriendsModel.requestDisplayName(r, incoming = false),
                                        busy = st.busy.isNotEmpty(),
                                        primaryLabel = null,
                                        onPrimary = {},
                                        secondaryLabel = Copy.t("friends.cancelRequest"),
                                        onSecondary = { scope.launch { model.cancel(r.requestId) } },
                                    )
                                }
                            }
                        }
                        // The Friends header hides only when a search is active and no friend
                        // matches; with no search it always shows, even over an empty friend list.
                        if (st.visibleFriends.isNotEmpty() || !st.searching) {
                            item(key = "h-friends") {
                                SectionHeader(Copy.t("friends.sectionFriends"))
                            }
                        }
                        // This checks the full friends list rather than visibleFriends, so "no
                        // friends yet" appears only when there are truly none, not when a search
                        // filters every friend out.
                        if (st.friends.isEmpty()) {
                            item(key = "friends-none") {
                                StatusText(
                                    Copy.t("friends.noFriendsYet"),
                                    Modifier.fillMaxWidth().padding(horizontal = 3 * spaceUnit),
                                )
                            }
                        }
                        items(st.visibleFriends, key = { "f-" + it.userId }) { f ->
                            Column(Modifier.animateItem()) {
                                // Remove does not delete: askRemove only records the pending
                                // friend, which opens the confirmation dialog below.
                                FriendRow(
                                    f = f,
                                    busy = st.busy.isNotEmpty(),
                                    onOpen = { onOpenFriend(f.userId) },
                                    onRemove = { model.askRemove(f) },
                                    onProfile = onOpenProfile?.let { op ->
                                        { op(f.userId, f.displayName) }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Remove confirmation dialog.
    st.confirmRemove?.let { pending ->
        AlertDialog(
            onDismissRequest = { model.dismissRemove() },
            confirmButton = {
                PrimaryButton(
                    text = Copy.t("friends.removeCancel"),
                    onClick = { model.dismissRemove() },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { scope.launch { model.confirmRemove() } },
                    Modifier.heightIn(min = 48.dp),
                ) {
                    // This label sits on the button that launches model.confirmRemove(), while the
                    // primary-styled confirm slot calls dismissRemove, as does dismissing the
                    // dialog. The dialog is outside the Column, so it shows in any mode while
                    // confirmRemove is set.
                    Text(
                        Copy.t("friends.remove"),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            },
            title = {
                Text(
                    text = Copy.t("friends.removeTitle"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            text = {
                Text(Copy.t("friends.removeBody", "name" to pending.displayName))
            },
        )
    }
}

/**
 * Section title, padded to line up with the rows' 3-unit horizontal inset.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth().padding(
            horizontal = 3 * spaceUnit,
            vertical = 2 * spaceUnit,
        ),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * RequestRow: a request row (incoming/outgoing) — avatar + name + action
 * buttons. [primaryLabel] == null → only [secondaryLabel] (outgoing).
 */
@Composable
private fun RequestRow(
    name: String,
    busy: Boolean,
    primaryLabel: String?,
    onPrimary: () -> Unit,
    secondaryLabel: String,
    onSecondary: () -> Unit,
) {
    // The outer Column exists so the divider sits under the full-width row.
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .padding(horizontal = 3 * spaceUnit, vertical = spaceUnit),
            horizontalArrangement = Arrangement.spacedBy(spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Request rows pass only a name and no Friend object to the avatar.
            FriendAvatar(name, null)
            // weight(1f) lets the name take all leftover width, which pushes the action buttons to
            // the row's end.
            Text(
                text = name,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            if (primaryLabel != null) {
                // Both actions are disabled while any operation is busy, which blocks double taps
                // such as accept followed by reject.
                PrimaryButton(text = primaryLabel, onClick = onPrimary, enabled = !busy)
            }
            GhostButton(text = secondaryLabel, onClick = onSecondary, enabled = !busy)
        }
        HorizontalDivider(color = EvoTheme.extra.divider)
    }
}

@Composable
private fun FriendRow(
    f: Friend,
    busy: Boolean,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
    /** Tapping the name/avatar opens the friend's profile. null disables the tap. */
    onProfile: (() -> Unit)? = null,
) {
    // The same string serves as the click label and the content description, so assistive tech
    // reads the friend's name for the profile target.
    val openDesc = Copy.t("chat.profileOpenDesc", "name" to f.displayName)
    // One modifier is applied to both the avatar box and the text column, making them two separate
    // profile targets. Taps there are handled by these inner clickables, and taps elsewhere fall
    // to the row's chat-opening clickable.
    val profileTap = if (onProfile != null) {
        Modifier
            .clickable(enabled = !busy, onClickLabel = openDesc, role = Role.Button, onClick = onProfile)
            .semantics {
                contentDescription = openDesc
            }
    } else Modifier
    Column(Modifier.fillMaxWidth()) {
        // clickable comes before padding, so the whole padded row, at least 72dp tall, opens the
        // chat and shows the ripple.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .clickable(enabled = !busy, onClick = onOpen)
                .padding(horizontal = 3 * spaceUnit, vertical = spaceUnit),
            horizontalArrangement = Arrangement.spacedBy(2 * spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar and name with status open the profile; the rest of the row opens the chat.
            Box(
                modifier = profileTap.minimumInteractiveComponentSize(),
                contentAlignment = Alignment.Center,
            ) { FriendAvatar(f.displayName, f) }
            // profileTap follows weight(1f), so the profile target covers the full flexible width,
            // and the 48dp minimum keeps it a usable touch size.
            Column(
                Modifier
                    .weight(1f)
                    .then(profileTap)
                    .heightIn(min = 48.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = f.displayName,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Trimming first means a status made only of spaces shows nothing and a shown
                // status has no stray edge whitespace.
                val status = f.statusMessage.trim()
                if (status.isNotBlank()) {
                    Text(
                        text = status,
                        color = EvoTheme.extra.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Disabled while busy, like the row and profile taps, so no second removal can start
            // during an operation.
            GhostButton(text = Copy.t("friends.remove"), onClick = onRemove, enabled = !busy)
        }
        HorizontalDivider(color = EvoTheme.extra.divider)
    }
}

/** IconCircle: 72dp circle container with a large icon; [error] uses error colours. */
@Composable
private fun IconCircle(icon: ImageVector, error: Boolean = false) {
    // Background and icon tint always come from the same container pair (error or secondary) to
    // keep the contrast consistent.
    val bg = if (error) MaterialTheme.colorScheme.errorContainer
    else MaterialTheme.colorScheme.secondaryContainer
    val fg = if (error) MaterialTheme.colorScheme.onErrorContainer
    else MaterialTheme.colorScheme.onSecondaryContainer
    // clearAndSetSemantics with an empty block hides this decorative circle from accessibility;
    // the text beside it carries the meaning.
    Box(
        Modifier
            .size(72.dp)
            .background(bg, CircleShape)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = null, Modifier.size(32.dp), tint = fg) }
}

/** LoadingBlock: spinner + status line. */
@Composable
private fun LoadingBlock() {
    Column(
        Modifier
            .fillMaxSize()
            .padding(4 * spaceUnit),
        verticalArrangement = Arrangement.spacedBy(2 * spaceUnit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spinner is hidden from accessibility so screen readers announce only the loading
        // text below it.
        CircularProgressIndicator(Modifier.clearAndSetSemantics { })
        StatusText(Copy.t("friends.loading"))
    }
}

/** ErrorBlock: icon + message + retry. */
@Composable
private fun ErrorBlock(icon: ImageVector, text: String, onRetry: () -> Unit) {
    // Used for both error and offline; only the icon and message differ, and both retry paths bump
    // the same counter.
    Column(
        Modifier
            .fillMaxSize()
            .padding(4 * spaceUnit),
        verticalArrangement = Arrangement.spacedBy(2 * spaceUnit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconCircle(icon, error = true)
        AlertText(text)
        // onRetry comes from the caller; here it increments retryKick, which reloads via
        // LaunchedEffect.
        PrimaryButton(text = Copy.t("friends.retry"), onClick = onRetry)
    }
}

/** Compact search bar with a leading icon + clear button. */
@Composable
private fun SearchField(query: String, onChange: (String) -> Unit) {
    // Same 3-unit horizontal inset as the title and notice, so the field lines up with them.
    val modifier = Modifier.fillMaxWidth().padding(
        horizontal = 3 * spaceUnit,
        vertical = spaceUnit,
    )
    // singleLine keeps the field to one line, so Enter cannot insert line breaks into the query.
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        modifier = modifier,
        singleLine = true,
        shape = MaterialTheme.shapes.large,
        placeholder = { Text(Copy.t("friends.searchHint"), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { Icon(FriendIcons.search, contentDescription = null) },
        trailingIcon = {
            // Clear button (x) — only when there is text.
            if (query.isNotEmpty()) {
                // Clearing sends an empty string through onChange, which resets the model's query
                // and makes this button disappear on the next composition.
                IconButton(
                    onClick = { onChange("") },
                    Modifier.heightIn(min = 48.dp),
                ) { Text("×", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        },
    )
}

/** SearchEmptyBlock: "not found" for an active search. */
@Composable
private fun SearchEmptyBlock() {
    // Centred in the space left below the search field, which is still shown in idle mode so the
    // user can edit the query.
    Column(
        Modifier
            .fillMaxSize()
            .padding(4 * spaceUnit),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The search icon uses the default non-error colours, marking this as a normal outcome
        // rather than a failure.
        IconCircle(FriendIcons.search)
        Text(
            text = Copy.t("friends.searchEmpty"),
            modifier = Modifier.padding(top = 2 * spaceUnit),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            text = Copy.t("friends.searchEmptyBody"),
            modifier = Modifier.padding(top = spaceUnit),
            color = EvoTheme.extra.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/** EmptyBlock: "0 friends" — icon + title + muted text. */
@Composable
private fun EmptyBlock() {
    // Shown for the EMPTY mode; the search field is hidden here because it renders only in IDLE.
    Column(
        Modifier
            .fillMaxSize()
            .padding(4 * spaceUnit),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Same circle as the search-empty block, with a people icon and the secondary container
        // colours.
        IconCircle(FriendIcons.people)
        Text(
            text = Copy.t("friends.emptyTitle"),
            modifier = Modifier.padding(top = 2 * spaceUnit),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            text = Copy.t("friends.emptyBody"),
            modifier = Modifier.padding(top = spaceUnit),
            color = EvoTheme.extra.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}
