package com.dalvitro.evomessenger.ui.friends

import kotlin.Pair

/** Open a profile: the callback, if set, receives both parts of the pair. */
public fun openProfile(
    onOpenProfile: ((String, String) -> Unit)?,
    pair: Pair<String, String>,
): () -> Unit = { onOpenProfile?.invoke(pair.first, pair.second) }
