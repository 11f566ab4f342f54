/*
 * Renders a support report as a screen driven entirely by the model's state flow: a header row, a
 * scrolling body picked by the phase, and a bottom action area also picked by the phase. The five
 * phases fall into three layouts: the form for COMPOSE and DRAFTING, the draft review for CONFIRM
 * and SENDING, and a closing message for DONE. Field edits and chip taps go straight to the
 * model's setters, while next and send run in a coroutine scope tied to this composition. While
 * busy is set, every field and button is disabled except the final close button.
 */
package com.dalvitro.evomessenger.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.ui.AlertText
import com.dalvitro.evomessenger.ui.BackIconButton
import com.dalvitro.evomessenger.ui.EvoTheme
import com.dalvitro.evomessenger.ui.GhostButton
import com.dalvitro.evomessenger.ui.PrimaryButton
import com.dalvitro.evomessenger.ui.StatusText
import com.dalvitro.evomessenger.ui.spaceUnit
import kotlinx.coroutines.launch

/**
 * Report screen, driven by the state of the shared `ReportModel`.
 * Depending on the phase: the form, confirmation of the draft, or the completion message.
 */
@Composable
fun ReportScreen(model: ReportModel, onBack: () -> Unit) {
    // collectAsState recomposes the screen on each new state emission, and every read below uses
    // that snapshot.
    val state by model.state.collectAsState()
    // The scope survives recomposition and is cancelled when the screen leaves composition, so a
    // running next or send call is cancelled with it.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(3 * spaceUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back is disabled while busy, so the user cannot leave through this button while a
            // request runs.
            BackIconButton(Copy.t("common.settings.back"), onBack, enabled = !state.busy)
            Text(
                text = Copy.t("common.support.form.title"),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
        }
        // weight(1f) gives the scrolling body all the height left over by the header and the
        // buttons, which keeps the action buttons pinned below it even when the form is long.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 3 * spaceUnit),
            verticalArrangement = Arrangement.spacedBy(2 * spaceUnit),
        ) {
            // DRAFTING uses the form layout and only adds a status line, so the entered text stays
            // on screen, read-only because busy disables the fields.
            when (state.phase) {
                ReportPhase.COMPOSE, ReportPhase.DRAFTING -> {
                    Text(
                        text = Copy.t("common.support.form.kind"),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2 * spaceUnit),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One chip is drawn per kind, and a chip counts as selected only when its
                        // kind equals state.kind, so at most one chip is highlighted.
                        for (kind in ReportRules.kinds) {
                            FilterChip(
                                selected = state.kind == kind,
                                onClick = { model.setKind(kind) },
                                label = { Text(Copy.t(ReportRules.kindLabelKey(kind))) },
                                enabled = !state.busy,
                                modifier = Modifier.heightIn(min = 48.dp),
                            )
                        }
                    }
                    // The hint key comes from the current kind, so the hint changes as soon as
                    // setKind updates the state.
                    Text(
                        text = Copy.t(ReportRules.hintKey(state.kind)),
                        color = EvoTheme.extra.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = model::setTitle,
                        enabled = !state.busy,
                        label = { Text(Copy.t("settings.reportTitleLabel")) },
                        shape = RoundedCornerShape(28.dp),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    )
                    OutlinedTextField(
                        value = state.body,
                        onValueChange = model::setBody,
                        enabled = !state.busy,
                        label = { Text(Copy.t("common.support.form.message")) },
                        placeholder = { Text(Copy.t("common.support.form.message.hint")) },
                        shape = RoundedCornerShape(28.dp),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                    )
                    // The note about automatically attached details appears only when both version
                    // and os are non-null; if either is null it is hidden.
                    if (model.version != null && model.os != null) {
                        Text(
                            text = Copy.t("common.support.form.autoInfo"),
                            color = EvoTheme.extra.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The invalid and fail messages are checked separately, so both can appear
                    // together.
                    state.invalid?.let { AlertText(Copy.t(ReportRules.invalidKey(it))) }
                    state.fail?.let { AlertText(Copy.t(ReportRules.failKey(it))) }
                    if (state.phase == ReportPhase.DRAFTING) {
                        StatusText(Copy.t("settings.reportDrafting"))
                    }
                }
                ReportPhase.CONFIRM, ReportPhase.SENDING -> {
                    Text(
                        text = Copy.t("settings.reportConfirmTitle"),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The draft is read into a local so the null check smart-casts it; when it is
                    // null, only the heading, any failure and the sending status are shown.
                    val draft = state.draft
                    if (draft != null) {
                        Text(
                            text = draft.title,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            text = draft.body,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The redaction note appears only for a count of at least one; for
                        // example, 3 is passed as the string "3" for the count placeholder.
                        if (draft.redactions > 0) {
                            Text(
                                text = Copy.t(
                                    "settings.reportRedactions",
                                    "count" to draft.redactions.toString(),
                                ),
                                color = EvoTheme.extra.textSecondary,
                            )
                        }
                    }
                    // A failure is shown here as well, so a failed send appears on the review page
                    // without switching back to the form.
                    state.fail?.let { AlertText(Copy.t(ReportRules.failKey(it))) }
                    if (state.phase == ReportPhase.SENDING) {
                        StatusText(Copy.t("settings.reportSending"))
                    }
                }
                ReportPhase.DONE -> StatusText(Copy.t("common.support.form.sent"))
            }
        }
        // The action area uses the same phase grouping as the body, so each layout gets its own
        // buttons.
        when (state.phase) {
            // next is launched in the remembered scope, and the button is disabled while busy so a
            // second tap cannot start another request.
            ReportPhase.COMPOSE, ReportPhase.DRAFTING -> PrimaryButton(
                Copy.t("settings.reportNext"),
                { scope.launch { model.next() } },
                Modifier.fillMaxWidth().padding(3 * spaceUnit),
                enabled = !state.busy,
            )
            ReportPhase.CONFIRM, ReportPhase.SENDING -> Column(
                modifier = Modifier.fillMaxWidth().padding(3 * spaceUnit),
                verticalArrangement = Arrangement.spacedBy(spaceUnit),
            ) {
                PrimaryButton(
                    Copy.t("common.support.form.send"),
                    { scope.launch { model.send() } },
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                )
                // edit is called directly on click, with no coroutine.
                GhostButton(
                    Copy.t("settings.reportEdit"),
                    model::edit,
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                )
            }
            // The close button sets no enabled flag and calls the same onBack as the header's back
            // button.
            ReportPhase.DONE -> PrimaryButton(
                Copy.t("settings.reportClose"),
                onBack,
                Modifier.fillMaxWidth().padding(3 * spaceUnit),
            )
        }
    }
}
