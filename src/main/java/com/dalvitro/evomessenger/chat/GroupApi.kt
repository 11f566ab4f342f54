/*
 * Suspending group operations, where create, rename and add-member return the resulting Room,
 * while remove-member and transfer-owner return nothing.
 */
package com.dalvitro.evomessenger.chat

interface GroupApi {
    suspend fun createGroup(name: String, type: GroupType, memberUserIds: List<String>): Room
    suspend fun renameGroup(roomId: String, name: String): Room
    suspend fun addMember(roomId: String, userId: String): Room
    suspend fun removeMember(roomId: String, userId: String)
    suspend fun transferOwner(roomId: String, userId: String)
}
