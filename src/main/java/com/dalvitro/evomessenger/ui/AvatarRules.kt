package com.dalvitro.evomessenger.ui

import com.dalvitro.evomessenger.ui.friends.FriendsFilter

/**
 * 아바타 크기와 대체 표시 규칙.
 *
 * 이니셜(글자 + 색조)은 프로필 사진이 없을 때만 쓰는 대체 표시이고,
 * 이름이 비어 있으면 기본 사람 아이콘을 쓴다.
 */
object AvatarRules {
    /** 계정 아바타 한 변, dp. */
    const val ACCOUNT_DP = 56

    /** 목록 아바타 한 변, dp. */
    const val LIST_DP = 48

    /** 말풍선 옆 아바타 한 변, dp. */
    const val BUBBLE_DP = 40

    /** 미리보기 아바타 한 변, dp. */
    const val PREVIEW_DP = 160

    /**
     * 프로필 사진이 없을 때 쓰는 대체 표시. 글자와 색조는 `FriendsFilter`의
     * `initialOf`/`toneOf`로 정한다.
     */
    sealed interface Fallback {
        data class Initial(val text: String, val tone: Int) : Fallback

        /** 이름이 없을 때의 기본 사람 아이콘. */
        data object Person : Fallback
    }

    /**
     * A null, empty or whitespace-only name gives Person. Otherwise the initial and tone both come
     * from the trimmed name, so leading or trailing spaces never change either one.
     */
    fun fallback(name: String?): Fallback {
        val trimmed = name?.trim().orEmpty()
        return if (trimmed.isEmpty()) {
            Fallback.Person
        } else {
            Fallback.Initial(
                text = FriendsFilter.initialOf(trimmed),
                tone = FriendsFilter.toneOf(trimmed),
            )
        }
    }

    /** 사용자 ID와 아바타 버전이 모두 있을 때만 프로필 사진을 불러온다. */
    fun wantsPhoto(userId: String?, version: Long?): Boolean =
        !userId.isNullOrEmpty() && version != null
}
