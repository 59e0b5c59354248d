// Stand-in for the Douyin open SDK's API. A share or an authorization goes to the Douyin app
// (com.ss.android.ugc.aweme) as an intent (false when it isn't installed); the app answers by
// opening the caller's entry activity with the extras "type" (2 authorization, 4 share),
// "errorCode", "errorMsg", "subErrorCode", "authCode", "state" and "grantedPermissions", which
// handleIntent reads back into a response.
package com.bytedance.sdk.open.douyin.api

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.share.Share

class DouYinOpenApi(private val activity: Activity) {

    /**
     * This stub only checks that the Douyin app is installed; the Douyin SDK also checks that the
     * installed version supports sharing to the publish page.
     */
    fun isAppSupportShareToPublish(): Boolean = installed()

    fun share(request: Share.Request): Boolean {
        if (!installed()) return false
        val media = request.mMediaContent?.mMediaObject
        val paths = (media as? VideoObject)?.mVideoPaths ?: (media as? ImageObject)?.mImagePaths ?: arrayListOf()
        activity.startActivity(Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(AWEME)
            .setType(if (media is ImageObject) "image/*" else "video/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(paths.filterNotNull().map { Uri.parse(it) }))
            .putExtra(Intent.EXTRA_TITLE, request.shareParam?.titleObject?.shortTitle)
            .putExtra(Intent.EXTRA_TEXT, request.shareParam?.titleObject?.title)
            .putStringArrayListExtra("hashtags", request.mHashTagList)
            .putExtra("state", request.mState).putExtra("shareToPublish", request.shareToPublish)
            .putExtra("callerLocalEntry", request.callerLocalEntry)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }

    fun authorize(request: Authorization.Request): Boolean {
        if (!installed()) return false
        activity.startActivity(Intent("com.ss.android.ugc.aweme.AUTHORIZE").setPackage(AWEME)
            .putExtra("scope", request.scope).putExtra("state", request.state)
            .putExtra("callerLocalEntry", request.callerLocalEntry))
        return true
    }

    fun handleIntent(intent: Intent?, handler: IApiEventHandler): Boolean {
        val response = when (intent?.getIntExtra("type", 0)) {
            Share.TYPE -> Share.Response().apply { subErrorCode = intent.getIntExtra("subErrorCode", 0) }
            Authorization.TYPE -> Authorization.Response().apply {
                authCode = intent.getStringExtra("authCode")
                state = intent.getStringExtra("state")
                grantedPermissions = intent.getStringExtra("grantedPermissions")
            }
            else -> null
        }
        if (response == null) {
            handler.onErrorIntent(intent)
            return false
        }
        response.errorCode = intent!!.getIntExtra("errorCode", 0)
        response.errorMsg = intent.getStringExtra("errorMsg")
        handler.onResp(response)
        return true
    }

    private fun installed() = try {
        activity.packageManager.getPackageInfo(AWEME, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private companion object {
        const val AWEME = "com.ss.android.ugc.aweme"
    }
}
