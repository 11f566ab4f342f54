/*
 * Maps room events onto the screen's navigation state. For room changes, the tab, overlay and
 * previous holders are combined into a NavState, passed through Nav, and only the resulting
 * overlay is written back. Added events and removals of the session user increment roomsRefresh so
 * the room list reloads.
 */
package com.dalvitro.evomessenger.ui

import androidx.compose.runtime.MutableState

import com.dalvitro.evomessenger.AppGraph
import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.Room
import com.dalvitro.evomessenger.chat.RoomEvent

import kotlinx.coroutines.flow.FlowCollector

/** Named [FlowCollector] — bumps the room-list refresh counter and updates the open room on [RoomEvent]s. */
class RoomEventCollector(
    private val graph: AppGraph,
    private val roomsRefresh: MutableState<Int>,
    private val tab: MutableState<Tab>,
    private val overlay: MutableState<Overlay?>,
    private val previous: MutableState<Tab?>,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(e: RoomEvent) {
        when (e) {
            is RoomEvent.Added -> {
                roomsRefresh.value = roomsRefresh.value + 1
                // Only an Added event that carries a name renames the room, and only when
                // GroupRules treats the room as a group; any other room passes through unchanged.
                e.name?.let { name ->
                    overlay.value = Nav.updateRoom(
                        NavState(tab.value, overlay.value, previous.value),
                        e.roomId,
                    ) { room: Room ->
                        if (GroupRules.isGroup(room)) GroupRules.withName(room, name) else room
                    }.overlay
                }
            }
            is RoomEvent.Members -> {
                val cur = NavState(tab.value, overlay.value, previous.value)
                // When the event removes the session user, the room list is refreshed and the room
                // is left; otherwise the member change is applied to the room.
                val next = if (GroupRules.removesMe(e, graph.session.userId)) {
                    roomsRefresh.value = roomsRefresh.value + 1
                    Nav.leaveRoom(cur, e.roomId)
                } else {
                    Nav.updateRoom(cur, e.roomId) { GroupRules.applyMembers(it, e) }
                }
                // Only the overlay is written back, so any tab or previous value in the result is
                // dropped.
                overlay.value = next.overlay
            }
        }
    }
}
