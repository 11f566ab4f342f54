/*
 * Turns a list of Room values into display rows for the chat list. Rooms are first ordered by the
 * time of their last message, then each is mapped to a RoomItem with a title, initial, icon kind,
 * one-line preview, time stamp, unread badge and optional avatar key. items passes the same now
 * and zone to every row, so all stamps share one reference time.
 */
package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.chat.LastMessage
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.chat.roomTitle
import com.dalvitro.evomessenger.chat.unreadFor
import com.dalvitro.evomessenger.chat.unreadLabel
import com.dalvitro.evomessenger.design.Copy
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

object ChatListModel {
    /** 빈 목록이면 EMPTY, 아니면 IDLE. */
    fun after(rooms: List<Room>): HomeState = if (rooms.isEmpty()) HomeState.EMPTY else HomeState.IDLE

    /**
     * A null or unparseable string becomes null instead of throwing; sorted treats it as
     * Instant.MIN, so such rooms fall to the end.
     */
    private fun parse(iso: String?): Instant? = iso?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /** 최신 활동 우선, 동률·무활동은 입력 순서 유지(안정 정렬) */
    fun sorted(rooms: List<Room>): List<Room> =
        rooms.sortedWith(compareByDescending { parse(it.lastMessage?.at) ?: Instant.MIN })

    /** 오늘(또는 하루 이내의 미래)=HH:mm, 어제="어제", 그 밖의 날짜와 하루를 넘는 미래=YYYY.MM.DD. */
    fun stamp(iso: String?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        val at = parse(iso) ?: return ""
        val lm = at.atZone(zone)
        val diffDays = ChronoUnit.DAYS.between(lm.toLocalDate(), now.atZone(zone).toLocalDate())
        // A message on a later calendar day still shows a clock time while it is at most one day
        // ahead. For example, if now is 23:00 and the message is at 01:00 the next day, the result
        // is "01:00"; a message two days ahead gives a date.
        val future = diffDays < 0 && at.isAfter(now.plus(1, ChronoUnit.DAYS))
        return when {
            future -> date(lm.year, lm.monthValue, lm.dayOfMonth)
            diffDays <= 0 -> "%02d:%02d".format(Locale.ROOT, lm.hour, lm.minute)
            diffDays == 1L -> "어제"
            else -> date(lm.year, lm.monthValue, lm.dayOfMonth)
        }
    }

    private fun date(y: Int, m: Int, d: Int) = "%04d.%02d.%02d".format(Locale.ROOT, y, m, d)

    /** 안 읽은 메시지가 없으면 null. */
    fun badge(unread: Int): String? = if (unread <= 0) null else unreadLabel(unread)

    fun preview(m: LastMessage?): String {
        if (m == null) return Copy.t("home.previewEmpty")
        // 본문 trim + 내부 공백(탭/개행 포함)을 단일 스페이스로 접는다.
        val text = m.text?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
        return text.ifEmpty { if (m.type == "text") Copy.t("home.previewAttachment") else Copy.t("home.previewNotice") }
    }

    fun item(
        r: Room,
        cleared: Set<String>,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): RoomItem {
        val title = roomTitle(r)
        val unread = unreadFor(r, cleared)
        // 1:1(direct)은 이니셜, 알림함(inbox)은 알림 아이콘, 그 밖은 그룹 아이콘
        val iconKind = when (r.kind) {
            "inbox" -> RoomIconKind.NOTICE
            "direct" -> RoomIconKind.INITIAL
            else -> RoomIconKind.GROUP
        }
        // 프로필 사진이 있는 1:1 상대만 아바타 사진 대상으로 표시한다.
        val peer = r.peer.takeIf { r.kind == "direct" }
        // A photo is wanted only when the peer reports an avatar, has a version and has a
        // non-empty user ID; otherwise both avatar fields stay null together.
        val hasPhoto = peer?.let { it.hasAvatar && it.avatarVersion != null && it.userId.isNotEmpty() } == true
        // initial takes the first Unicode code point of the title, so a surrogate pair stays
        // whole; an empty title gives an empty string.
        return RoomItem(
            roomId = r.roomId,
            title = title,
            initial = title.codePoints().findFirst().takeIf { it.isPresent }
                ?.let { String(Character.toChars(it.asInt)).uppercase(Locale.ROOT) }.orEmpty(),
            icon = iconKind,
            preview = preview(r.lastMessage),
            stamp = stamp(r.lastMessage?.at, now, zone),
            badge = badge(unread),
            unread = unread,
            avatarUserId = peer?.userId.takeIf { hasPhoto },
            avatarVersion = peer?.avatarVersion.takeIf { hasPhoto },
        )
    }

    fun items(
        rooms: List<Room>,
        cleared: Set<String>,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<RoomItem> = sorted(rooms).map { item(it, cleared, now, zone) }
}
