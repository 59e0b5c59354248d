package com.tencent.filament.zplanservice.proxy.api.channel

/** A download that the host's channel reports: the ETag of [url] and where its archive is kept. */
data class ETagInfo(val url: String, val eTag: String, val fassetCachePath: String)
