// Stand-in for the Douyin open SDK: what a share carries (its media, title, mini app).
package com.bytedance.sdk.open.aweme.base

interface IMediaObject

class VideoObject : IMediaObject {
    var mVideoPaths: ArrayList<String?>? = null
}

class ImageObject : IMediaObject {
    var mImagePaths: ArrayList<String?>? = null
}

class MediaContent {
    var mMediaObject: IMediaObject? = null
}

class TitleObject {
    var shortTitle: String? = null
    var title: String? = null
}

class ShareParam {
    var titleObject: TitleObject? = null
}

/**
 * Never read here: shares carry no mini app, unlike the Douyin SDK's.
 */
class MicroAppInfo {
    private val info = mutableMapOf<String, String>()

    fun setAppId(appId: String) = info.set("appId", appId)
    fun setAppUrl(appUrl: String) = info.set("appUrl", appUrl)
    fun setAppTitle(appTitle: String) = info.set("appTitle", appTitle)
    fun setDescription(description: String) = info.set("description", description)
}
