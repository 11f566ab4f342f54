package com.dalvitro.evomessenger.ui.group

/** Краткая сводка исхода действия над группой. */
enum class MembersNotice {
    /**
     * The first four report a finished action; the rest explain refusals.
     */
    INVITED, KICKED, TRANSFERRED, RENAMED,
    /** Сервер не поддерживает переименование. */
    RENAME_UNAVAILABLE,
    FULL,
    RATE_LIMITED,
    /** Группы больше нет — закрыта или недоступна. */
    GONE,
    FAILED,
    OFFLINE,
}
