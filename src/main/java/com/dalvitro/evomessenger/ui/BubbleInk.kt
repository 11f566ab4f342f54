package com.dalvitro.evomessenger.ui

import androidx.compose.ui.graphics.Color

/**
 * 말풍선 배경색과 그 위에 쓰는 글자색(본문/보조/강조)을 한 묶음으로 담는다.
 */
data class BubbleInk(
    val face: Color,
    val text: Color,
    val secondary: Color,
    val accent: Color,
)
