package com.tencent.filament.zplanservice.util

import com.tencent.filament.zplan.FilamentConstant
import java.net.URI

/**
 * A resource url read as "<scheme>://<host>/<version>/<path>"; a first segment that is no
 * version ("v1.2.3") leaves the version at FilamentConstant's default.
 */
class FilamentUrl(url: String) {
    private val segments: List<String> = try {
        URI(url).takeIf { it.scheme != null && it.host != null }?.path.orEmpty().split('/').filter { it.isNotEmpty() }
    } catch (e: Exception) {
        emptyList()
    }
    private val hasVersion = segments.firstOrNull()?.matches(Regex("v\\d+(\\.\\d+)*")) == true

    val isValid: Boolean
        get() = segments.isNotEmpty()

    fun version(): String = if (hasVersion) segments.first() else FilamentConstant.URL_TEMPLATE_DEFAULT_VERSION

    fun path(): String = (if (hasVersion) segments.drop(1) else segments).joinToString("/")
}

/** The last segment of a path or url. */
fun filename(path: String): String = path.substringAfterLast('/')

@JvmName("filenameOf")
fun String.filename(): String = filename(this)

/** The path without its last segment. */
fun String.dirname(): String = substringBeforeLast('/')
