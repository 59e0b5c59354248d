package galvalio.engine.interceptor

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import galvalio.engine.GalvaLioEngine

/**
 * While the native library is loaded, every request except paths containing "qapm/report/send" is
 * answered by GalvaLio, and the rest of the chain is not called for it.
 */
class GalvaLioInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (GalvaLioEngine.getInstance().isLibLoaded) {
            val httpUrl: HttpUrl = chain.request().url()
            if (!httpUrl.url().path.contains("qapm/report/send")) {
                val originalRequest = chain.request()
                val call = chain.call()
                return sendViaGalvalio(originalRequest, call)
            }
        }
        return chain.proceed(chain.request())
    }

    /**
     * Blocks the calling thread until the bridge reports completion.
     */
    private fun sendViaGalvalio(request: Request, call: Call): Response {

        val bridge = QuicResponseBridge(request, call)
        bridge.dispatch(request)

        return bridge.awaitResponse()
    }
}
