/*
 * Sends JSON POST requests to a selectable backend through one shared OkHttp client, and delivers
 * each outcome to an INetCallback on the main thread. setEnv picks the base URL, reloads the retry
 * settings and builds the client, so it has to run before any post2 or request call; both of those
 * feed doPost. doPost enqueues the call. Failures and 5xx replies may be re-sent with growing
 * delays, and other replies go to parseResponse, which turns a 200 body into a typed Result. Every
 * attempt reports timing and status through reportNetMetrics, using a NetEventModel tagged onto
 * the request.
 */
package com.alletia.cyriren.utils.net

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import galvalio.engine.interceptor.GalvaLioInterceptor
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.UserManager
import com.google.gson.Gson
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import org.apache.http.conn.ssl.SSLSocketFactory
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlin.math.min
import kotlin.math.pow

class CoreNet {
    /**
     * Starts as the release host. setEnv overwrites it, and the system property cyriren.backend
     * replaces whatever host the env picked.
     */
    private var baseUrl = "https://api.backend.example"
    /**
     * Readable name of the current env. Only setEnv changes it, and unknown env ids get the
     * release name.
     */
    var envName: String = "ENV.RELEASE"
        private set
    /**
     * Handler on the main looper. Callbacks are posted here and retries are scheduled here, so
     * both run on the UI thread, whichever OkHttp thread finished the call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until the first setEnv call. doPost dereferences it with !!, so posting earlier throws
     * inside doPost's try, and the callback gets -1 with the exception text.
     */
    private var client: OkHttpClient? = null
    // The backend on this machine (system property "cyriren.backend") the client was built for.
    private var localBackend: String? = null
    /**
     * Starts at 2 (release) to match baseUrl, so a first setEnv(2) is not a change; the null
     * client still forces a build.
     */
    private var envId = 2

    // 重试机制相关字段 (Retry mechanism related fields)
    private var retryEnabled = false
    /**
     * Maximum number of re-sends after the first attempt. With 3, a call can go out four times
     * (retryCount 0 through 3).
     */
    private var retryTimes = 3
    /**
     * Base delay in ms, doubled on each retry: 8000, then 16000, then 32000 for retryCount 0, 1
     * and 2.
     */
    private var retryDelay = 8000L


    /**
     * 计算网络请求总耗时（所有阶段耗时总和）
     * Calculate total network request duration (sum of all stages)
     */
    private fun totalDuration(event: NetEventModel?): Long {
        // A null event, such as a request without the NetEventModel tag, counts as zero duration.
        return if (event == null) 0 else (event.conDuration + event.sslDuration + event.dnsDuration +
                event.requestDuration + event.responseDuration + event.fetchDuration)
    }

    /**
     * 创建 OkHttp 客户端构建器（已配置拦截器/超时/TLS）
     * Create OkHttp client builder (pre-configured with interceptors/timeout/TLS)
     */
    private fun createClientBuilder(): OkHttpClient.Builder {
        // HTTP 日志拦截器（输出请求/响应日志）
        val logging = HttpLoggingInterceptor { message: String ->
            logHttp(message)
        }
        // BODY level logs full request and response bodies. The ticket header is redacted because
        // HeaderInterceptor sends the login ticket in it.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        // 日志中隐藏登录票据
        logging.redactHeader("ticket")

        // 关闭 HttpURLConnection/HttpsURLConnection 日志（避免冗余输出）
        Logger.getLogger(HttpURLConnection::class.java.getName()).setLevel(Level.OFF)
        // These java.util.logging loggers are process-wide, so this silences them for the whole
        // app, not just for this client.
        Logger.getLogger(HttpsURLConnection::class.java.getName()).setLevel(Level.OFF)

        // Connect, read and write each get 20 seconds. A timeout arrives as an IOException in
        // onFailure and can be retried.
        val builder = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS) // 连接超时（20秒）
            .readTimeout(20, TimeUnit.SECONDS)     // 读取超时（20秒）
            .writeTimeout(20, TimeUnit.SECONDS)    // 写入超时（20秒）
            .addInterceptor(HeaderInterceptor())   // 通用Header拦截器
            .addInterceptor(TlsInfoInterceptor())


        // Application interceptors run in the order they are added: the header interceptor first,
        // so the logger sees the added headers, then the logger, then the body rewrite.
        // GalvaLioInterceptor comes last when enabled.
        builder.addInterceptor(logging)
            .addInterceptor(PostBodyInterceptor())

        //判断是否开启 GalvaLio
        if (isGalvalioEnabled()) {
            // Protocols are listed in order of preference. This applies only when the galvalio config
            // flag is on at build time.
            builder.protocols(listOf(Protocol.QUIC, Protocol.HTTP_2, Protocol.HTTP_1_1))
            // The galvalio flag is read when the builder is made, so changing it only takes effect
            // once setEnv rebuilds the client.
            builder.addInterceptor(GalvaLioInterceptor())
        }
        // 添加网络事件监听器（耗时统计）
        builder.eventListenerFactory(NetEventListenerFactory())
        // MODERN_TLS is offered first, and COMPATIBLE_TLS covers servers that reject it.
        // A backend on this machine speaks plain HTTP.
        builder.connectionSpecs(listOfNotNull(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS,
            ConnectionSpec.CLEARTEXT.takeIf { localBackend != null }))
        // TLS配置
        applyTlsConfig(builder)
        return builder
    }

    /**
     * 主线程回调（内部方法）
     * Main thread callback (internal method)
     */
    private fun <T : Result> postResult(code: Int, msg: String, t: T?, callback: INetCallback<T>?) {
        // A null callback drops the result silently. Otherwise delivery always moves to the main
        // thread, even when called from an OkHttp worker.
        callback?.let {
            mainHandler.post(Runnable {
                deliverResult(it, code, msg, t)
            })
        }
    }

    /**
     * 传递请求结果到回调接口（主线程执行）
     * Deliver request result to callback interface (main thread only)
     */
    private fun <T : Result> deliverResult(
        callback: INetCallback<T>,
        code: Int,
        msg: String,
        t: T?
    ) {
        // Runs on the main looper, because postResult is its only caller.
        callback.onResult(code, msg, t)
    }

    /**
     * 构建并执行 POST 请求（核心逻辑）
     * Build and execute POST request (core logic)
     */
    private fun <T : Result> doPost(url: String, api: String, `object`: Any?, callback: INetCallback<T>?, subpackageApiFormat: Boolean?, separateAarSoApi: Boolean?, retryCount: Int, disableRetry: Boolean?) {
        // The catch covers building and enqueueing the request only, such as a malformed URL or a
        // null client. Network and parse errors arrive later through the Callback.
        try {
                    // 将请求参数转换为JSON字符串
                    val json = if (`object` != null) Gson().toJson(`object`) else ""
                    // A null object sends an empty body, which PostBodyInterceptor passes through
                    // unchanged. The request below joins url and api with one slash and carries
                    // both format flags as "true", "false" or "null" header strings for
                    // HeaderInterceptor. It also gets a fresh NetEventModel tag on every attempt.
                    val body =
                        RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json)


                    // 构建请求（添加事件模型Tag用于耗时统计）
                    val request = Request.Builder()
                        .url("$url/$api")
                        .header("subpackageApiFormat", subpackageApiFormat.toString())
                        .header("separateAarSoApi", separateAarSoApi.toString())
                        .tag(NetEventModel::class.java, NetEventModel())
                        .post(body)
                        .build()

                    // 执行异步请求（回调在子线程）
                    client!!.newCall(request)
                        .enqueue(object : Callback {
                            // Runs on an OkHttp worker thread. Metrics are reported before the
                            // retry decision, with the attempt number as extra.
                            override fun onFailure(call: Call, e: IOException) {
                                Log.d("CoreNet",  "onFailure " + call.request().url().url().getPath() + " :" + e)
                                // 上报网络指标（失败场景）
                                reportNetMetrics(-1, call, null, "post",
                                    retryCount, e, null)
                                // A retry needs disableRetry not true, the retry_net_req flag on
                                // and an error other than UnknownHostException. Otherwise the
                                // exception text goes back at once with code -1.
                                Logger2.h(e)

                                // 网络错误重试机制：虽然是网络错误，但有重试次数才需要重试
                                // Network error retry mechanism: although it's network error, only retry if we have retry attempts left
                                if (disableRetry != true && retryEnabled && e !is UnknownHostException) {
                                    // 重试时加大延时时间 (Increase delay time when retrying)
                                    if (retryCount < retryTimes) {
                                        // The delay is retryDelay times 2^retryCount, e.g. 8000
                                        // ms, then 16000, then 32000. The retry passes null for
                                        // disableRetry, which acts like false, and starts a
                                        // brand-new call.
                                        mainHandler.postDelayed({
                                            doPost(url, api, `object`, callback, subpackageApiFormat, separateAarSoApi, retryCount + 1, null)
                                        }, retryDelay * 2.0.pow(retryCount)
                                            .toInt())
                                    } else {
                                        // 达到最大重试次数，返回网络错误 (Max retries reached, return network error)
                                        postResult(-1, e.toString(), null, callback)
                                    }
                                } else {
                                    postResult(-1, e.toString(), null, callback)
                                }
                            }

                            // Only 5xx codes count for retry. 4xx and every other status go
                            // straight to parseResponse.
                            override fun onResponse(call: Call, response: Response) {
                                val code = response.code()
                                val needRetry = code in 500..599
                                // Reported for every response, including one about to be retried.
                                reportNetMetrics(
                                    code,
                                    call,
                                    response.protocol(),
                                    "post",
                                    retryCount,
                                    null,
                                    response
                                )
                                // 服务器异常重试机制：如果是服务器异常，根据重试次数决定是否重启
                                // Server error retry mechanism: if server error, retry based on retry count
                                if (needRetry && disableRetry != true && retryEnabled) {
                                    // 重试时加大延时时间 (Increase delay time when retrying)
                                    if (retryCount < retryTimes) {
                                        // Closing the unread response releases its connection
                                        // before the retry is scheduled. This response is never
                                        // passed on.
                                        response.close()
                                        mainHandler.postDelayed({
                                            doPost(url, api, `object`, callback, subpackageApiFormat, separateAarSoApi, retryCount + 1, null)
                                        }, retryDelay * 2.0.pow(retryCount)
                                            .toInt())
                                    } else {
                                        // 达到最大重试次数，正常返回响应 (Max retries reached, return response normally)
                                        parseResponse(call, response, callback)
                                    }
                                } else {
                                    // 解析响应（成功/服务器错误通用处理）
                                    // Parse response (general handling for success/server errors)
                                    parseResponse<T>(call, response, callback)
                                }
                            }
                        })
        } catch (throwable: Throwable) {
            Logger2.d("CoreNet", "post error", throwable)
            // Code -1 with the throwable text, the same shape as the network failure path.
            postResult(-1, throwable.toString(), null, callback)
        }
    }

    /**
     * 上报网络请求指标
     * Report network request metrics
     */
    private fun reportNetMetrics(code: Int,
                                 call: Call, protocol: Protocol?, scence: String
                                 , extra: Int
                                 , e: IOException?, response: Response?) {
        // The whole body is wrapped so that reporting never throws into the request flow. Anything
        // thrown is only printed and logged.
        try {
            var log = ""
            val pbConfig: PBConfigMgr = PBConfigMgr.getInstance()
            // With native_perf on, nothing is reported from here at all.
            if (pbConfig.optBool("native_perf", false)) {
                // native_perf 开启时不上报
                return
            }
            val uri = call.request().url().encodedPath()
            val event = call.request().tag(
                NetEventModel::class.java
            )
            // Requests whose path contains qapm/report are skipped, so reporting traffic does not
            // report itself.
            if (uri.contains("qapm/report")) {
                // 不对 qapm 上报本身做上报
                return
            }

            if (event != null) {
                // Only an empty protocol string is filled in; a null protocol leaves the event
                // untouched. fetchDuration then runs from event.start to now, in milliseconds.
                if (event.protocol?.isEmpty() == true) {
                    // 协议为空时补充协议与耗时 (Fill in protocol and fetch duration when protocol is empty)
                    event.protocol = if (protocol == null) "" else protocol.name
                    event.fetchDuration = System.currentTimeMillis() - event.start
                }
            }
            // Gson writes a missing tag as the JSON text null.
            log = Gson().toJson(event)
            var longStr = ""
            if (e != null) {
                try {
                    // The stack text is cut to at most 600 characters. A 2000-character trace
                    // keeps its first 600, and a shorter one is kept whole.
                    val s = min(e.stackTraceToString().length, 600)
                    val errInfo = mapOf(
                        "name" to e.javaClass.getSimpleName(),
                        "msg" to e.message,
                        "stack" to e.stackTraceToString().substring(0, s)
                    )
                    longStr = Gson().toJson(errInfo)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }

            // In this map, id is the encoded path and code is -1 for transport failures or else
            // the HTTP status. extra is the retry attempt, and duration is the totalDuration sum.
            val map1 = mutableMapOf<String, String>()
            map1["name"] = "net_metrics"
            map1["id"] = uri
            map1["code"] = code.toString()
            map1["scence"] = scence
            val i = totalDuration(event)
            map1["duration"] = i.toString()
            map1["desc"] = log
            // Carries the name of the companion's cronetType, e.g. NONE.
            map1["from"] = cronetType.toString()
            map1["extra"] = extra.toString()
            if (longStr.isNotEmpty()) {
                map1["long_str"] = longStr
            }
            TDMReportUtil.reportEvent3("ei", map1)
        } catch (th: Throwable) {
            th.printStackTrace()
            Logger2.d("CoreNet", "", th)
        }
    }

    /**
     * 解析服务端响应（成功返回Result实体，失败返回错误信息）
     * Parse server response (return Result entity on success, error info on failure)
     */
    private fun <T : Result> parseResponse(call: Call, response: Response, callback: INetCallback<T>?) {
        val code = response.code()
        // Only exactly 200 is parsed. Any other status, other 2xx included, reaches the callback
        // as that code with the raw body text as the message.
        if (code == 200) {
            try {
                // 读取响应体字符串
                val rwString = response.body()?.string() ?: ""
                if (rwString.isNotEmpty()) {
                    // 通过泛型接口/父类获取回调需要的泛型类型
                    val res =
                        callback?.javaClass?.getGenericInterfaces() ?: arrayOfNulls<Type>(
                            0
                        )
                    // The target type comes from the callback class's first generic interface: an
                    // object implementing INetCallback<Foo> yields Foo. With no interfaces, the
                    // generic superclass is tried, and a null callback falls back to Result. A
                    // first interface or superclass that is not parameterized fails the cast and
                    // lands in the catch below.
                    val type = res.takeIf { it.isNotEmpty() }
                        ?.get(0)  // 取第一个接口的泛型类型
                        ?.let {
                            (it as ParameterizedType).actualTypeArguments[0]  // 接口泛型
                        }
                        ?: run {
                            // 若接口无泛型，取父类的泛型类型
                            val res1 = callback?.javaClass?.getGenericSuperclass()
                                ?: return@run null
                            return@run (res1 as ParameterizedType).actualTypeArguments[0]
                        }
                        ?: (Result::class.java)

                    // JSON转泛型Result实体
                    val result = Gson().fromJson<T>(rwString, type)
                    // A reply without an error object reaches the callback as code 0 with an empty
                    // message.
                    val errCode = result.error?.result ?: 0  // 业务错误码
                    val errMsg = result.error?.errmsg ?: ""  // 业务错误信息
                    postResult(errCode, errMsg, result, callback)
                } else {
                    // 空响应处理
                    postResult(-1, "empty response", null, callback)
                }
            } catch (th: Throwable) {
                // Parse or reflection failures still report the HTTP code, here 200, with the
                // exception message and no result.
                th.printStackTrace()
                // 解析异常：返回HTTP状态码+异常信息
                postResult(
                    code,
                    if (th.message != null) th.message.toString() else "", null, callback
                )
            }
        } else {
            // 服务器异常：直接透传响应体/错误码
            val s = response.body()?.string()
            postResult(code, s ?: "", null, callback)
        }
    }

    /**
     * 应用 TLS 配置（默认信任管理器，严格主机名校验）
     * Apply TLS configuration (default trust managers, strict hostname verification)
     */
    private fun applyTlsConfig(builder: OkHttpClient.Builder) : OkHttpClient.Builder{
        try {
            // Null key and trust managers make the context use the platform defaults, so server
            // certificates are checked against the system trust store.
            val tlsContext = SSLContext.getInstance("SSL").apply {
                init(null, null, SecureRandom())
            }

            builder.sslSocketFactory(tlsContext.socketFactory)
            // Strict verification requires the certificate name to match the host, with a wildcard
            // covering one label only.
            builder.hostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)
        } catch (th: Exception) {
            // On failure the message is logged and the builder is returned anyway, so the client
            // still gets built.
            Logger2.c("CoreNet", th.message)
        }
        return builder
    }

    /**
     * 切换网络环境并重建客户端（环境变更时触发）
     * Switch network environment and recreate client (triggered when env changes)
     */
    fun setEnv(env: Int) {
        // Compared before envId is updated. An unknown id still counts as a change: going from 2
        // to 7 rebuilds, even though both use the release host.
        val changed = envId != env
        when (env) {
            0 -> {
                baseUrl = "https://tapi.backend.example"
                envName = "ENV.DEV"
            }

            1 -> {
                baseUrl = "https://papi.backend.example"
                envName = "ENV.BETA"
            }

            2 -> {
                baseUrl = "https://api.backend.example"
                envName = "ENV.RELEASE"
            }

            3 -> {
                baseUrl = "https://sapi.backend.example"
                envName = "ENV.EXPERIENCE"
            }

            else -> {
                baseUrl = "https://api.backend.example"
                envName = "ENV.RELEASE"
            }
        }

        // A backend on this machine, when one is set, stands in for the hosts above.
        val local = System.getProperty("cyriren.backend")
        // When set, the property wins over every env id, and its value is used as the whole base
        // URL.
        local?.let { baseUrl = it }

        // 重新读取重试配置 (Re-read retry configuration)
        retryEnabled = PBConfigMgr.getInstance().optBool("retry_net_req", false)
        retryTimes = PBConfigMgr.getInstance().optInt("retry_net_req_times", 3)
        retryDelay = PBConfigMgr.getInstance().optLong("retry_net_req_delay", 8000)

        // 环境变更时重新创建客户端（确保环境参数生效）
        if (changed || client == null || local != localBackend) {
            // Must be set before createClientBuilder runs, because CLEARTEXT is added only when
            // this is non-null. The check above also rebuilds when the property appears, changes
            // or disappears without an env change.
            localBackend = local
            Log.i(
                "CoreNet",
                "env changed:changed this.env=" + this.envId + " evn:" + env + " " + baseUrl + " codev"
            )
            this.envId = env
            try {
                // Both branches build the same way and only the log line differs, since
                // createClientBuilder checks the galvalio flag itself.
                if (isGalvalioEnabled()) {
                    Logger2.b("CoreNet", "galvalio was enabled")
                    client = createClientBuilder().build()
                } else {
                    client = createClientBuilder().build()
                }
            } catch (throwable: Throwable) {
                // 构建失败时重新构建一次
                client = createClientBuilder().build()
            }

        }
    }

    /**
     * POST请求（不带extra参数，简化版）
     * POST request (without extra param, simplified version)
     * @param api 接口路径 | API path
     * @param object 请求参数对象 | Request parameter object
     * @param callback 回调接口 | Callback interface
     */
    fun <T : Result> post2(
        api: String,
        `object`: Any?,
        callback: INetCallback<T>? = null,
        disableRetry: Boolean? = null
    ) {
        // Both format flags are fixed to false, so appversion gets no ABI suffix, and the first
        // attempt is numbered 0.
        doPost(
            baseUrl,
            api,
            `object`,
            callback,
            false,
            false,
            0,
            disableRetry
        )
    }

    /**
     * Same as post2, but the caller can set the format flags that HeaderInterceptor reads; they
     * default to false.
     */
    fun <T : Result> request(
        api: String, `object`: Any?, callback: INetCallback<T>? = null,
        subpackageApiFormat: Boolean? = false, separateAarSoApi: Boolean? = false, disableRetry: Boolean? = null
    ) {
        doPost(baseUrl, api, `object`, callback, subpackageApiFormat, separateAarSoApi, 0, disableRetry)
    }

    /**
     * Runs on every request the client sends, retries included. addHeader appends, so a header
     * already on the request is not replaced.
     */
    class HeaderInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            val newBuilder = request.newBuilder()

            // 添加通用Header（账号/环境/设备/业务相关）
            val userManager = UserManager.getInstance()
            val openid = userManager.accountOpenId
            newBuilder.addHeader("openid", openid)
            val uid = userManager.uid
            newBuilder.addHeader("uid", uid)
            val ticket = userManager.ticket
            newBuilder.addHeader("ticket", ticket)
            val lang = userManager.lang
            newBuilder.addHeader("lang", lang)
            val accountRegion = userManager.accountRegion
            newBuilder.addHeader("region", accountRegion)
            val iPRegion = userManager.region
            newBuilder.addHeader("ipregion", iPRegion)
            val loc = userManager.loc
            newBuilder.addHeader("loc", loc)
            val partition = userManager.partition
            newBuilder.addHeader("partition", partition)
            val cachedSuffixValue = CyrirenUtil.cachedSuffixValue
            newBuilder.addHeader("pkgName", cachedSuffixValue)
            val header = request.header("subpackageApiFormat")
            val header2 = request.header("separateAarSoApi")
            // Suffix for appversion, where subpackageApiFormat wins when both flags are true. With
            // appVersion V and abiFolder A, the first flag gives V_A, separateAarSoApi alone gives
            // V_A_sep_so, and neither gives plain V. Both flag headers stay on the outgoing
            // request.
            val abiFolder = if (header == "true") "_" + CyrirenUtil.abiFolder else if (header2 == "true") "_" + CyrirenUtil.abiFolder + "_sep_so" else ""

            newBuilder.addHeader("cpu_arc", CyrirenUtil.abiFolder)
            newBuilder.addHeader(
                "appversion",
                UserManager.getInstance().appVersion + abiFolder
            )
            // appid and os are the same constants on every request.
            newBuilder.addHeader("appid", "103")
            newBuilder.addHeader("os", "0")
            // Taken when the interceptor runs, so each retry carries a fresh time in milliseconds.
            newBuilder.addHeader("requesttime", System.currentTimeMillis().toString())
            val patchVersion = userManager.patchVersion
            newBuilder.addHeader(
                "patch_version",
                CyrirenUtil.urlEncode(patchVersion)
            )
            val acctType = userManager.acctType
            newBuilder.addHeader(
                "account_type", CyrirenUtil.urlEncode(acctType))
            newBuilder.addHeader("brand", CyrirenUtil.urlEncode(Build.BRAND))
            newBuilder.addHeader("model", CyrirenUtil.urlEncode(Build.MODEL))
            newBuilder.addHeader("sysLang", CyrirenUtil.urlEncode(Locale.getDefault().language))
            newBuilder.addHeader(
                "os_version",
                CyrirenUtil.urlEncode(Build.VERSION.SDK_INT.toString() + "")
            )
            newBuilder.addHeader(
                "widget",
                CyrirenUtil.urlEncode(UserManager.getInstance().state.toString() + "" +
                        ""
                )
            )
            val urlEncodeGameVersionCode =
                CyrirenUtil.urlEncode(CyrirenUtil.appVersionCode.toString() + "")
            newBuilder.addHeader("game_version_code", urlEncodeGameVersionCode)
            val areaId = UserManager.getInstance().areaId
            newBuilder.addHeader("areaid", areaId)

            // 构建并处理请求
            val proceed = chain.proceed(newBuilder.build())
            return proceed
        }
    }

    /**
     * POST请求体拦截器（处理特定POST请求检测）
     * POST body interceptor (detect specific POST requests)
     */
    class PostBodyInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // 判断是否为POST请求
            val isPost = request.method() == "POST"
            val body = request.body()
            var newreq: Request
            if (isPost && body != null) {
                // JSON bodies longer than 2 bytes are copied into a buffer and re-created as a
                // byte-backed body with the same content type. Others pass through unchanged:
                // "{}", the empty body sent for a null object, an unknown length (-1) and non-JSON
                // bodies.
                if (body.contentLength() > 2 && body.contentType()?.subtype() == "json") {
                    val okioBuffer = Buffer()
                    body.writeTo(okioBuffer)
                    val body_na = body.contentType()
                    val request2 = request.newBuilder()
                        .post(RequestBody.create(body_na, okioBuffer.readByteString())).build()
                    newreq = request2
                } else {
                    newreq = request
                }
            } else {
                newreq = request
            }
            val respose1 = chain.proceed(newreq)
            return respose1
        }
    }

    /**
     * Cronet模式枚举（标记网络框架类型）
     * Cronet mode enum (marks network framework type)
     */
    enum class CronetType {
        /**
         * NONE is the companion's starting value, and the name is sent as the from field of the
         * net metrics.
         */
        NONE,
        PS,
        FALLBACK
    }

    /**
     * CoreNet单例类（内部类持有实例）
     * CoreNet singleton (internal class holds instance)
     */
    private object InstanceHolder {
        /**
         * Created when InstanceHolder is first accessed, which getInstance triggers; JVM class
         * initialisation makes that happen once.
         */
        private val instance: CoreNet = CoreNet()

        fun getInstance(): CoreNet {
            return instance
        }
    }

    companion object {
        /**
         * Shared by all instances, and reportNetMetrics sends its name.
         */
        private var cronetType: CronetType = CronetType.NONE  // 当前Cronet模式

        fun getInstance(): CoreNet {
            return InstanceHolder.getInstance()
        }

        fun init(context: Context) {
        }

        /**
         * 记录HTTP日志（调试用）
         * Log HTTP messages (for debugging)
         */
        private fun logHttp(message: String) {
            // Receives every line from the BODY-level logger, with the ticket header already
            // redacted.
            Logger2.j("HttpLogging", message)
        }

        /**
         * 检查是否启用TQuic协议
         * Check if GalvaLio protocol is enabled
         */
        fun isGalvalioEnabled(): Boolean {
            // Read fresh from config on each call. createClientBuilder and setEnv both call it.
            return PBConfigMgr.getInstance().optBool("galvalio", false)
        }
    }
}
