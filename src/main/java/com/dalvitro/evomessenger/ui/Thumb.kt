package com.dalvitro.evomessenger.ui

import android.graphics.Bitmap

/** Loading state of an image thumbnail. */
internal sealed interface Thumb {
    data object Loading : Thumb
    data object Failed : Thumb
    /**
     * Ready is not a data class, so it compares by identity.
     */
    class Ready(val bitmap: Bitmap) : Thumb
}
