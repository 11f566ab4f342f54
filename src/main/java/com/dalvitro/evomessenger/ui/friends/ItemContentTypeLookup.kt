package com.dalvitro.evomessenger.ui.friends

/** Тип контента элемента списка по его индексу. */
private fun <T> itemContentTypeLookup(
    items: List<T>,
    contentType: (T) -> Any?,
): (Int) -> Any? = { contentType(items[it]) }
