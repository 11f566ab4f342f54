/*
 * Lets the user pick, preview, upload or remove an account avatar, with the model owning all state
 * while this composable only reads it and forwards events. A picked image's bytes are read on the
 * IO dispatcher through AvatarPhotoRules.readLimited and handed to model.pick. The model's phase
 * then decides what shows: a Preview phase opens a dialog whose picture is decoded on the Default
 * dispatcher, and Uploading shows a status line. At other times a notice, if present, is shown as
 * an alert when it is a failure or as plain status text otherwise.
 */
package com.dalvitro.evomessenger.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.dalvitro.evomessenger.design.Copy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The avatar photo controls: the system photo picker, a preview dialog of the
// decoded picture, then upload on confirm. Remove drops the current photo.
@Composable
fun AccountPhotoControls(model: AvatarPhotoModel, name: String?, hasPhoto: Boolean) {
    // collectAsState recomposes this UI whenever the model emits a new state, so busy, phase and
    // notice are always read from the latest value.
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher has to be registered during composition; its callback runs later, once the
    // system picker returns.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult // cancelled the picker
        scope.launch {
            // Opening a content stream is blocking I/O, so it runs on Dispatchers.IO. Any
            // exception becomes null through runCatching, and so does a null stream through the
            // safe call.
            val bytes = withContext(Dispatchers.IO) {
                runCatching {
                    // use closes the stream even if readLimited throws.
                    context.contentResolver.openInputStream(uri)?.use { AvatarPhotoRules.readLimited(it) }
                }.getOrNull()
            }
            // A failed read is reported to the model as unreadable.
            model.pick(bytes, unreadable = bytes == null)
        }
    }
    val sizeLabel = AvatarPhotoRules.MAX_SIZE_LABEL

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pick button clears any old notice first, so a stale message is not left showing
            // while the picker is open.
            GhostButton(
                Copy.t(if (hasPhoto) "account.photoChange" else "account.photoUpload"),
                onClick = {
                    model.clearNotice()
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                enabled = !state.busy,
            )
            if (hasPhoto) {
                // Remove is offered only when a photo exists. Its call runs in the composition's
                // scope, so it is cancelled if this composable leaves the screen.
                GhostButton(
                    Copy.t("account.photoRemove"),
                    onClick = { scope.launch { model.remove() } },
                    enabled = !state.busy,
                )
            }
        }
        // The size ceiling is shown in the hint and in notices.
        Text(
            Copy.t("account.photoHint", "size" to sizeLabel),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // While uploading, the uploading status replaces any notice instead of appearing beside
        // it.
        if (state.phase == PhotoPhase.Uploading) {
            StatusText(Copy.t("account.photoUploading"))
        } else {
            state.notice?.let { notice ->
                val s = Copy.t(notice.key, "size" to sizeLabel)
                if (notice.failure) AlertText(s) else StatusText(s)
            }
        }
    }

    // The preview dialog. The decode runs off the main thread (keyed on the
    // preview); null shows a blank until the picture is ready.
    (state.phase as? PhotoPhase.Preview)?.let { preview ->
        val crop by produceState<ImageBitmap?>(null, preview) {
            value = withContext(Dispatchers.Default) {
                runCatching { AvatarBitmap.decode(preview.bytes) }.getOrNull()
            }
        }
        // Dismissing the dialog and pressing Cancel both call cancelPreview. The dialog exists
        // only while the phase is Preview, so it closes as soon as the model leaves that phase.
        AlertDialog(
            onDismissRequest = { model.cancelPreview() },
            confirmButton = {
                PrimaryButton(
                    Copy.t("account.photoConfirm"),
                    onClick = { scope.launch { model.confirm() } },
                )
            },
            dismissButton = {
                GhostButton(Copy.t("common.dialog.cancel"), onClick = { model.cancelPreview() })
            },
            title = { Text(Copy.t("account.photoPreviewTitle")) },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // crop is passed as is, so it stays null until the decode finishes and stays
                    // null if the decode fails.
                    AvatarCircle(name, crop, size = AvatarRules.PREVIEW_DP.dp)
                    Text(
                        Copy.t("account.photoPreviewHint"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )
    }
}
