package com.dalvitro.evomessenger.chat

/** Connection state of the chat backend. */
enum class ConnState { CONNECTING, ONLINE, RECONNECTING, OFFLINE }
