/*
 * Wraps the TDataMaster SDK for event reporting and for forwarding lifecycle calls. init loads the
 * native library and initializes the SDK once. The lifecycle methods and reportEvent3 do nothing
 * until inited is set. reportEvent3 merges the caller's map with cached account and device fields.
 * It then sends the event to QAPMReport when a config switch allows it, and to TDataMaster. Either
 * send is skipped if the event name is on that channel's ignore list from config.
 */
package com.alletia.cyriren.utils.report

import android.content.Context
import android.os.Build
import app.cyriren.util.UserManager
import com.getkeepsafe.relinker.ReLinker
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.iswitch.SwitchBit
import com.tdatamaster.tdm.TDataMaster

object TDMReportUtil {

  private var inited = false
    /**
     * Built lazily by initCommonParams and rebuilt whenever it is empty or has no openid.
     */
    private var commonInfo: HashMap<String, String>? = null
    private var packageName: String = ""

    private fun isQapmIgnored(map: Map<String, String>): Boolean {
        val ignoredEvent = PBConfigMgr.getInstance().optString("qapm_ignore_event", "")
        return isIgnoredEvent(map, ignoredEvent.split(","))
    }

    private fun isTdmIgnored(map: Map<String, String>): Boolean {
        val ignoredEvent = PBConfigMgr.getInstance().optString("tdm_ignore_event", "")
        return isIgnoredEvent(map, ignoredEvent.split(","))
    }

    /**
     * The config value is split on commas with no trimming. So "a, b" ignores events named a, but
     * not events named b, because the entry is " b".
     */
    private fun isIgnoredEvent(map: Map<String, String>, ignoredEvent: List<String>): Boolean {
        return ignoredEvent.contains(map["name"])
    }

    /**
     * Takes its values from UserManager at call time. pkg_id holds the package name that init
     * stored.
     */
    private fun initCommonParams() {
      commonInfo = HashMap<String, String>().apply {
          put("role_id", UserManager.getInstance().uid)
          put("openid", UserManager.getInstance().openId)
          put("env", UserManager.getInstance().env.toString())
          put("sdk_version", UserManager.getInstance().appVersion)
          put("hotfix_app_so_version", UserManager.getInstance().hotfixSoVersion)
          put("pkg_id", packageName)
          put("channel", Build.MODEL ?: "")
          put("game_openid", UserManager.getInstance().accountOpenId)
          put("areaid", UserManager.getInstance().areaId)
          put("tdm_account_type", UserManager.getInstance().acctType)
      }
      commonInfo!!.put("region", UserManager.getInstance().accountRegion)
      commonInfo!!.put("lang", UserManager.getInstance().lang)
      // Time is taken when the cache is built, so every event sent from the same cache carries the
      // same time.
      commonInfo!!.put("time", System.currentTimeMillis().toString())
    }

  /**
   * Calls after the first return early. The SDK log level is 0 in debug builds and 2 otherwise.
   */
  fun init(context: Context, isDebug: Boolean) {
    Logger2.info("TDMReportUtil", "init tdm, inited:$inited")

    if (inited) {
      return
    }

    try {
    // The native library is loaded before TDataMaster is first used.
    ReLinker.loadLibrary(context, "TDataMaster")
    TDataMaster.getInstance()
      .initialize(context)

    TDataMaster.getInstance()
      .setLogLevel(if (isDebug) 0 else 2)
    TDataMaster.getInstance()
      .enableDeviceInfo(true)

  } catch (ex: Throwable) {
    Logger2.warn("TDMReportUtil", "ex:$ex")
  }

    inited = true

      packageName = context.packageName
  }

  /**
   * Each lifecycle method from here on forwards to the matching TDataMaster call only after init.
   * Failures are logged as warnings, not thrown.
   */
  fun onDestroy2() {
    try {
      if (!inited) {
        Logger2.info("TDMReportUtil", "not init, onDestroy return")
        return
      }
      TDataMaster.getInstance().onDestroy()
    } catch (ex: Throwable) {
      Logger2.warn("TDMReportUtil", "ex:$ex")
    }
  }

  fun onPause2() {
    try {
      if (!inited) {
        Logger2.info("TDMReportUtil", "not init, onPause return")
        return
      }
      TDataMaster.getInstance().onPause()
    } catch (ex: Throwable) {
      Logger2.warn("TDMReportUtil", "ex:$ex")
    }
  }

  fun onRestart2() {
    try {
      if (!inited) {
        Logger2.info("TDMReportUtil", "not init, onRestart return")
        return
      }
      TDataMaster.getInstance().onRestart()
    } catch (ex: Throwable) {
      Logger2.warn("TDMReportUtil", "ex:$ex")
    }
  }

  fun onResume2() {
    try {
      if (!inited) {
        Logger2.info("TDMReportUtil", "not init, onResume return")
        return
      }
      TDataMaster.getInstance().onResume()
    } catch (ex: Throwable) {
      Logger2.warn("TDMReportUtil", "ex:$ex")
    }
  }

  fun onStart2() {
    try {
      if (!inited) {
        Logger2.info("TDMReportUtil", "not init, onStart return")
        return
      }
      TDataMaster.getInstance().onStart()
    } catch (ex: Throwable) {
      Logger2.warn("TDMReportUtil", "ex:$ex")
    }
  }

  fun onStop2() {

    try {
      if (!inited) {
        Logger2.info("TDMReportUtil", "not init, onStop return")
        return
      }
      TDataMaster.getInstance().onStop()
    } catch (ex: Throwable) {
      Logger2.warn("TDMReportUtil", "ex:$ex")
    }
  }


  fun reportEvent3(eventName: String?, map: Map<String, String>?, callback: QAPMReport.ReportCallback? = null) {
    if (!inited) {
      Logger2.info("TDMReportUtil", "not init, reportEvent return")
      return
    }

    try {
      // The cache is rebuilt on each event until it holds a non-empty openid, so account values
      // that were empty earlier are picked up.
      if (commonInfo.isNullOrEmpty() || commonInfo!!["openid"].isNullOrEmpty()) {
        initCommonParams()
      }

      val newMap = HashMap<String, String>().apply {
        if (map != null) {
          putAll(map)
        }
      }

      // Common fields are added after the caller's entries, so they win on key clashes. For
      // example, a caller's openid is replaced by the cached one.
      newMap.putAll(commonInfo!!)

      if (PBConfigMgr.getInstance()
          .isSwitchOn(SwitchBit.ENABLE_NATIVE_QAPM) && !isQapmIgnored(newMap)
      ) {
        // QAPM scene id for the event
        var sceneId = 21
        // For example, eventName "ei" gives scene 22, "pi" gives 23, and any other name, including
        // null, gives 21.
        if (eventName == "ei") {
          sceneId = 22
        } else if (eventName == "pi") {
          sceneId = 23
        }
        // newMap is a HashMap, so QAPMReport renames from to s_from inside it. The TDataMaster
        // event below then carries s_from as well.
        QAPMReport.report(sceneId, newMap, HashMap<String, String>(), callback)
      }

      if (!isTdmIgnored(newMap)) {
        TDataMaster.getInstance().reportEvent(15208, eventName, newMap)
      }
      Logger2.info("TDMReportUtil", "$eventName, param: $newMap")
    } catch (ex: Throwable) {
      Logger2.error("TDMReportUtil", "reportEvent err", ex)
    }
  }

  /**
   * Both aliases report without a callback.
   */
  fun reportEvent(eventName: String?, map: Map<String, String>?) = reportEvent3(eventName, map)

  fun report(eventName: String?, map: Map<String, String>?) = reportEvent3(eventName, map)

  //限制256
  fun getTruncatedStackTrace(ex: Throwable): String {
    // The limit counts UTF-16 chars, so a 300-char trace is cut to its first 256, chars 0 to 255.
    val errInfo = ex.stackTraceToString()
    return if (errInfo.length > 256) errInfo.substring(
      0,
      256
    ) else errInfo
  }
}
