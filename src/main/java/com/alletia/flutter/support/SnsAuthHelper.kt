/*
 * Manages the SNS auth string cached in MMKV under "sns_info" and turns it, or the logged-in user,
 * into a URL query string. cacheSnsInfo stores a new value, loads it into UserManager and
 * broadcasts an auth-changed intent inside the app package when the user info differs.
 * buildSnsQuery builds the query from UserManager when an openId exists, and otherwise reuses the
 * query of the cached string. getLegalSnsParam fills in a missing openId or ticket and falls back
 * to buildSnsQuery when it gets nothing.
 */
package com.alletia.flutter.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.alletia.common.log.AppLog
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.SafeUriParser
import com.alletia.cyriren.utils.UserManager

/**
 * 统一处理 SNS 授权信息的读取 / 缓存 / 更新，并对外提供查询参数。
 */
object SnsAuthHelper {

    fun clearSnsInfo() {
        try {
            // Stores an empty string, which buildSnsQuery then treats as having no cache.
            MmkvUtil.putString("sns_info", "")
        } catch (t: Throwable) {
            AppLog.error("AuthUtil", "", t)
        }
    }

    /** 获得授权相关的查询参数，openId/ticket 等字段拼在一起。 */
    fun buildSnsQuery(): String {
        var ret = ""
        // Only a non-empty openId value selects the account branch.
        if (!TextUtils.isEmpty(UserManager.getInstance().getOpenIdValue())) {     //有账号
            var text = ""
            // Values up to region are inserted as they are, and only patchVersion is URL-encoded,
            // giving for example "openId=a&ticket=t&uid=u&...".
            text += "openId=${UserManager.getInstance().getOpenIdValue()}"
            text += "&ticket=${UserManager.getInstance().ticket}"
            text += "&uid=${UserManager.getInstance().uid}"
            text += "&env=${UserManager.getInstance().env}"
            val accountRegion = UserManager.getInstance().accountRegion
            text += "&accountregion=${accountRegion}"
            text += "&lang=${UserManager.getInstance().lang}"
            text += "&region=${UserManager.getInstance().region}"
            text += "&gamePatchVer=${CyrirenUtil.urlEncode(UserManager.getInstance().patchVersion)}"
            ret = text
        } else {    //无账号登录
            try {
                val old = getCachedSnsInfo()
                if (!TextUtils.isEmpty(old)) {
                    val auth = Uri.parse(old)
                    ret = auth.encodedQuery ?: ""
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                AppLog.error("AuthUtil", "cacheSnsInfo parse", t)
            }
        }
        return ret
    }

    /**
     * The route begins "?&", for example ("openId=1", 2, true) gives
     * "/add_widget_guide?&type=2&needPerm=1&openId=1". type is skipped when the query already
     * contains the substring "type=".
     */
    fun buildAddWidgetGuideUrl(userInfoQuery: String, addBtnType: Int, needPermCheck: Boolean): String {
        return buildString {
            append("/add_widget_guide?")
            if (!userInfoQuery.contains("type=")) append("&type=$addBtnType")
            append("&needPerm=${if (needPermCheck) 1 else 0}")
            append("&$userInfoQuery")
        }
    }

    /** 为带 openId 的 query 补上缺失的 openId 或 ticket 参数。 */
    fun getLegalSnsParam(userQuery: String?): String {
        var ret = ""
        try {
            // The openId check here ignores case, but the parameter lookups below are
            // case-sensitive.
            if (!TextUtils.isEmpty(userQuery) && userQuery?.contains("openId", true) == true) {
                var uri = SafeUriParser.parseUri(userQuery)
                if (uri == null) {
                    // If the query cannot be parsed, the cached SNS string is used instead.
                    uri = Uri.parse(getCachedSnsInfo())
                }

                // 检查必要参数，如果不存在则添加默认值
                if (uri?.getQueryParameter("openId").isNullOrEmpty()) {
                    // appendQueryParameter encodes the value, and encodedQuery keeps it encoded.
                    uri = uri?.buildUpon()?.appendQueryParameter("openId", UserManager.getInstance().getOpenId())?.build()
                }
                if (uri?.getQueryParameter("ticket").isNullOrEmpty()) {
                    uri = uri?.buildUpon()?.appendQueryParameter("ticket", UserManager.getInstance().ticket)?.build()
                }

                ret = uri?.encodedQuery ?: ""
                AppLog.warn("AuthUtil", "getLegalSnsParam query length:${ret.length}")
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            AppLog.error("AuthUtil", "initialRoute parse", t)
        }
        // An empty result from a missing openId, a parse failure or an exception falls back to the
        // current account query.
        if (TextUtils.isEmpty(ret)) {
            ret = buildSnsQuery()
        }
        return ret
    }

    fun getCachedSnsInfo(): String? {
        return try {
            // Returns "" when nothing is stored, and null only if the read throws.
            MmkvUtil.getString("sns_info", "")
        } catch (t: Throwable) {
            AppLog.error("AuthUtil", "", t)
            null
        }
    }

    /** 是否同时携带了 openId 和 ticket。 */
    fun hasOpenIdAndTicket(rawQuery: String?): Boolean {
        // A missing parameter counts as "", so both must be present and non-empty.
        val openId = SafeUriParser.getQueryParam(rawQuery ?: "", "openId", "")
        val ticket = SafeUriParser.getQueryParam(rawQuery ?: "", "ticket", "")
        return openId.isNotEmpty() && ticket.isNotEmpty()
    }

    fun saveSnsInfo(context: Context, snsInfo: String) = cacheSnsInfo(context, snsInfo)

    fun cacheSnsInfo(context: Context, snsInfo: String) {
        try {
            val oldSnsInfo = getCachedSnsInfo()
            // The value is written before it is parsed, so the new string stays cached even if
            // initFromUrl throws.
            MmkvUtil.putString("sns_info", snsInfo)
            if (snsInfo.isNotEmpty()) {
                UserManager.getInstance().initFromUrl(snsInfo)
            } else {
                AppLog.warn("AuthUtil", "auth_url is empty")
            }
            // 用户信息变化了，发送 auth_changed 广播
            if (UserManager.getInstance().isUserInfoChanged(oldSnsInfo, snsInfo)) {
                try {
                    val intent = Intent("com.alletia.cyriren.auth_changed").apply {
                        // setPackage limits delivery to receivers in this app's own package.
                        setPackage(context.packageName)
                        putExtra("from", "auth_change")
                    }
                    context.sendBroadcast(intent)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        } catch (t: Throwable) {
            AppLog.error("AuthUtil", "", t)
        }
    }

}
