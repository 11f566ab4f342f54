package com.dalvitro.evomessenger.update

/**
 * The two ways an update-available notice surfaces:
 *   * [PLAY]          — the app came from Google Play.
 *   * [DOWNLOAD_PAGE] — the app did not come from Play; the notice points to a download page.
 */
enum class NoticeKind { PLAY, DOWNLOAD_PAGE }
