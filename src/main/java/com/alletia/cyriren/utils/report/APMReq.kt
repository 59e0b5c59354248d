/*
 * Request body for a QAPM report: a scene number, event parameters and common fields.
 */
package com.alletia.cyriren.utils.report

import androidx.annotation.Keep

@Keep
class APMReq {
  var scene: Int = 0
  var param: Map<String, String> = mapOf()
  var common: Map<String, String> = mapOf()
}
