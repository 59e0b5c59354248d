/*
 * Builds QAPM reports and posts them to the backend. report puts the scene, the event parameters
 * and the caller's common map, extended by commonParams, into an APMReq. send posts it through
 * CoreNet and tells the optional callback whether the reply code was 0. Errors while building are
 * logged rather than thrown.
 */
package com.alletia.cyriren.utils.report

import android.os.Build
import app.cyriren.util.UserManager
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback

object QAPMReport {

  interface ReportCallback {
    fun onResult(success: Boolean, msg: String)
  }


  fun commonParams(): HashMap<String, String> {
    return HashMap<String, String>().apply {
      put("region", UserManager.getInstance().accountRegion)
      put("lang", UserManager.getInstance().lang)
      put("sdk_version", UserManager.getInstance().appVersion)
      put("openid", UserManager.getInstance().openId)
      put("device", Build.MODEL ?: "")
      put("manu", Build.BRAND ?: "")
      put("os", Build.VERSION.SDK_INT.toString())
    }
  }

  private val CommonMap = mutableMapOf<String, String>()
  private fun send(req: APMReq, callback: ReportCallback?) {
    CoreNet.getInstance().post2("qapm/report/send", req, object : INetCallback<APMReply> {
      override fun onResult(code: Int, msg: String, reply: APMReply?) {
        Logger2.debug("QAPMReport", "code: $code msg: $msg")
        try {
          // An exception thrown by the caller's callback is caught here, so it never reaches the
          // network callback.
          callback?.onResult(code == 0, msg)
        } catch (e: Throwable) {
          e.printStackTrace()
        }
      }
    })
  }

  fun report(
    scene: Int,
    p_param: Map<String, String>,
    common: HashMap<String, String>,
    callback: ReportCallback?
  ) {
    try {
      val obj = APMReq()
      obj.scene = scene
      var param = p_param
      // The key from is renamed only when s_from is absent. For example, {from=home} becomes
      // {s_from=home}, but {from=a, s_from=b} stays unchanged.
      if (param["s_from"] == null && param["from"] != null) {
        // a HashMap is rewritten in place, any other map is copied first
        val renamed = (param as? HashMap<String, String>) ?: HashMap<String, String>(param)
        renamed["s_from"] = renamed["from"]!!
        renamed.remove("from")
        param = renamed
      }
      obj.param = param
      // The caller's common map is changed in place, and commonParams values replace any caller
      // entries with the same keys.
      val extra = common
      extra.putAll(commonParams())
      obj.common = extra

      send(obj, callback)

      if (UserManager.getInstance().env == 0) {
        Logger2.debug("QAPMReport", "eventName: ${obj.param["name"]}")
      }

    } catch (ex: Throwable) {
      Logger2.error("QAPMReport", "report error", ex)
    }
  }
}
