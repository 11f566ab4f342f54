package com.dalvitro.evomessenger.ui.friends

/** Ключ элемента списка по его индексу. */
private fun <T> itemKeyLookup(
    items: List<T>,
    key: (T) -> Any,
): (Int) -> Any = { key(items[it]) }
