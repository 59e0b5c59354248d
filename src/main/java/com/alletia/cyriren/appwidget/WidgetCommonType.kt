/*
 * Groups two nested enums that list the same four widget kinds in matching order.
 */
package com.alletia.cyriren.appwidget

class WidgetCommonType {

    enum class DartAppWidgetType {
        ONLINE_FRIEND,
        PK,
        COMMERCIAL,
        BATTLE
    }

    enum class WidgetType {
        TYPE_FRIEND,
        TYPE_PK,
        TYPE_COMMERCIAL,
        TYPE_BATTLE
    }

}
