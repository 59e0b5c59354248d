/*
 * Reads the opt_widget_rsp flag from WidgetConfigMgr, passing false as the default.
 */
package com.alletia.cyriren.appwidget

import com.alletia.cyriren.appwidget.base.WidgetConfigMgr

object WidgetRspSwitch {

    fun isRspOptEnabled(): Boolean {
        return WidgetConfigMgr.optBool("opt_widget_rsp", false)
    }
}
