/*
 * Network reply callback for PKWidgetReply whose cached response is read again from a bundled
 * asset text file, through the inherited context, each time cachedRsp is accessed.
 */
package com.alletia.cyriren.appwidget.pk

import com.alletia.flutter.support.AssetReader
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.pk.PK.PKWidgetReply

/**
 * "pk"小部件网络返回结果回调
 */
internal class PkReplyCallback protected constructor(
) : GameDataReqService.BaseWidgetINetCallback<PKWidgetReply>(null, null, null, null, null, null, null) {
    override val cachedRsp: String?
        get() = AssetReader.readAssetToString(context, "vs_unspecified.ign")
}
