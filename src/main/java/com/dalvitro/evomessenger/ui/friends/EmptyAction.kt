/*
 * A callback that does nothing; being private, it is visible only in this file.
 */
package com.dalvitro.evomessenger.ui.friends

private val EmptyAction: () -> Unit = {}
