/*
 * Passes its context and intent unchanged to BaseListRemoteViewsFactory and adds no behaviour of
 * its own.
 */
package com.alletia.cyriren.appwidget.friend

import android.content.Context
import android.content.Intent

class FriendRemoteViewsFactory(context: Context, private val intent3: Intent) :
    BaseListRemoteViewsFactory(context, intent3)
