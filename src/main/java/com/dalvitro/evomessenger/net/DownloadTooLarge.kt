package com.dalvitro.evomessenger.net

/** The download exceeded the caller's size cap. */
class DownloadTooLarge : Exception("download too large")
