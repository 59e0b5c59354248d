/*
 * Pairs a zip entry with the file it is extracted to.
 */
package com.tencent.icreate.render_register.utils

import java.io.File
import java.util.zip.ZipEntry

data class ZipIO(val entry: ZipEntry, val output: File)
