@file:JvmName("AvatarBitmapKt")

package com.dalvitro.evomessenger.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap

import com.dalvitro.evomessenger.chat.AvatarLoader

/**
 * The avatar source for composables. Null when none is provided, in which case
 * no avatar image is loaded.
 */
val LocalAvatarLoader: ProvidableCompositionLocal<AvatarLoader<ImageBitmap>?> =
    compositionLocalOf<AvatarLoader<ImageBitmap>?> { null }
