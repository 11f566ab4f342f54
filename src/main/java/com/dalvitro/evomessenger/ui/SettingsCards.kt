/*
 * Builds the cards and rows of the settings screen from Compose Material 3 parts, with each
 * visible string looked up through Copy.t by key. SettingsRow is the shared row: the connection,
 * about and support cards stack it inside SectionCard. SettingsLayout chooses which items, icons,
 * label keys and account rows appear, and SettingsModel maps the connection state to a text key
 * and steps the logout phases. AccountCard shows either an error block with retry or a profile
 * header whose avatar is decoded off the main thread. LogoutRow holds its own phase state, and
 * that state drives a confirmation dialog and then a suspend sign-out call.
 */
package com.dalvitro.evomessenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitro.evomessenger.chat.ConnState
import com.dalvitro.evomessenger.design.Copy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Settings UI parts: rows and cards of the settings screen.

@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    /** When non-null the row acts as a button and shows a chevron. */
    onClick: (() -> Unit)? = null,
) {
    // The row is clickable only when onClick is non-null, and Role.Button lets accessibility
    // services announce it as a button; otherwise an empty Modifier is chained so the row has no
    // tap handling at all.
    val rowMod = modifier
        .fillMaxWidth()
        .heightIn(min = SettingsLayout.minRowDp.dp)
        .then(
            if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
            else Modifier,
        )
    Row(
        modifier = rowMod,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription, so the title text is the only label that
        // accessibility services announce for the row.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Weight 1f makes the text column take all width left after the fixed 24dp icons, which
        // keeps the chevron pinned to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The chevron appears under the same condition that makes the row clickable, so a row
        // never shows it without reacting to taps.
        if (onClick != null) {
            Icon(
                imageVector = SettingsIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** App card with live connection status. connection maps via SettingsModel.connectionKey. */
@Composable
fun ConnectionCard(connection: ConnState) {
    // The subtitle key comes from SettingsModel.connectionKey, so a recomposition with a new
    // ConnState updates the text. The row has no onClick, so it shows no chevron and does not
    // respond to taps.
    SectionCard(title = Copy.t("settings.sectionApp")) {
        SettingsRow(
            icon = SettingsLayout.iconOf(SettingsLayout.Item.CONNECTION),
            title = Copy.t("settings.connectionTitle"),
            subtitle = Copy.t(SettingsModel.connectionKey(connection)),
        )
    }
}

/** About card: version/build, licenses and privacy rows. */
@Composable
fun AboutCard(
    versionLine: String,
    buildLine: String,
    privacyUrl: String?,
    onLicenses: () -> Unit,
    onPrivacy: (String) -> Unit,
) {
    SectionCard(title = Copy.t(SettingsLayout.Group.ABOUT.titleKey)) {
        // Rows appear in the order SettingsLayout.aboutItems returns them, and each one is built
        // from the same item's icon and label key.
        for (item in SettingsLayout.aboutItems()) {
            val icon = SettingsLayout.iconOf(item)
            val title = Copy.t(item.labelKey)
            // Any item other than LICENSES or PRIVACY falls to the else branch and shows the
            // version line. For example, versionLine "v" and buildLine "b" give the subtitle "v ·
            // b".
            when (item) {
                SettingsLayout.Item.LICENSES -> SettingsRow(icon, title, onClick = onLicenses)
                // With a URL, the row is tappable and passes that URL to onPrivacy. Without one,
                // it shows a pending subtitle and, having no onClick, no chevron.
                SettingsLayout.Item.PRIVACY ->
                    if (privacyUrl != null) SettingsRow(icon, title, onClick = { onPrivacy(privacyUrl) })
                    else SettingsRow(icon, title, subtitle = Copy.t("common.settings.about.privacyPending"))
                else -> SettingsRow(icon, title, subtitle = "$versionLine · $buildLine")
            }
        }
    }
}

/** Support card with the "report problem" row; hidden when SettingsLayout.supportItems is empty. */
@Composable
fun SupportCard(onFeedback: (() -> Unit)?) {
    // The card is dropped entirely when no support items apply, which is the case with a null
    // onFeedback.
    if (SettingsLayout.supportItems(onFeedback != null).isEmpty()) return
    // Past the early return, onFeedback is passed as the row's onClick, so the row's chevron and
    // clickability follow whether a callback was given.
    SectionCard(title = Copy.t(SettingsLayout.Group.SUPPORT.titleKey)) {
        SettingsRow(
            icon = SettingsLayout.iconOf(SettingsLayout.Item.FEEDBACK),
            title = Copy.t("common.support.report"),
            onClick = onFeedback,
        )
    }
}

/** 56dp avatar; the photo is decoded off the main thread. */
@Composable
private fun Avatar(name: String?, photo: ByteArray?, photoVersion: Long?) {
    // Keying produceState on photo and photoVersion restarts the producer whenever either changes.
    // Because the key comparison uses equals, a ByteArray counts as new only when it is a
    // different array instance.
    val bitmap by produceState<ImageBitmap?>(null, photo, photoVersion) {
        // The old bitmap is cleared first, so the avatar does not keep showing the previous photo
        // while the new one decodes or after the photo is removed.
        value = null
        // With no photo bytes, the bitmap stays null and AvatarCircle receives only the name.
        val bytes = photo ?: return@produceState
        // Decoding runs on Dispatchers.Default. The result is assigned back in the producer's
        // scope, and that scope is cancelled if the keys change before decoding finishes.
        value = withContext(Dispatchers.Default) { AvatarBitmap.decode(bytes) }
    }
    AvatarCircle(name = name, bitmap = bitmap, size = 56.dp)
}

/** Account card: profile header and rows, or an error state with retry. */
@Composable
fun AccountCard(
    profile: AccountProfile?,
    loading: Boolean = false,
    failed: Boolean = false,
    onRetry: () -> Unit = {},
    /** Photo controls; null hides them. */
    photo: AvatarPhotoModel? = null,
) {
    // One Card wraps both states, so the error block and the profile share the same
    // surfaceContainerLow background and medium shape.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        // SettingsLayout.accountShowsError decides from failed and loading together. When it
        // returns true, no profile data, avatar or photo controls are shown.
        if (SettingsLayout.accountShowsError(failed, loading)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    Copy.t("common.state.error.title"),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Retry keeps a 48dp minimum touch target.
                TextButton(onClick = onRetry, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(Copy.t("common.state.error.retry"), color = MaterialTheme.colorScheme.primary)
                }
            }
        } else {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null profile passes nulls for name, photo and version, so the avatar gets
                    // no bitmap.
                    Avatar(profile?.name, profile?.photo, profile?.photoVersion)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The name line is limited to one line with an ellipsis so a long name
                        // cannot push the avatar or the chip out of place.
                        Text(
                            text = SettingsLayout.nameLine(profile?.name, loading),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // Account type chip.
                        Text(
                            text = Copy.t(SettingsLayout.typeKey(profile?.realm)),
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(MaterialTheme.colorScheme.secondaryContainer)
                                .padding(horizontal = 10.dp, vertical = 2.dp),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // The status text is drawn only when SettingsLayout.statusLine returns
                        // non-null, and it is capped at two lines.
                        SettingsLayout.statusLine(profile?.statusMessage)?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                        }
                    }
                }
                // Each account row puts the label at its natural width on the left. The value
                // takes the remaining width, is aligned to the end and is cut to one line with an
                // ellipsis.
                for (row in SettingsLayout.accountRows(profile)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            Copy.t(row.labelKey),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            row.value,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // Photo controls show only when a photo model is given. The third argument is true
                // only when the profile exists and has a non-null photoVersion.
                photo?.let {
                    AccountPhotoControls(it, profile?.name, profile?.photoVersion != null)
                }
            }
        }
    }
}

/**
 * Logout row in the error color. Tapping asks for confirmation in a dialog; confirming runs
 * [onLogout] while a signing-out status replaces the row.
 */
@Composable
fun LogoutRow(onLogout: suspend () -> Unit) {
    // Coroutines launched from this scope are cancelled when LogoutRow leaves composition, and
    // that includes a running onLogout.
    val scope = rememberCoroutineScope()
    // Phase moves only through the SettingsModel transition functions. IDLE shows the row,
    // CONFIRMING also opens the dialog, and SIGNING_OUT replaces the row with a status line.
    var phase by remember { mutableStateOf(SettingsModel.LogoutPhase.IDLE) }
    // While signing out the row is replaced by a status line.
    if (phase == SettingsModel.LogoutPhase.SIGNING_OUT) {
        StatusText(Copy.t("account.signingOut"))
    } else {
        val tint = MaterialTheme.colorScheme.error
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = SettingsLayout.minRowDp.dp)
                .clip(MaterialTheme.shapes.medium)
                .clickable(role = Role.Button) { phase = SettingsModel.onLogoutTap(phase) },
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = SettingsIcons.logout, contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
            Text(Copy.t("common.account.logout"), color = tint, style = MaterialTheme.typography.bodyLarge)
        }
    }
    // The dialog is composed only while the phase is CONFIRMING, so any transition away from it
    // closes the dialog.
    if (phase == SettingsModel.LogoutPhase.CONFIRMING) {
        // Dismissing the dialog and pressing the button in the confirm slot both run
        // onLogoutCancel. The button in the dismiss slot starts the sign-out.
        AlertDialog(
            onDismissRequest = { phase = SettingsModel.onLogoutCancel(phase) },
            confirmButton = {
                PrimaryButton(
                    text = Copy.t("common.dialog.cancel"),
                    onClick = { phase = SettingsModel.onLogoutCancel(phase) },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        val next = SettingsModel.onLogoutConfirm(phase)
                        if (next == SettingsModel.LogoutPhase.SIGNING_OUT) {
                            // The phase changes and onLogout is launched only when onLogoutConfirm
                            // returns SIGNING_OUT. Any other result leaves the phase untouched and
                            // starts nothing.
                            phase = next
                            // This function sets no phase after onLogout returns, so the
                            // signing-out status stays until the composable leaves composition.
                            scope.launch { onLogout() }
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(Copy.t("common.account.logout"), color = MaterialTheme.colorScheme.error)
                }
            },
            title = { Text(Copy.t("common.account.logout")) },
            text = { Text(Copy.t("common.account.logout.confirm.message")) },
        )
    }
}
