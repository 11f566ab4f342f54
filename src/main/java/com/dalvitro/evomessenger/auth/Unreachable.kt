package com.dalvitro.evomessenger.auth

/** The server could not be reached. */
class Unreachable : Exception("unreachable")
