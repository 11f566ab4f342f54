package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.NameCheck

/**
 * Rename draft. Validation is local ([GroupRules.checkName]).
 */
data class RenameUi(
    val draft: String,
    /** The field was touched; only then is the missing-name hint shown. */
    val touched: Boolean = false,
    /** The server rejected this input. */
    val serverRejected: Boolean = false,
) {
    val check: NameCheck get() = GroupRules.checkName(draft)

    /** What to show: an empty name only after interaction, everything else always. */
    val shownCheck: NameCheck
        get() = when (val c = check) {
            // An untouched empty draft reports OK, so no hint shows on open.
            NameCheck.EMPTY -> if (touched) c else NameCheck.OK
            NameCheck.OK -> NameCheck.OK
            else -> c
        }

    /**
     * Uses check, not shownCheck: an untouched empty draft still cannot be saved.
     */
    val canSave: Boolean get() = check == NameCheck.OK

    /** Length of the trimmed name in code points. */
    val length: Int get() = draft.trim().codePointCount(0, draft.trim().length)
}
