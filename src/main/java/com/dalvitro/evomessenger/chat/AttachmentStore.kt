package com.dalvitro.evomessenger.chat

import java.io.File
import java.io.IOException

/**
 * Сохранённые вложения в папке [dir].
 *
 * Имя файла приходит извне, поэтому [safeName] режет пути, управляющие символы и RLO,
 * иначе `readme\u202Efdp.exe` ляжет рядом с pdf как настоящее.
 */
class AttachmentStore(private val dir: File) {

    /**
     * Создаёт новый файл под [rawName], не затирая существующий: при совпадении имени добавляет
     * номер « (n)». null — если папку не создать, путь уходит из неё, случилась ошибка ввода-вывода
     * или свободного имени не нашлось.
     */
    fun create(rawName: String): File? {
        if (!dir.isDirectory && !dir.mkdirs()) {
            if (!dir.isDirectory) return null // другой процесс мог успеть первым — это не авария
        }
        val root = try {
            dir.canonicalFile
        } catch (e: IOException) {
            return null
        }

        val wanted = safeName(rawName)
        val dot = wanted.lastIndexOf('.')
        val stem = if (dot > 0) wanted.substring(0, dot) else wanted
        val ext = if (dot > 0) wanted.substring(dot) else ""

        for (n in 0..MAX_SAME_NAME) {
            val name = if (n == 0) wanted else "$stem ($n)$ext"
            val candidate = File(root, name)
            // Каноничный путь обязан лежать прямо в папке, даже если файл окажется симлинком наружу.
            val canon = try {
                candidate.canonicalFile
            } catch (e: IOException) {
                return null
            }
            if (canon.parentFile != root) return null
            // createNewFile атомарен: занятое имя — пробуем следующий номер.
            val created = try {
                candidate.createNewFile()
            } catch (e: IOException) {
                return null
            }
            if (created) return candidate
        }
        return null
    }

    companion object {
        const val FALLBACK_NAME = "attachment"

        const val MAX_SAME_NAME = 999 // до «name.ext», «name (1).ext», …, «name (999).ext»

        /** Предел длины имени в символах. */
        const val NAME_MAX_CHARS = 80
        private const val EXT_MAX = 12 // более длинный хвост после точки расширением не считаем

        /** Безопасное имя файла из чужого [raw]; пустое или испорченное целиком — [FALLBACK_NAME]. */
        fun safeName(raw: String): String {
            // Путь отбрасываем, оставляем только последний сегмент.
            val last = raw.substringAfterLast('/').substringAfterLast('\\')
            val cleaned = last.map { c ->
                if (c.code < 0x20 || c.code == 0x7F ||
                    c.code in 0x202A..0x202E || // RLO/LRO и соседние управляющие направлением
                    c.code in 0x2066..0x2069 || // изоляты
                    c.code in 0x200B..0x200F // символы нулевой ширины и метки направления
                ) {
                    '_'
                } else {
                    c
                }
            }.joinToString("").trim()

            if (cleaned.isEmpty() || cleaned.all { it == '_' }) return FALLBACK_NAME
            if (cleaned.length <= NAME_MAX_CHARS) return cleaned
            val dot = cleaned.lastIndexOf('.')
            // Длинное имя режем по основе, сохраняя короткое расширение.
            val ext = if (dot > 0 && cleaned.length - dot <= EXT_MAX) cleaned.substring(dot) else ""
            val noExt = cleaned.substring(0, cleaned.length - ext.length)
            val room = NAME_MAX_CHARS - ext.length
            // Обрезка без рассечения суррогатной пары.
            val stem = noExt.take(room).let {
                if (it.isNotEmpty() && it.last().isHighSurrogate()) it.dropLast(1) else it
            }
            return (stem.ifEmpty { FALLBACK_NAME }) + ext
        }
    }
}
