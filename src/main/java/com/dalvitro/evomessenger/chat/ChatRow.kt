package com.dalvitro.evomessenger.chat

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/** One row of the chat timeline: a date separator or a message bubble. */
sealed interface ChatRow {
    val key: String

    class DateHeader(val label: String, day: String) : ChatRow {
        /**
         * The key comes only from day, so label never changes it.
         */
        override val key: String = "d:$day"
    }

    class Message(
        val bubble: Bubble,
        val mine: Boolean,
        val senderName: String?,
    ) : ChatRow {
        override val key: String = bubble.key
    }
}

/**
 * The timeline of a room: its bubbles in order, with a date header before the first message of
 * each local day. A bubble with no sender yet (a pending send) or from [myUserId] is mine.
 */
fun chatRows(
    bubbles: List<Bubble>,
    room: Room,
    myUserId: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): List<ChatRow> {
    val today = now.atZone(zone).toLocalDate()
    val out = ArrayList<ChatRow>(bubbles.size + 4)
    var day: LocalDate? = null
    for (b in bubbles) {
        // An unparseable time keeps the bubble under the current header.
        val d = runCatching { Instant.parse(b.at).atZone(zone).toLocalDate() }.getOrNull()
        if (d != null && d != day) {
            day = d
            out += ChatRow.DateHeader(dateLabel(d, today), d.toString())
        }
        val mine = b.senderId.isEmpty() || b.senderId == myUserId
        out += ChatRow.Message(b, mine, if (mine) null else nameFor(room, b.senderId))
    }
    return out
}

/** "오늘", "어제", or the full date with its weekday, e.g. "2026년 12월 14일 월요일". */
private fun dateLabel(d: LocalDate, today: LocalDate): String = when (d) {
    today -> "오늘"
    today.minusDays(1) -> "어제"
    else -> "${d.year}년 ${d.monthValue}월 ${d.dayOfMonth}일 " + d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.KOREAN)
}
