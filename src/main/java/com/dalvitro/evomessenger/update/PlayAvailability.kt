package com.dalvitro.evomessenger.update

// Result of a Play update check; UNKNOWN means the check itself failed.
enum class PlayAvailability { AVAILABLE, NOT_AVAILABLE, UNKNOWN }
