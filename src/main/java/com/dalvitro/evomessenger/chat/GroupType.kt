/*
 * Two group kinds, free and owned, each carrying its lowercase string in wire.
 */
package com.dalvitro.evomessenger.chat

enum class GroupType(val wire: String) {
    FREE("free"),
    OWNED("owned")
}
