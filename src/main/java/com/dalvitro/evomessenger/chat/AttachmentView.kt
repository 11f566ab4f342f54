package com.dalvitro.evomessenger.chat

/**
 * Как показать вложение сообщения.
 */
interface AttachmentView {
    /** Файл доступен: имя, метка размера и признак изображения. */
    class File(
        val name: String,
        val sizeLabel: String,
        val isImage: Boolean,
        /** Данные для повторной загрузки; по умолчанию пустые. */
        val id: String = "",
        val size: Long = 0L,
        val contentType: String = "",
    ) : AttachmentView

    /** Файла больше нет. */
    class Expired(val name: String) : AttachmentView

    /**
     * Миниатюра изображения; [id], [size] и [contentType] описывают полный файл.
     */
    class Thumbnail(
        val id: String,
        val name: String,
        val size: Long = 0L,
        val contentType: String = "",
    ) : AttachmentView
}
