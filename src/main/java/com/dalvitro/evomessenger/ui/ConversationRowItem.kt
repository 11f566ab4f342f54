/*
 * Renders one row of the chat timeline. ConversationRowItem chooses between a centred date label
 * and MessageRow. MessageRow puts my messages on the right and others' messages on the left. It
 * lays out the avatar slot, the sender name, the bubble, the Meta column and the send state, and
 * passes any attachment to AttachmentBlock. AttachmentBlock reads the client's download map and
 * fetches thumbnails through ChatClient, so tap availability and transfer progress follow the
 * client's state rather than anything held by the row.
 */
package com.dalvitro.evomessenger.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dalvitro.evomessenger.chat.AttachmentRef
import com.dalvitro.evomessenger.chat.AttachmentView
import com.dalvitro.evomessenger.chat.ChatClient
import com.dalvitro.evomessenger.chat.ConversationRow
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.chat.SendIndicator
import com.dalvitro.evomessenger.chat.downloadStatusText
import com.dalvitro.evomessenger.chat.shouldStartDownload
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.design.DesignTokens
import com.dalvitro.evomessenger.ui.friends.ProfileAvatar
import com.dalvitro.evomessenger.ui.profile.ProfileEntryRules

/**
 * One row of the chat timeline: a date header, or a message bubble with its sender (name and
 * avatar where the row says so), time, unread-by count, send state with resend, and attachment.
 * A tap on the sender opens their profile.
 */
@Composable
fun ConversationRowItem(
    row: ConversationRow,
    onOpenProfile: ((userId: String, display: String) -> Unit)?,
    room: Room,
    client: ChatClient,
) {
    when (row) {
        is ConversationRow.Date -> Text(
            row.label,
            Modifier.fillMaxWidth().padding(vertical = 3 * spaceUnit),
            color = EvoTheme.extra.textSecondary,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
        )
        is ConversationRow.Message -> MessageRow(row, onOpenProfile, room, client)
    }
}

/**
 * Lays out one message. The avatar column and its gap appear only for other people's messages.
 * Meta sits on the inner side of the bubble: before it when the message is mine, after it when it
 * is theirs.
 */
@Composable
private fun MessageRow(
    row: ConversationRow.Message,
    onOpenProfile: ((userId: String, display: String) -> Unit)?,
    room: Room,
    client: ChatClient,
) {
    val b = row.bubble
    // The display name passed to the profile is the row's sender name, else the avatar's name. A
    // null target leaves the sender untappable.
    val target = ProfileEntryRules.senderTarget(room, row.mine, b.senderId, row.senderName ?: row.avatar?.name)
    // The avatar and the name share this modifier, so both open the same profile. With no target
    // or no callback it is a plain Modifier and neither reacts to taps.
    val openSender = if (target != null && onOpenProfile != null) Modifier.clickable { onOpenProfile(target.first, target.second) } else Modifier
    val ink = bubbleInk(row.mine)
    val avatarSize = AvatarRules.BUBBLE_DP.dp
    // A row that joins the previous one gets half a unit on top (2 dp) instead of two units (8
    // dp), so consecutive messages sit close together.
    Row(
        Modifier.fillMaxWidth().padding(top = if (row.joinsPrev) spaceUnit / 2 else 2 * spaceUnit),
        horizontalArrangement = if (row.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!row.mine) {
            val avatar = row.avatar
            // The avatar is drawn only when the row asks for it and one exists.
            if (row.showAvatar && avatar != null) {
                Column(openSender) { ProfileAvatar(avatar.name, avatar.userId, avatar.version, avatarSize) }
            } else {
                // An equal-sized spacer keeps this bubble at the same indent as rows that do show
                // an avatar.
                Spacer(Modifier.size(avatarSize))
            }
            Spacer(Modifier.size(2 * spaceUnit))
        }
        Column(horizontalAlignment = if (row.mine) Alignment.End else Alignment.Start) {
            row.senderName?.let {
                // A null sender name draws no name line.
                Text(it, openSender, color = EvoTheme.extra.textSecondary, style = MaterialTheme.typography.labelMedium)
            }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(spaceUnit)) {
                if (row.mine) Meta(row)
                // Bubble width is capped at 280 dp. Its padding is 12 dp across and 8 dp down.
                Column(
                    Modifier.widthIn(max = 280.dp)
                        .clip(RoundedCornerShape(DesignTokens.ShapeRadiusBubblePx.dp))
                        .background(ink.face)
                        .padding(horizontal = 3 * spaceUnit, vertical = 2 * spaceUnit),
                    verticalArrangement = Arrangement.spacedBy(spaceUnit),
                ) {
                    // Empty text draws nothing, so an attachment-only bubble holds just the
                    // attachment.
                    if (b.text.isNotEmpty()) Text(b.text, color = ink.text, style = MaterialTheme.typography.bodyLarge)
                    row.attachment?.let { AttachmentBlock(it, ink, room, client) }
                }
                if (!row.mine) Meta(row)
            }
            // SENT shows nothing, SENDING shows a status line, and FAILED shows an error line.
            when (row.send) {
                SendIndicator.SENT -> {}
                SendIndicator.SENDING -> StatusText(Copy.t("chat.sending"))
                SendIndicator.FAILED -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spaceUnit)) {
                    // The wording switches to the rate-limit text when the bubble was rate
                    // limited.
                    AlertText(Copy.t(if (b.rateLimited) "chat.sendFailRateLimited" else "chat.sendFail"))
                    // The resend button appears only if the row allows it, and it resends by room
                    // id and the bubble's key.
                    if (row.canResend) GhostButton(Copy.t("chat.resend"), { client.resend(room.roomId, b.key) })
                }
            }
        }
    }
}

/** The unread-by count over the time, beside the bubble. */
@Composable
private fun Meta(row: ConversationRow.Message) {
    // Aligned to the bubble's side. Either line is left out when its value is null.
    Column(horizontalAlignment = if (row.mine) Alignment.End else Alignment.Start) {
        row.unreadBy?.let {
            // The screen shows the bare count, while screen readers hear the fuller phrase with
            // the count filled in.
            Text(
                it,
                Modifier.semantics { contentDescription = Copy.t("chat.unreadByDesc", "count" to it) },
                color = EvoTheme.extra.accentText,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        row.timeLabel?.let { Text(it, color = EvoTheme.extra.textSecondary, style = MaterialTheme.typography.labelSmall) }
    }
}

/** Mine on the brand surface, theirs on the neutral one. */
@Composable
private fun bubbleInk(mine: Boolean): BubbleInk {
    val colors = MaterialTheme.colorScheme
    val extra = EvoTheme.extra
    // My messages take every ink colour from onPrimary, one at 75% alpha, on surfaceMine. Theirs
    // mix onSurface, textSecondary and accentText on surfaceTheirs.
    return if (mine) BubbleInk(extra.surfaceMine, colors.onPrimary, colors.onPrimary.copy(alpha = 0.75f), colors.onPrimary)
    else BubbleInk(extra.surfaceTheirs, colors.onSurface, extra.textSecondary, extra.accentText)
}

/**
 * An attachment: an image's thumbnail, a file's name and size, or the expired notice. A tap on
 * the first two saves the file (unless it is being saved, or was saved and still exists), and the
 * transfer's state shows below.
 */
@Composable
private fun AttachmentBlock(view: AttachmentView, ink: BubbleInk, room: Room, client: ChatClient) {
    // An expired attachment shows its name and a notice only: no tap target and no download
    // status.
    if (view is AttachmentView.Expired) {
        Text(view.name, color = ink.text, style = MaterialTheme.typography.bodyMedium)
        Text(Copy.t("chat.attachmentExpired"), color = ink.secondary, style = MaterialTheme.typography.bodySmall)
        return
    }
    // Thumbnails and files map to the same AttachmentRef. Any other kind returns here, so nothing
    // below is drawn for it.
    val ref = when (view) {
        is AttachmentView.Thumbnail -> AttachmentRef(view.id, view.name, view.size, view.contentType)
        is AttachmentView.File -> AttachmentRef(view.id, view.name, view.size, view.contentType)
        else -> return
    }
    // Collected as state, so this block recomposes whenever the download map changes.
    val downloads by client.downloads.collectAsState()
    // The state is null for an attachment that has no entry in the map. Both shouldStartDownload
    // and downloadStatusText are given that null.
    val state = downloads[client.downloadKey(room.roomId, ref.id)]
    // The tap is enabled only when shouldStartDownload allows it for the current state. The
    // semantics label names the download action with the file's name.
    val save = Modifier.clickable(enabled = shouldStartDownload(state)) { client.download(room.roomId, ref) }
        .semantics { contentDescription = Copy.t("chat.downloadAction", "name" to ref.name) }
    if (view is AttachmentView.Thumbnail) {
        // Keyed by room id and attachment id, so the fetch reruns only when either changes. It
        // starts as Loading.
        val thumb by produceState<Thumb>(Thumb.Loading, room.roomId, view.id) {
            val bytes = client.thumbnail(room.roomId, view.id)
            // Null bytes and bytes that BitmapFactory cannot decode both end in Failed.
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            value = if (bitmap != null) Thumb.Ready(bitmap) else Thumb.Failed
        }
        when (val t = thumb) {
            is Thumb.Ready -> Image(
                t.bitmap.asImageBitmap(), contentDescription = view.name,
                modifier = save.sizeIn(maxWidth = 240.dp, maxHeight = 240.dp).clip(RoundedCornerShape(DesignTokens.ShapeRadiusSmPx.dp)),
                contentScale = ContentScale.Fit,
            )
            // While loading, the file name stands in for the image and is already tappable.
            Thumb.Loading -> Text(view.name, save, color = ink.text)
            // A failed thumbnail still offers the save tap.
            Thumb.Failed -> Text(Copy.t("chat.attachmentThumbFail"), save, color = ink.secondary)
        }
    } else if (view is AttachmentView.File) {
        Column(save) {
            Text(view.name, color = ink.text, style = MaterialTheme.typography.bodyMedium)
            // An empty size label is left out.
            if (view.sizeLabel.isNotEmpty()) Text(view.sizeLabel, color = ink.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Drawn below both thumbnails and files.
    Text(downloadStatusText(state), color = ink.accent, style = MaterialTheme.typography.labelSmall)
}
