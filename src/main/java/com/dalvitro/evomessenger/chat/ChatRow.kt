package com.dalvitro.evomessenger.chat

/** One row of the chat timeline: a date separator or a message bubble. */
sealed interface ChatRow {
    val key: String

    class DateHeader(val label: String, day: String) : ChatRow {
        /**
         * The key comes only from day, so label never changes it.
         */
        override val key: String = "d:$day"
    }

    class Message(
        val bubble: Bubble,
        val mine: Boolean,
        val senderName: String?,
    ) : ChatRow {
        override val key: String = bubble.key
    }
}
