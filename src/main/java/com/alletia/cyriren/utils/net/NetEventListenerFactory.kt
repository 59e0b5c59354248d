/*
 * Gives each OkHttp call its own event listener. Calls whose request carries a NetEventModel tag
 * get a NetEventListener; all other calls get EventListener.NONE.
 */
package com.alletia.cyriren.utils.net

import com.alletia.common.log.Logger2
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.EventListener

class NetEventListenerFactory : EventListener.Factory {

  private val tag = "EventListenerFactory"

  private val seqId = AtomicLong()

  override fun create(call: Call): EventListener {
    val fetchModel = call.request().tag(NetEventModel::class.java)
    // The counter advances for every call, tagged or not, so the ids that listeners receive can
    // have gaps.
    val seqId = seqId.getAndIncrement()
    Logger2.debug(tag, "uri:${call.request().url().url().path} seqId:$seqId")
    return if (fetchModel != null) {
      NetEventListener(seqId, fetchModel)
    } else {
      EventListener.NONE
    }
  }
}
