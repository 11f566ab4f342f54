@file:JvmName("ChatApiKt")

package com.dalvitro.evomessenger.chat

/** Largest thumbnail body, in bytes. */
const val THUMBNAIL_MAX_BYTES = 2 * 1024 * 1024
