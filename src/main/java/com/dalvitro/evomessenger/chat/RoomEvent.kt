package com.dalvitro.evomessenger.chat

/* Room events delivered to the phone. */
sealed interface RoomEvent {
    /** The phone was added to a room. */
    class Added(val roomId: String, val kind: String, val name: String?, val ownerUserId: String?) : RoomEvent {
        /**
         * Prints only the event name, leaving out the room id, name and owner.
         */
        override fun toString(): String = "Added"
    }

    /** A membership change of `user` in a room. */
    class Members(val roomId: String, val event: String, val user: Peer) : RoomEvent {
        /**
         * Prints only the event, never the user or room id.
         */
        override fun toString(): String = "Members($event)"
    }
}
