/*
 * Holds the current user's session fields in a single instance, which initFromUrl fills from the
 * query string of a user-info URL. initFromUrl also keeps the last non-empty ticket in MmkvUtil.
 * When the URL has no ticket and the config flag allows it, it uses the cached ticket instead, and
 * it passes the environment on to CoreNet. isUserInfoChanged compares a new URL with an old one,
 * or with the fields initFromUrl last stored, to decide whether the identity differs.
 */
package com.alletia.cyriren.utils

import android.net.Uri
import android.util.Log
import com.alletia.common.log.AppLog
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.net.Const
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.report.TDMReportUtil

class UserManager private constructor() {

    companion object {
        private const val CACHE_TICKET_KEY = "cache_ticket_key"
        /**
         * instance and getInstance both return the holder's single object, one form for Kotlin
         * callers and one for Java callers.
         */
        @JvmField
        val instance: UserManager = SingletonHolder.instance
        @JvmStatic
        fun getInstance(): UserManager = SingletonHolder.instance
    }

    private object SingletonHolder {
        @JvmStatic
        val instance = UserManager()
    }


    fun getVersionName(): String {
        return "${Const.REVISION}_${Const.VERSION}"
    }
    fun getAcctType(): String {
        return acctType
    }
    /**
     * Without a stored value, or before MmkvUtil is initialized, this falls back to the same
     * REVISION_VERSION string as getVersionName.
     */
    fun getHotfixAppSoVersion(): String {
        return MmkvUtil.getString("hotfix_app_so_version", "${Const.REVISION}_${Const.VERSION}")
    }

    private var openId = ""

    fun getOpenId():String {
        return openId
    }

    fun getOpenIdValue():String? {
        return openId
    }

    /**
     * Only reads the given uri and leaves the manager's fields unchanged.
     */
    fun parseOpenId(uri: Uri): String? {
        val openId = uri.getQueryParameter("openId")
        uri.getQueryParameter("areaid")
        return openId
    }

    /**
     * Fields with private setters change only through initFromUrl.
     */
    var areaId = ""
        private set
        get() {
            return field
        }

    var uid = ""
        private set
    var ticket = ""
        private set
        get() {
            return field
        }

    var accountRegion = ""
        private set
    var lang = ""
        private set
    var region = ""
        private set
    var loc = ""
        private set
    var patchVersion = ""
        private set
    var partition = ""
        private set
    var usedCachedTicket = false
        private set
    var hasTicket = false
        private set
    var path = ""
        private set
    var gameScene = ""
        private set

    private var acctType = ""

    var env = 0
        private set
        get() {
            return field
        }

    /**
     * Unlike the fields above, these three can be written from outside, and this class never sets
     * them.
     */
    var updateTime = 0L
    var state = 0
    var sessionTime = 0L

    /**
     * A URL without a non-empty openId leaves every field as it was. Missing parameters become
     * empty strings, except lang (zh), game_scene and path (not_exist) and env (2). An exception
     * partway keeps the fields already assigned.
     */
    fun initFromUrl(userInfo: String) {
        try {
            val queryUri = Uri.parse(userInfo)
            val openId = queryUri.getQueryParameter("openId")
            if (openId.isNullOrEmpty()) {
                Log.e("UserMgr", "openid is null , skip init")
                return
            }
            this.openId = queryUri.getQueryParameter("openId") ?: ""
            areaId = queryUri.getQueryParameter("areaid") ?: ""
            uid = queryUri.getQueryParameter("uid") ?: ""
            ticket = queryUri.getQueryParameter("ticket") ?: ""
            // hasTicket reflects only the URL's own ticket, because it is set before the cache
            // fallback below.
            hasTicket = (ticket?.length ?: 0) > 0
            gameScene = queryUri.getQueryParameter("game_scene") ?: "not_exist"
            path = queryUri.path ?: "not_exist"
            usedCachedTicket = false
            val cachedTicket = MmkvUtil.getString(CACHE_TICKET_KEY, "")
            Log.i(
                    "UserMgr",
                    "native cached ticket is empty ? ${cachedTicket.isEmpty()}" +
                            "\n now ticket is empty ? ${ticket.isEmpty()}" +
                            " \n is same with cache ? ${ticket.isNotEmpty() && ticket == cachedTicket}"
            )
            // Example: no ticket in the URL, use_cached_ticket true and a cached ticket abc give
            // ticket abc, hasTicket false and usedCachedTicket true. One report event is also
            // sent, with extra 1 when areaId is set. A non-empty ticket in the URL instead
            // overwrites the cache.
            if (ticket.isEmpty()) {
                val needCache = PBConfigMgr.getInstance().getBoolean("use_cached_ticket", false)
                if (needCache) {
                    ticket = MmkvUtil.getString(CACHE_TICKET_KEY, "")
                    usedCachedTicket = ticket.isNotEmpty()
                    val info = HashMap<String, String>()
                    info["name"] = "use_cached_ticket_event"
                    info["scence"] = "0"
                    info["extra"] = if (areaId.isNotEmpty()) "1" else "0"
                    TDMReportUtil.reportEvent3("ei", info)
                }
            } else {
                MmkvUtil.putString(CACHE_TICKET_KEY, ticket)
            }

            accountRegion = queryUri.getQueryParameter("accountregion") ?: ""
            lang = queryUri.getQueryParameter("lang") ?: "zh"
            region = queryUri.getQueryParameter("region") ?: ""
            loc = queryUri.getQueryParameter("loc") ?: ""
            patchVersion = queryUri.getQueryParameter("patch_version") ?: ""
            partition = queryUri.getQueryParameter("partition") ?: ""
            acctType = queryUri.getQueryParameter("acct_type") ?: ""
            // A non-numeric value such as env=dev falls back to 2 before CoreNet receives it.
            var envStr = queryUri.getQueryParameter("env") ?: "2"
            try {
                env =  envStr.toInt()
            } catch (e: Throwable) {
                e.printStackTrace()
                env = 2
            }
            CoreNet.getInstance().setEnv(env)
            AppLog.info(
                    "UserMgr",
                    "after init ${CoreNet.getInstance().envName}"
            )
        } catch (tr :Throwable) {
            tr.printStackTrace()
            AppLog.error("UserMgr", "", tr)
        }
    }

    // Compares the identity fields of the old info (or the current state) with the new info
    fun isUserInfoChanged(oldUserInfo: String?, newUserInfo: String): Boolean {
        try {
            // changed holds whether the two values are equal. The first unequal field, checked in
            // the order openId, uid, ticket, accountregion, lang, returns true. All fields equal,
            // or any exception, gives false. areaid, region and env are not compared.
            var changed: Boolean

            // With a null oldUserInfo, the current fields are used instead, including a ticket
            // restored from the cache. So if openId and uid match, a new URL without a ticket then
            // reports a change.
            val oldQueryUri = if (oldUserInfo == null) null else Uri.parse(oldUserInfo)
            val oldOpenId = if (oldQueryUri == null) openId else oldQueryUri.getQueryParameter("openId") ?: ""
            val newQueryUri = Uri.parse(newUserInfo)
            val newOpenId: String = newQueryUri.getQueryParameter("openId") ?: ""
            changed = newOpenId == oldOpenId
            if (changed.not())
                return true

            changed = (newQueryUri.getQueryParameter("uid") ?: "") == (if (oldQueryUri == null) uid else oldQueryUri.getQueryParameter("uid") ?: "")
            if (changed.not())
                return true

            changed = (newQueryUri.getQueryParameter("ticket") ?: "") == (if (oldQueryUri == null) ticket else oldQueryUri.getQueryParameter("ticket") ?: "")
            if (changed.not())
                return true

            changed = (newQueryUri.getQueryParameter("accountregion") ?: "") == (if (oldQueryUri == null) accountRegion else oldQueryUri.getQueryParameter("accountregion") ?: "")
            if (changed.not())
                return true

            // Both sides default to zh, so lang=zh on one side and no lang on the other count as
            // equal.
            changed = (newQueryUri.getQueryParameter("lang") ?: "zh") == (if (oldQueryUri == null) lang else oldQueryUri.getQueryParameter("lang") ?: "zh")
            if (changed.not()) {
                return true
            }
        } catch (tr: Throwable) {
           tr.printStackTrace()
            AppLog.error("UserMgr", "", tr)
        }
        return false
    }
}
