package com.evmevan.clone

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Zip helpers for packing a directory into a single archive and extracting it again.
 */
object Archives {

    /** Zips [source] into [target] with paths relative to [source]. */
    fun zipDirectory(source: File, target: File) {
        // Creates missing parent folders so the output stream can be opened.
        target.parentFile?.mkdirs()
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            source.walkTopDown().filter { it.isFile }.forEach { file ->
                val entryName = file.relativeTo(source).invariantSeparatorsPath
                zip.putNextEntry(ZipEntry(entryName))
                // This closes only the file stream; the zip stays open for the next entry.
                file.inputStream().buffered().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    /**
     * Extracts [archive] into [targetDir], rejecting any entry that would escape
     * [targetDir] (zip-slip). Throws [IllegalArgumentException] on a bad entry.
     */
    fun unzipInto(archive: File, targetDir: File) {
        targetDir.mkdirs()
        val canonicalTarget = targetDir.canonicalFile
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Canonical form resolves ".." and symlinks before the containment check.
                val resolved = File(targetDir, entry.name).canonicalFile
                // The trailing separator stops a sibling such as /data/appx from matching
                // /data/app. An entry that resolves to targetDir itself is rejected too.
                if (!resolved.path.startsWith(canonicalTarget.path + File.separator)) {
                    throw IllegalArgumentException("Entrada de backup invalida: ${entry.name}")
                }
                if (entry.isDirectory) {
                    resolved.mkdirs()
                } else {
                    resolved.parentFile?.mkdirs()
                    // Reads only the current entry's bytes, not the rest of the archive.
                    resolved.outputStream().buffered().use { zip.copyTo(it) }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }

    /** Total size in bytes of all files under [dir] (0 if it does not exist). */
    fun directorySize(dir: File): Long {
        if (!dir.exists()) return 0
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
}
