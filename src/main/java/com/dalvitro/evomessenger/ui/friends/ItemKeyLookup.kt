package com.dalvitro.evomessenger.ui.friends

/** Key of a list item, looked up by its index. */
private fun <T> itemKeyLookup(
    items: List<T>,
    key: (T) -> Any,
): (Int) -> Any = { key(items[it]) }
