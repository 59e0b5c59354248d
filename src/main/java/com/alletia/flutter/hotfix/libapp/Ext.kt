/*
 * Holds the extension settings an AppSoPatchInfo carries in extObj: stopping the download at game
 * start is on (1) by default, bundling flutter_assets is off (0), and the patch version starts
 * empty.
 */
package com.alletia.flutter.hotfix.libapp

import androidx.annotation.Keep

//补丁包更新扩展信息
@Keep
class Ext {
    var stopDownloadAppSoWhenGameStart = 1 //在游戏开始的时候 停止本次hotfix补丁的下载

    var hotfixAppSoVersion = "" //补丁版本号

    var includeFlutterAssets = 0 //补丁包 是否打包flutter_assets资源，默认不打包
    override fun toString(): String {
        return "Ext(stopDownloadAppSoWhenGameStart=" + stopDownloadAppSoWhenGameStart + ",includeFlutterAssets=" + includeFlutterAssets + ",hotfixAppSoVersion=" + hotfixAppSoVersion + ")"
    }
}
