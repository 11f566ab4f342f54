package com.dalvitro.evomessenger.ui.friends

import kotlin.Pair

/** Открыть профиль — колбэк, если он задан, получает обе части пары. */
public fun openProfile(
    onOpenProfile: ((String, String) -> Unit)?,
    pair: Pair<String, String>,
): () -> Unit = { onOpenProfile?.invoke(pair.first, pair.second) }
