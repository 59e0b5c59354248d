/*
 * Holds the mutable export and share state of one rendered video. updateGameData fills the local
 * file paths, template id, content id and render size from render data, and stamps editTime.
 * updateShareInfo fills title, description and the tag and topic strings for one platform, and
 * records that platform's name. The two update methods write separate fields, so either can run
 * first. resetShareInfo clears only the platform name and leaves title, tags and topics in place.
 */
package com.tencent.codev_icreate

import com.tencent.codev_icreate.network.data.AutoShareInfoData
import com.tencent.codev_icreate.share.CodeVSharePlatform
import com.tencent.icreate.render.model.RenderData
import java.io.File

data class ExportResultData(
    var source: Int = 1, // 来源，默认为1
    var fileName: String? = "",
    var coverurl: String? = "", // 封面链接
    var filePath: String? = "",
    var videoId: String? = "", // 视频Id
    var instdata: String? = "",
    var title: String? = "", // 分享标题
    var desc: String? = "", // 分享描述
    var tags: String? = "", // 分享标签
    var topics: String? = "", // 分享话题
    var filmLocalPath: String? = "", // 视频本地路径
    var coverLocalPath: String? = "", // 封面本地路径
    var editTime: Long = 0L, // 更新游戏数据时的本地时间戳
    var sharePlatform: String? = "", // 分享渠道名
    var events: Map<String, Any>? = null, // 事件
    var renderWidth: Int? = 1280, // 影片渲染分辨率宽，默认1280
    var renderHeight: Int? = 720, // 影片渲染分辨率高，默认720
    var templateId: String? = "", // 模版ID
    var contentId: String? = "", // 内容ID，缺省为视频文件名
    var jumpUrl: String? = "", // 跳转URL
    var publishCoverUrl: String? = "", // 发布封面URL
    var gameEnv: String? = "" // 游戏环境
) {
    fun resetShareInfo() {
        sharePlatform = ""
    }

    fun updateGameData(videoPath: String, coverPath: String, data: RenderData?) {
        val channelShare = data?.channelShare
        // Calling let on a nullable value runs even when contentId is null, so a null or empty id
        // falls back to the video file name without its extension, e.g. "/x/clip01.mp4" gives
        // "clip01".
        val contentId = channelShare?.contentId.let {
            if (it.isNullOrEmpty()) {
                File(videoPath).nameWithoutExtension
            } else {
                it
            }
        }
        editTime = System.currentTimeMillis()
        filmLocalPath = videoPath
        coverLocalPath = coverPath
        templateId = data?.id
        this.contentId = contentId
        // A null data sets both sizes to null, replacing the 1280 by 720 defaults.
        renderWidth = data?.renderWidth
        renderHeight = data?.renderHeight
    }

    fun updateShareInfo(data: AutoShareInfoData?, sharePlatform: CodeVSharePlatform) {
        // Prefixes each item with "#", joins them with no separator, then drops the first "#":
        // ["a","b"] gives "#a#b" and then "a#b"; a null or empty list gives "".
        val createTargetStr: (() -> List<String>?) -> String = { invokeTargets->
            invokeTargets.invoke().let {targets->
                //添加#
                val dash = "#"
                val newList = targets?.map {
                    "$dash$it"
                } ?: listOf()
                val targetStr = newList.joinToString("")
                if (targetStr.startsWith(dash)){
                    targetStr.removePrefix(dash)
                }else{
                    targetStr
                }
            }
        }

        // With null data only sharePlatform changes below.
        if (data != null) {
            // Takes the first entry whose channel matches; with no match, tags and topics become
            // "" while title and desc are still copied.
            val info = data.channels_new.find { it.channel == sharePlatform.channelCode }
            tags = createTargetStr.invoke {
                info?.tags
            }
            topics = createTargetStr.invoke {
                info?.topics
            }
            title = data.title
            desc = data.desc
        }
        this.sharePlatform = sharePlatform.nameId
    }
}
