package com.dalvitro.evomessenger.ui.friends

/** Content type of a list item, looked up by its index. */
private fun <T> itemContentTypeLookup(
    items: List<T>,
    contentType: (T) -> Any?,
): (Int) -> Any? = { contentType(items[it]) }
