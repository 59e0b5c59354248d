/*
 * An OkHttp interceptor that sends each request through GalvalioEngine and blocks until the result
 * arrives, instead of passing the request down the chain. It falls back to chain.proceed when the
 * native library failed to load or when the URL path ends with "qapm/report/send".
 */
package quic.engine.okhttp

import java.io.IOException
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import quic.engine.GalvalioEngine

class GalvalioInterceptor : Interceptor {

    @Throws(IOException::class)
    private fun proceedWith(request: Request, call: Call): Response {
        val galvalioCallback = GalvalioResponseCallback(request, call)
        galvalioCallback.sendRequest(request)
        return galvalioCallback.awaitResponse()
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            if (!GalvalioEngine.holder.getInstance().isLibraryLoaded() || chain.request().url().url().path.endsWith("qapm/report/send")) {
                return chain.proceed(chain.request())
            }

            val request = chain.request()
            val call = chain.call()

            return proceedWith(request, call)
        } catch (e: Throwable) {
            throw e
        }
    }
}
