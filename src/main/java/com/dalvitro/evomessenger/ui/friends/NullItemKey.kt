package com.dalvitro.evomessenger.ui.friends

/** Default value: null for any item. */
private val NullItemKey: (Any?) -> Any? = { null }
