package com.alletia.cyriren.appwidget.friend

import android.content.Context
import android.content.Intent

/**
 * 列表数据适配器
 */
class FriendListRemoteViewsFactory(context: Context, private val intent2: Intent) :
    BaseListRemoteViewsFactory(context, intent2)
