/*
 * Extracts a zip archive into a directory, by default a sibling folder named after the archive
 * without its extension. Each entry's destination path is checked to stay inside that directory
 * before its parent folders are created and its contents copied.
 */
package com.tencent.icreate.render_register.utils

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

fun File.unzip(output: File? = null) {
    val output = output ?: File("${parentFile.absolutePath}${File.separator}${nameWithoutExtension}")
    if (!output.exists()) {
        output.mkdirs()
    }
    ZipFile(this).use { zipFile ->
        zipFile.entries()
            .asSequence()
            .map { ZipIO(it, File("${output.absolutePath}${File.separator}${it.name}")) }
            .map { it.apply { if (!this.output.isWithin(output)) throw SecurityException("Zip entry is outside of the target dir: ${entry.name}") } }
            .map { it.apply { this.output.parentFile?.let { parent -> if (!parent.exists()) parent.mkdirs() } } }
            .filter { !it.entry.isDirectory }
            .forEach { (entry: ZipEntry, output: File) ->
                zipFile.getInputStream(entry).use { i -> output.outputStream().use { o -> i.copyTo(o) } }
            }
    }
}

private fun File.isWithin(base: File): Boolean {
    val basePath = base.canonicalPath
    val path = canonicalPath
    // The trailing separator stops a base of /a/out from accepting /a/outside, while a path equal
    // to the base itself is still allowed.
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    return path == basePath || path.startsWith(prefix)
}
