// Stand-in for the TapTap share SDK: a post (title, text, hashtags, the game and its forum label,
// image URIs) goes to the TapTap app (com.taptap) as a share intent; share answers 0 when it was
// handed on, ERROR_NOT_INSTALL when the app is missing.
package com.taptap.sdk.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

class TapTapShareBuilder {
    private val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(TAPTAP).setType("image/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun addTitle(title: String) = apply { intent.putExtra(Intent.EXTRA_TITLE, title) }
    fun addContents(contents: String) = apply { intent.putExtra(Intent.EXTRA_TEXT, contents) }
    fun addHashtagIds(hashtags: String) = apply { intent.putExtra("hashtags", hashtags) }
    fun addAppId(appId: String) = apply { intent.putExtra("appId", appId) }
    fun addGroupLabelId(groupLabelId: String) = apply { intent.putExtra("groupLabelId", groupLabelId) }
    fun addFooterImageUrls(images: ArrayList<Uri?>) = apply { intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(images.filterNotNull())) }
    fun build() = TapTapShareBundle(intent)

    class TapTapShareBundle(private val intent: Intent) {
        fun share(activity: Activity): Int {
            try {
                activity.packageManager.getPackageInfo(TAPTAP, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                return ERROR_NOT_INSTALL
            }
            activity.startActivity(intent)
            return SUCCESS
        }
    }

    companion object {
        const val SUCCESS = 0
        const val ERROR_NOT_INSTALL = 1
        private const val TAPTAP = "com.taptap"
    }
}
