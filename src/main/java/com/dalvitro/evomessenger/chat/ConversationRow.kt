package com.dalvitro.evomessenger.chat

/**
 * Sealed, so a `when` over rows must handle both Date and Message.
 */
sealed interface ConversationRow {
    val key: String

    /** A date separator; mirrors [ChatRow.DateHeader], keyed by its day. */
    class Date(val label: String, day: String) : ConversationRow {
        /**
         * Rebuilds the same "d:"-prefixed key as the source date header.
         */
        override val key: String = "d:$day"
    }

    /** A message bubble; a [ChatRow.Message] carrying send state + attachment.
     *  `senderName` is non-null only for the first incoming bubble of a sender run. */
    class Message(
        val bubble: Bubble,
        val mine: Boolean,
        val senderName: String?,
        val joinsPrev: Boolean,
        val joinsNext: Boolean,
        /** Set on the last bubble of a group once it has been sent; grouped
         *  predecessors don't stamp their time. */
        val timeLabel: String?,
        val unreadBy: String?,
        val attachment: AttachmentView?,
        val send: SendIndicator,
        val canResend: Boolean,
        /** Every incoming bubble carries its sender's avatar (DM: the peer;
         *  group: the resolved member). The screen decides whether to render
         *  the slot ([showAvatar]). */
        val avatar: SenderAvatar? = null,
        /** The avatar is rendered for the first bubble of an incoming sender
         *  run; later bubbles of the run leave the slot empty. */
        val showAvatar: Boolean = false,
    ) : ConversationRow {
        /**
         * The key is the bubble's key, so the same bubble always yields the same row key.
         */
        override val key: String = bubble.key
    }
}
