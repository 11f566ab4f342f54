package com.dalvitro.evomessenger.chat

import com.dalvitro.evomessenger.design.Copy
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale

/** View model of an attachment, or null when there is none (missing or empty id). */
fun attachmentView(a: Attachment?): AttachmentView? {
    // A missing or empty id gives no view at all, not a placeholder row.
    if (a == null || a.id.isEmpty()) return null
    val image = a.kind == "image"
    val name = a.name.ifBlank {
        Copy.t(if (image) "chat.attachmentImage" else "chat.attachmentFile")
    }
    return when {
        // Expiry is checked first, so an expired image never shows its thumbnail. Images without a
        // thumbnail fall through to the file view.
        a.expired -> AttachmentView.Expired(name)
        image && a.hasThumbnail ->
            AttachmentView.Thumbnail(a.id, name, a.size, a.contentType)
        else -> AttachmentView.File(
            name = name,
            sizeLabel = sizeLabel(a.size),
            isImage = image,
            id = a.id,
            size = a.size,
            contentType = a.contentType,
        )
    }
}

/** Human file size: B / KB / MB / GB. */
fun sizeLabel(bytes: Long): String {
    // Zero or negative sizes give an empty label rather than "0 B".
    if (bytes <= 0) return ""
    if (bytes < 1024) return "$bytes B"
    var v = bytes.toDouble() / 1024.0
    val units = arrayOf("KB", "MB", "GB")
    var i = 0
    // Divides until below 1024 but stops at GB. So 1536 bytes gives "1.5 KB", 3 * 1024^3 gives
    // "3.0 GB", and 2048 GB stays "2048.0 GB".
    while (v >= 1024.0 && i < units.size - 1) {
        v /= 1024.0
        i++
    }
    return String.format(Locale.ROOT, "%.1f %s", v, units[i])
}

/** "{n} unread" label; null when the count is missing or not positive. */
fun unreadByLabel(n: Int?): String? = if (n != null && n > 0) unreadLabel(n) else null

/**
 * This is exhaustive over BubbleStatus, so a new status will not compile until it is mapped here.
 */
fun sendIndicator(b: Bubble): SendIndicator = when (b.status) {
    BubbleStatus.SENT -> SendIndicator.SENT
    BubbleStatus.SENDING -> SendIndicator.SENDING
    BubbleStatus.FAILED -> SendIndicator.FAILED
}

/**
 * Only failed bubbles that still have a client message id can be resent.
 */
fun canResend(b: Bubble): Boolean = b.status == BubbleStatus.FAILED && b.clientMsgId != null

/** The instant truncated to the minute in [zone], or null when unparseable. */
private fun minuteOf(iso: String, zone: ZoneId): ZonedDateTime? =
    try {
        // Truncating makes 10:15:00 and 10:15:59 the same minute, so both can join one group.
        Instant.parse(iso).atZone(zone).truncatedTo(ChronoUnit.MINUTES)
    } catch (_: Exception) {
        null
    }

/** Local time-of-day for the in-bubble timestamp. Empty string when the
 *  instant does not parse. */
fun timeOfDay(iso: String, zone: ZoneId = ZoneId.systemDefault()): String =
    try {
        val t = Instant.parse(iso).atZone(zone)
        // Zero-padded local hours and minutes with seconds dropped: 9:05:30 gives "09:05".
        String.format(Locale.ROOT, "%02d:%02d", t.hour, t.minute)
    } catch (_: Exception) {
        ""
    }

/** Two message rows join into one group only when sender + minute match and
 *  the first of them is not a failed bubble. */
private fun joins(a: ChatRow.Message, b: ChatRow.Message, zone: ZoneId): Boolean {
    if (a.mine != b.mine) return false
    // Incoming messages from different senders never join. Own messages join without comparing
    // senderId.
    if (!a.mine && a.bubble.senderId != b.bubble.senderId) return false
    // A failed bubble never joins the next one, so it always ends its group.
    if (a.bubble.status == BubbleStatus.FAILED) return false
    // An unparseable timestamp on either side means the two messages never join.
    val ma = minuteOf(a.bubble.at, zone) ?: return false
    val mb = minuteOf(b.bubble.at, zone) ?: return false
    return ma == mb
}

/** The avatar of an incoming message's sender: DMs use the peer; groups resolve
 *  the sender from the room's members. Null for other room kinds. */
private fun avatarFor(room: Room, senderId: String): SenderAvatar? = when {
    room.kind == "direct" -> room.peer?.let {
        SenderAvatar(it.userId, it.displayName?.takeIf(String::isNotBlank) ?: Copy.t("home.unnamed"), it.avatarVersion.takeIf { _ -> it.hasAvatar })
    } ?: SenderAvatar(senderId, Copy.t("home.unnamed"), null)
    GroupRules.isGroup(room) -> {
        val m = room.members.firstOrNull { it.userId == senderId }
        SenderAvatar(
            senderId,
            m?.displayName?.takeIf(String::isNotBlank) ?: Copy.t("home.unnamed"),
            m?.takeIf { it.hasAvatar }?.avatarVersion,
        )
    }
    else -> null
}

/** Sender-name label for an incoming bubble (null for rooms that are neither
 *  direct nor group), so the screen reads names off the row. */
internal fun nameFor(room: Room, senderId: String): String? = when {
    room.kind == "direct" ->
        room.peer?.displayName?.takeIf { it.isNotBlank() } ?: Copy.t("home.unnamed")
    GroupRules.isGroup(room) -> GroupRules.nameOf(room, senderId) ?: Copy.t("home.unnamed")
    else -> null
}

/**
 * Build conversation rows from [chatRows]: maps each row to a
 * [ConversationRow] with the send indicator + attachment view, grouping
 * neighbouring messages and putting the sender's name and avatar on the first
 * incoming message of each sender run.
 */
fun conversationRows(
    bubbles: List<Bubble>,
    room: Room,
    myUserId: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): List<ConversationRow> {
    val base = chatRows(bubbles, room, myUserId, now, zone)
    val out = ArrayList<ConversationRow>(base.size)
    // The last message row seen, across date headers; a new sender run starts
    // when the current message comes from a different sender than this one.
    var prevMsg: ChatRow.Message? = null
    for ((i, row) in base.withIndex()) {
        when (row) {
            is ChatRow.DateHeader ->
                out += ConversationRow.Date(row.label, row.key.removePrefix("d:"))
            is ChatRow.Message -> {
                // prev and next are only direct neighbours, so a date header between two messages
                // keeps them from joining.
                val prev = base.getOrNull(i - 1) as? ChatRow.Message
                val next = base.getOrNull(i + 1) as? ChatRow.Message
                val joinsPrev = prev != null && joins(prev, row, zone)
                val joinsNext = next != null && joins(row, next, zone)
                val b = row.bubble

                // prevMsg survives date headers, so a sender continuing past a day boundary gets
                // no repeated name or avatar. Minutes are ignored, so one run can span several
                // groups.
                val newRun = prevMsg == null || prevMsg.mine != row.mine ||
                    (!row.mine && prevMsg.bubble.senderId != b.senderId)
                prevMsg = row

                // Only the last bubble of a group carries its time, and only
                // once it has been sent.
                val timeLabel = if (!joinsNext && sendIndicator(b) == SendIndicator.SENT) {
                    // An unparseable time gives a null label, not an empty one.
                    timeOfDay(b.at, zone).ifEmpty { null }
                } else {
                    null
                }
                // Outgoing rows never carry an avatar.
                val avatar = if (row.mine) null else avatarFor(room, b.senderId)
                out += ConversationRow.Message(
                    bubble = b,
                    mine = row.mine,
                    senderName = if (!row.mine && newRun) nameFor(room, b.senderId) else null,
                    joinsPrev = joinsPrev,
                    joinsNext = joinsNext,
                    timeLabel = timeLabel,
                    unreadBy = unreadByLabel(b.unreadBy),
                    attachment = attachmentView(b.attachment),
                    send = sendIndicator(b),
                    canResend = canResend(b),
                    avatar = avatar,
                    // Only the first bubble of a sender run shows the avatar.
                    showAvatar = avatar != null && newRun,
                )
            }
        }
    }
    return out
}
