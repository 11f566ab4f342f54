package com.dalvitro.evomessenger.chat

/**
 * How to show a message attachment.
 */
interface AttachmentView {
    /** The file is available: name, size label and whether it is an image. */
    class File(
        val name: String,
        val sizeLabel: String,
        val isImage: Boolean,
        /** Data for downloading again; empty by default. */
        val id: String = "",
        val size: Long = 0L,
        val contentType: String = "",
    ) : AttachmentView

    /** The file is gone. */
    class Expired(val name: String) : AttachmentView

    /**
     * Image thumbnail; [id], [size] and [contentType] describe the full file.
     */
    class Thumbnail(
        val id: String,
        val name: String,
        val size: Long = 0L,
        val contentType: String = "",
    ) : AttachmentView
}
