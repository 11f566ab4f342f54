package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.NameCheck

/**
 * Черновик переименования. Проверка локальная ([GroupRules.checkName]).
 */
data class RenameUi(
    val draft: String,
    /** Поле трогали — только тогда подсказку об отсутствии имени показываем. */
    val touched: Boolean = false,
    /** Сервер отклонил этот ввод. */
    val serverRejected: Boolean = false,
) {
    val check: NameCheck get() = GroupRules.checkName(draft)

    /** Что рисовать: пустое имя — только после взаимодействия, остальное всегда. */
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

    /** Длина обрезанного имени в кодовых точках. */
    val length: Int get() = draft.trim().codePointCount(0, draft.trim().length)
}
