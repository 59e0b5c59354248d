/*
 * Runs startup work when the process creates this provider, which happens before
 * Application.onCreate. It sets up networking, MMKV storage and both CyrirenUtil singletons, and
 * records installed widget types into UserManager and WidgetTimeRecorder. It then restores cached
 * login info when present and starts crash reporting with the resulting openId. Everything sits in
 * one try, so a failure skips the later steps. The query, insert, update and delete methods do
 * nothing and return null or zero.
 */
package com.alletia.flutter

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.MMKVUtil
import app.cyriren.util.UserManager
import com.alletia.flutter.support.SnsAuthHelper
import com.alletia.flutter.util.BuglyHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.WidgetTimeRecorder
import com.alletia.cyriren.utils.net.CoreNet

class CyrirenInitProvider : ContentProvider() {

    private val tag: String = "InitProvider"
    override fun onCreate(): Boolean {
        try {
            Log.i(tag, "InitProvider onCreate")
            // Only the application context is passed on, so the singletons set up below do not
            // hold the provider's own context.
            val context = context!!.applicationContext
            CoreNet.init(context)
            // The widgets read both stores in this process, so they open here as well.
            MMKVUtil.init(context)
            com.alletia.cyriren.utils.CyrirenUtil.init(context, false)
            CyrirenUtil.init(context, false)
            val appCookie = SnsAuthHelper.getCachedSnsInfo()
            val state: Int = AppWidgetHelper.getInstalledWidgetTypes(context)
            // Widget state is stored before the auth info is applied. BuglyHelper runs last so it
            // reads openId after UserManager.init; with no cached auth it gets whatever openId
            // UserManager already holds.
            UserManager.getInstance().state = state
            WidgetTimeRecorder.recordWidgetTimes(state)
            if (appCookie != null) {
                UserManager.getInstance().init(appCookie)
            } else {
                Log.d(tag,  "auth info is null")
            }
            BuglyHelper.initInProvider(context, UserManager.getInstance().openId)
        } catch (e: Throwable) {
            Log.e(tag, "onCreate", e)
        }
        // Returning true marks the provider as loaded even when initialisation failed.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0


}
