package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.chat.ConnStatus

/**
 * 연결 상태 인디케이터 표시 정책.
 *
 * `ConnStatus` 값을 바꾸지 않고, 화면에 보일 문구 키와 점 표시 여부만 정한다.
 */
object ConnectionIndicator {
    /**
     * 화면에 보일 상태 문구 번역 키. `HIDDEN`이면 null — 문구 자체가 없음을 뜻한다.
     */
    fun labelKey(status: ConnStatus): String? =
        when (status) {
            // There is no else branch, so a new ConnStatus will not compile until it gets a key
            // here. HIDDEN is the only status without one.
            ConnStatus.HIDDEN -> null
            ConnStatus.CONNECTING -> "common.connection.status.connecting"
            ConnStatus.RECONNECTING -> "common.connection.status.reconnecting"
            ConnStatus.OFFLINE -> "common.connection.status.offline"
            // CONNECTED gets a label, but unlike the three states above it shows no dot.
            ConnStatus.CONNECTED -> "common.connection.status.connected"
        }

    /**
     * 라벨 왼쪽의 작은 점. 연결 중/재연결 중/오프라인일 때만 보인다.
     */
    fun showsDot(status: ConnStatus): Boolean =
        status == ConnStatus.CONNECTING ||
            status == ConnStatus.RECONNECTING ||
            status == ConnStatus.OFFLINE

    /** 수동 재연결 동작은 제공하지 않는다. */
    val hasManualAction: Boolean
        get() = false
}
