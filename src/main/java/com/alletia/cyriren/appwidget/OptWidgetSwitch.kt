/*
 * Reads the opt_widget_rsp flag from the widget config, false when it is unset.
 */
package com.alletia.cyriren.appwidget

import com.alletia.cyriren.appwidget.base.WidgetConfigMgr

object OptWidgetSwitch {
    fun isOptWidgetRsp() = WidgetConfigMgr.optBool("opt_widget_rsp", false)
}
