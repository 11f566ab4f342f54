package com.dalvitro.evomessenger.chat

import java.io.File
import java.io.IOException

/**
 * Saved attachments in the folder [dir].
 *
 * The file name comes from outside, so [safeName] strips paths, control characters and RLO;
 * otherwise `readme\u202Efdp.exe` would sit next to PDFs looking like a real one.
 */
class AttachmentStore(private val dir: File) {

    /**
     * Creates a new file named [rawName] without overwriting an existing one: on a name clash it
     * appends the number " (n)". null if the folder cannot be created, the path leads out of it, an
     * I/O error occurs or no free name is found.
     */
    fun create(rawName: String): File? {
        if (!dir.isDirectory && !dir.mkdirs()) {
            if (!dir.isDirectory) return null // another process may have created it; not an error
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
            // The canonical path must be directly in the folder, even if the file is a symlink out.
            val canon = try {
                candidate.canonicalFile
            } catch (e: IOException) {
                return null
            }
            if (canon.parentFile != root) return null
            // createNewFile is atomic: if the name is taken, try the next number.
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

        const val MAX_SAME_NAME = 999 // up to "name.ext", "name (1).ext", …, "name (999).ext"

        /** Name length limit in characters. */
        const val NAME_MAX_CHARS = 80
        private const val EXT_MAX = 12 // a longer tail after the dot does not count as an extension

        /** Safe file name from foreign [raw]; empty or wholly broken gives [FALLBACK_NAME]. */
        fun safeName(raw: String): String {
            // Drop the path, keeping only the last segment.
            val last = raw.substringAfterLast('/').substringAfterLast('\\')
            val cleaned = last.map { c ->
                if (c.code < 0x20 || c.code == 0x7F ||
                    c.code in 0x202A..0x202E || // RLO/LRO and the neighbouring direction controls
                    c.code in 0x2066..0x2069 || // isolates
                    c.code in 0x200B..0x200F // zero-width characters and direction marks
                ) {
                    '_'
                } else {
                    c
                }
            }.joinToString("").trim()

            if (cleaned.isEmpty() || cleaned.all { it == '_' }) return FALLBACK_NAME
            if (cleaned.length <= NAME_MAX_CHARS) return cleaned
            val dot = cleaned.lastIndexOf('.')
            // A long name is cut in its stem, keeping a short extension.
            val ext = if (dot > 0 && cleaned.length - dot <= EXT_MAX) cleaned.substring(dot) else ""
            val noExt = cleaned.substring(0, cleaned.length - ext.length)
            val room = NAME_MAX_CHARS - ext.length
            // Truncate without splitting a surrogate pair.
            val stem = noExt.take(room).let {
                if (it.isNotEmpty() && it.last().isHighSurrogate()) it.dropLast(1) else it
            }
            return (stem.ifEmpty { FALLBACK_NAME }) + ext
        }
    }
}
