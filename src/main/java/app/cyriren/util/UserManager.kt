/*
 * Holds the account and launch parameters for the process as a singleton, filled by init from a
 * URI-style string whose query parameters carry the values. Because the setters are private, only
 * init writes the account fields; state and timestamp stay publicly settable. init also stores a
 * non-empty ticket through MMKVUtil, restores the stored ticket when a launch has none and the
 * PBConfigMgr flag use_cached_ticket is on, and passes the parsed env to CoreNet.
 * isUserInfoChanged compares a new launch string against an old one, or against the current fields
 * when there is no old string.
 */
package app.cyriren.util

import android.net.Uri
import android.util.Log
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.net.Const
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.report.TDMReportUtil

class UserManager private constructor() {

    var openId: String = ""
        private set
    var areaId: String = ""
        private set
    var uid: String = ""
        private set
    var ticket: String = ""
        private set
    /**
     * True only when the last init restored ticket from the MMKV cache.
     */
    private var cachedTicket = false
    var accountRegion: String = ""
        private set
    var lang: String = ""
        private set
    var region: String = ""
        private set
    var loc: String = ""
        private set
    var patchVersion: String = ""
        private set
    var partition: String = ""
        private set
    var acctType: String = ""
        private set
    /**
     * Tracks only whether the launch string carried a ticket, so a ticket restored from the cache
     * leaves this false.
     */
    private var hasTicket = false
    var env = 0
        private set
    var state = 0
    var timestamp = 0L
    var path = ""
        private set
    var gameScene = ""
        private set

    val appVersion: String
        get() = Const.REVISION + "_" + Const.VERSION

    val hotfixSoVersion: String
        // With no stored hotfix version, or no store, returns the built-in "REVISION_VERSION"
        // string, the same as appVersion.
        get() = MMKVUtil.getString("hotfix_app_so_version", Const.REVISION + "_" + Const.VERSION)

    val isTicketPresent: Boolean
        get() = hasTicket

    val isFromCache: Boolean
        get() = cachedTicket

    val accountOpenId: String
        get() = openId

    fun init(userInfo: String) {
        try {
            val parsed = Uri.parse(userInfo)
            // An absent or empty openId leaves every field, the cache and CoreNet untouched.
            if (parsed.getQueryParameter("openId").isNullOrEmpty()) {
                Log.e("UserMgr", "openid is null , skip init")
            } else {
                openId = parsed.getQueryParameter("openId") ?: ""
                areaId = parsed.getQueryParameter("areaid") ?: ""
                uid = parsed.getQueryParameter("uid") ?: ""
                ticket = parsed.getQueryParameter("ticket") ?: ""
                hasTicket = (parsed.getQueryParameter("ticket") ?: "").isNotEmpty()
                gameScene = parsed.getQueryParameter("game_scene") ?: "not_exist"
                path = parsed.path ?: "not_exist"
                cachedTicket = false
                // This is read before any cache write, so the log compares the incoming ticket
                // with the previously stored one.
                val cachedKey = MMKVUtil.getString(TICKET_CACHE_KEY, "")
                Log.i(
                    "UserMgr", "native cached ticket is empty ? ${cachedKey.isEmpty()}"
                            + "\n now ticket is empty ? ${ticket.isEmpty()}"
                            + " \n is same with cache ? ${ticket.isNotEmpty() && ticket == cachedKey}"
                )

                // A non-empty ticket always overwrites the cache. An empty one is replaced by the
                // cached value only when the flag is on, and the event is reported even if the
                // cache is empty.
                if (ticket.isEmpty()) {
                    val useCachedTicket = PBConfigMgr.getInstance().optBool("use_cached_ticket", false)

                    if (useCachedTicket) {
                        ticket = MMKVUtil.getString(TICKET_CACHE_KEY, "")
                        cachedTicket = ticket.isNotEmpty()
                        TDMReportUtil.reportEvent3(
                            "ei",
                            hashMapOf("name" to "use_cached_ticket_event", "scence" to "0")
                        )
                    }
                } else {
                    MMKVUtil.putString(TICKET_CACHE_KEY, ticket)
                }

                accountRegion = parsed.getQueryParameter("accountregion") ?: ""
                // Missing parameters become empty strings, except lang, which becomes "zh".
                lang = parsed.getQueryParameter("lang") ?: "zh"
                region = parsed.getQueryParameter("region") ?: ""
                loc = parsed.getQueryParameter("loc") ?: ""
                patchVersion = parsed.getQueryParameter("patch_version") ?: ""
                partition = parsed.getQueryParameter("partition") ?: ""
                acctType = parsed.getQueryParameter("acct_type") ?: ""
                // An absent env means 2. A non-numeric value also gives 2, because env=abc makes
                // toInt throw and the catch returns 2. env=1 gives 1.
                env = try {
                    (parsed.getQueryParameter("env") ?: "2").toInt()
                } catch (th: Throwable) {
                    th.printStackTrace()
                    2
                }
                CoreNet.getInstance().setEnv(env)
                Logger2.info("UserMgr", "after init " + CoreNet.getInstance().envName)
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            Logger2.error("UserMgr", "", th)
        }
    }

    /**
     * Checks openId, uid, ticket, accountregion and lang in that order and returns true at the
     * first difference. Missing values count as empty, except lang, which counts as "zh" on both
     * sides. With a null oldInfo, the current fields are used: after init restored a cached ticket
     * T, a new string without a ticket compares "" with T and reports a change. Parse failures are
     * logged and return false.
     */
    fun isUserInfoChanged(oldInfo: String?, newInfo: String): Boolean {
        try {
            val oldUri = if (oldInfo == null) null else Uri.parse(oldInfo)
            val newUri = Uri.parse(newInfo)
            val currentOpenId = if (oldUri == null) openId else oldUri.getQueryParameter("openId") ?: ""
            if ((newUri.getQueryParameter("openId") ?: "")!=currentOpenId) return true
            val currentUid =  if (oldUri == null) uid else oldUri.getQueryParameter("uid") ?: ""
            if ((newUri.getQueryParameter("uid") ?: "")!=currentUid) return true
            val currentTicket = if (oldUri == null) ticket else oldUri.getQueryParameter("ticket") ?: ""
            if ((newUri.getQueryParameter("ticket") ?: "")!=currentTicket) return true
            val currentAccountRegion =  if (oldUri == null) accountRegion else oldUri.getQueryParameter("accountregion") ?: ""
            if ((newUri.getQueryParameter("accountregion") ?: "")!=currentAccountRegion) return true
            val currentLang = if (oldUri == null) lang else oldUri.getQueryParameter("lang") ?: "zh"
            if ((newUri.getQueryParameter("lang") ?: "zh")!=currentLang) return true
            return false
        } catch (th: Throwable) {
            th.printStackTrace()
            Logger2.error("UserMgr","", th)
        }
        return false
    }

    /**
     * Returns the raw openId query parameter, or null when it is absent, and does not touch the
     * stored fields.
     */
    fun parseOpenId(uri: Uri): String? {
        val openId = uri.getQueryParameter("openId")
        val areaid = uri.getQueryParameter("areaid")
        return openId
    }

    fun isSupported(): Boolean {
        return false
    }

    /**
     * instance and getInstance() return the same object, the one created by Holder.
     */
    companion object {
        private const val TICKET_CACHE_KEY = "cache_ticket_key"
        private object Holder { val INSTANCE = UserManager() }
        @JvmField
        val instance: UserManager = Holder.INSTANCE
        fun getInstance(): UserManager { return Holder.INSTANCE }
    }
}
