package com.dalvitro.evomessenger.auth

/** Terminal signed-out state. */
class SignedOut : Exception("signed-out")
