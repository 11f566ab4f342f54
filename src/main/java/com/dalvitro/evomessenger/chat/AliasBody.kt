/*
 * Wraps a single alias string so kotlinx.serialization can encode it.
 */
package com.dalvitro.evomessenger.chat

import kotlinx.serialization.Serializable

@Serializable
internal class AliasBody(val alias: String)
