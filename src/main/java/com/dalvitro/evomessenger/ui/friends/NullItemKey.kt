package com.dalvitro.evomessenger.ui.friends

/** Значение по умолчанию: null для любого элемента. */
private val NullItemKey: (Any?) -> Any? = { null }
