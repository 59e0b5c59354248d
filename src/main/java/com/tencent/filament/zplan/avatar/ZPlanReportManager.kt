/*
 * Sends the avatar's blend-shape URL lookup through reportToDT with the slot id and url; it does
 * nothing when the host registers no report proxy.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplanservice.proxy.api.IFilamentReportProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager

/** The avatar loader's reports, through the host's report proxy. */
object ZPlanReportManager {
    fun reportZPLanAvatarGetItemBlendShapeURL(slotId: String, url: String) {
        ProxyManager.get(IFilamentReportProxy::class.java)
            ?.reportToDT("zplan_avatar_get_item_blend_shape_url", mapOf("slot_id" to slotId, "url" to url))
    }
}
