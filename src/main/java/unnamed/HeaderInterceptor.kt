/*
 * Adds a fixed set of identity, device and app headers to every request passing through this
 * OkHttp interceptor. intercept copies the request into a builder, lets the companion's
 * addCommonHeaders fill it, then builds it and sends it on down the chain. Values come from the
 * UserManager singleton and device build info each time, so each request carries the current
 * state.
 */
package unnamed

import android.os.Build
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.UserManager
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Locale

class HeaderInterceptor(val appApVersionSuffix: String): Interceptor {
    companion object {
        /**
         * Returns the builder it was given, so other callers can keep chaining on it. addHeader
         * appends rather than replaces, so a header the request already has gets a second value.
         */
        fun addCommonHeaders(builder: Request.Builder, appApVersionSuffix: String): Request.Builder {
            val instance = UserManager.instance
            builder.addHeader("openid", instance.getOpenId())
            builder.addHeader("uid", instance.uid)
            builder.addHeader("ticket", instance.ticket)
            builder.addHeader("lang", instance.lang)
            builder.addHeader("region", instance.accountRegion)
            builder.addHeader("ipregion", instance.region)
            builder.addHeader("loc", instance.loc)
            builder.addHeader("partition", instance.partition)
            builder.addHeader("pkgName", CyrirenUtil.getPackageNameValue())
            builder.addHeader(
                "appversion",
                UserManager.instance.getVersionName() + appApVersionSuffix
            )
            builder.addHeader("appid", "103")
            builder.addHeader("os", "0")
            // Read when the headers are added, in milliseconds since the epoch.
            builder.addHeader("requesttime", System.currentTimeMillis().toString())
            builder.addHeader("patch_version", instance.patchVersion)
            builder.addHeader("account_type", instance.getAcctType())
            builder.addHeader("brand", Build.BRAND)
            builder.addHeader("model", Build.MODEL)
            builder.addHeader("sysLang", Locale.getDefault().language)
            builder.addHeader("os_version", Build.VERSION.SDK_INT.toString())
            builder.addHeader(
                "widget", UserManager.instance.state.toString())
            builder.addHeader("game_version_code", CyrirenUtil.getVersionCode().toString())
            return builder
        }
    }
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // OkHttp requests are immutable, so the headers go onto a copy, and only the rebuilt
        // request proceeds.
        val builder = request.newBuilder()
        addCommonHeaders(builder, appApVersionSuffix)
        request = builder.build()
        return chain.proceed(request)
    }
}
