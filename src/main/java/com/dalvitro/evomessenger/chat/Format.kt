package com.dalvitro.evomessenger.chat

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/** ISO-8601 시각을 로컬 시각으로 요약한다 (오늘 이후는 시:분 / 어제는 '어제' / 그 이전은 날짜). 파싱 실패 시 빈 문자열. */
internal fun formatStamp(iso: String, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
    val at = try {
        Instant.parse(iso).atZone(zone)
    } catch (_: Exception) {
        return ""
    }
    // Calendar dates in zone, not 24-hour spans: 23:50 yesterday against 00:10 now gives 1.
    val days = ChronoUnit.DAYS.between(at.toLocalDate(), now.atZone(zone).toLocalDate())
    return when {
        // Future stamps (negative days) also show hour:minute.
        days <= 0L -> String.format(Locale.ROOT, "%02d:%02d", at.hour, at.minute)
        days == 1L -> "어제"
        else -> String.format(Locale.ROOT, "%04d.%02d.%02d", at.year, at.monthValue, at.dayOfMonth)
    }
}
