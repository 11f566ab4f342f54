package com.dalvitro.evomessenger.ui

// What the inbox avatar renders: the title initial, the group mark, or a notice mark.
enum class RoomIconKind { INITIAL, GROUP, NOTICE }
