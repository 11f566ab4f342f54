package com.dalvitro.evomessenger.chat

/** Local-store write failure. */
internal class StorageWriteException : RuntimeException("storage write failed")
