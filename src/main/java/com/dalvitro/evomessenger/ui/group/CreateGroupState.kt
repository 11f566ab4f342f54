/*
 * Holds the immutable state of the group creation screen; its submit flag combines the in-progress
 * flag, the member selection and the shared name rule.
 */
package com.dalvitro.evomessenger.ui.group

import com.dalvitro.evomessenger.chat.Friend
import com.dalvitro.evomessenger.chat.GroupRules
import com.dalvitro.evomessenger.chat.GroupType

/** Group creation screen: member picking, name, type, submit. */
data class CreateGroupState(
    val pick: PickUi = PickUi.LOADING,
    val friends: List<Friend> = emptyList(),
    /** Selected members. */
    val selected: List<String> = emptyList(),
    val name: String = "",
    val type: GroupType = GroupType.FREE,
    val creating: Boolean = false,
    val fail: CreateFail? = null,
) {
    /**
     * Recomputed on each read, so it needs no sync; for example, one selected member with a name
     * GroupRules rejects still gives false.
     */
    val canSubmit: Boolean
        get() = !creating && selected.isNotEmpty() && GroupRules.nameValid(name)
}
