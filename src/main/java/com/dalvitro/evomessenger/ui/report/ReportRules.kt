package com.dalvitro.evomessenger.ui.report

import com.dalvitro.evomessenger.chat.ReportKind

/**
 * Pure rules for the "report problem / suggest improvement" flow: the per-kind copy keys,
 * the title + body validation, and the failure→string-key mapping. Kept pure (no Compose, no
 * I/O) so it stays JVM-fast-testable.
 */
internal object ReportRules {
    /** The two reasons a signed-in user may file. */
    val kinds: List<ReportKind> = listOf(ReportKind.BUG, ReportKind.IMPROVEMENT)

    /** A length cap on the composed note, so it bounds the merged title+body note, not the body
     * field alone. */
    const val NOTE_MAX = 2_000
    const val TITLE_MAX = 200

    /** The report entry is offered to every signed-in user. */
    fun entryAvailable(signedIn: Boolean): Boolean = signedIn

    /**
     * Flatten user input to a single title line: every CR/LF run becomes a space.
     */
    fun cleanTitle(raw: String): String = raw.replace(Regex("[\\r\\n]+"), " ")

    /** The merged note: the trimmed title line, then the user's trimmed words below it. */
    fun note(
        title: String,
        body: String,
    ): String = "${title.trim()}\n${body.trim()}"

    /** Why the report can't be sent yet; null = sendable. */
    fun validate(
        title: String,
        body: String,
    ): ReportInvalid? {
        val t = title.trim()
        val b = body.trim()
        // Checks run in this order and only the first failure is returned: an empty or overlong
        // title is reported before an empty body, and the merged length is checked last.
        return when {
            t.isEmpty() -> ReportInvalid.TITLE_EMPTY
            t.length > TITLE_MAX -> ReportInvalid.TITLE_TOO_LONG
            b.isEmpty() -> ReportInvalid.BODY_EMPTY
            // The newline between title and body counts toward the cap. A 200-char title leaves at
            // most 1,799 body chars, since 200 + 1 + 1,800 = 2,001 exceeds NOTE_MAX.
            note(t, b).length > NOTE_MAX -> ReportInvalid.TOO_LONG
            else -> null
        }
    }

    /**
     * This when has no else, so a new ReportInvalid value won't compile until it gets a key here.
     */
    fun invalidKey(i: ReportInvalid): String =
        when (i) {
            ReportInvalid.TITLE_EMPTY -> "settings.reportTitleEmpty"
            ReportInvalid.TITLE_TOO_LONG -> "settings.reportTitleTooLong"
            ReportInvalid.BODY_EMPTY -> "settings.reportBodyEmpty"
            ReportInvalid.TOO_LONG -> "settings.reportTooLong"
        }

    /**
     * The same exhaustive mapping applies: each new ReportFail needs its own key here.
     */
    fun failKey(f: ReportFail): String =
        when (f) {
            ReportFail.NETWORK -> "settings.reportErrNetwork"
            ReportFail.REJECTED -> "settings.reportErrRejected"
            ReportFail.RATE_LIMITED -> "settings.reportErrRateLimited"
            ReportFail.SERVER -> "settings.reportErrServer"
            ReportFail.NOT_CONNECTED -> "settings.reportErrNotConnected"
        }

    /** The picker's label for each kind, reusing the contact-support form's reason keys. */
    fun kindLabelKey(kind: ReportKind): String =
        if (kind == ReportKind.BUG) "common.support.form.kind.bug" else "common.support.form.kind.suggestion"

    /** Per-kind screen title and hint keys, so a suggestion reads differently from a bug report. */
    fun titleKey(kind: ReportKind): String =
        if (kind == ReportKind.BUG) "settings.reportBug" else "settings.suggest"

    fun hintKey(kind: ReportKind): String =
        if (kind == ReportKind.BUG) "settings.reportBugHint" else "settings.suggestHint"
}
