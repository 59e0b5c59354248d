/*
 * Gets an auth token in two chained GET requests. The first fetches the server time using
 * parameters built from the local clock with the "t" key removed. The second signs the refresh
 * token with that server time and asks for a token refresh. checkAuthResult checks the reply and
 * records when the token arrived and how long it lasts. needAuth later reads that shared state,
 * along with the openId the token was issued for, to decide whether a new round is needed.
 */
package com.tencent.icreate_network.auth

import com.tencent.icreate_network.OnRequestListener
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.AuthEntity
import com.tencent.icreate_network.entity.CommonData
import com.tencent.icreate_network.entity.ServerTimeData
import com.tencent.videocut.utils.GsonUtils
import com.tencent.videocut.utils.TimeUtils

internal object AuthHandler {

    private const val EMPTY_TIME = 0L
    /**
     * Wall-clock milliseconds of the last accepted token. It stays 0 until the first success, so
     * isTokenExpired returns true because the elapsed time equals the whole current epoch time.
     */
    private var updateTimeMs = EMPTY_TIME
    private var refreshToken = "YOUR_REFRESH_TOKEN"
    /**
     * Token lifetime in milliseconds: 240 seconds until a reply replaces it with the server
     * timeout minus a 3-second margin.
     */
    private var mTimeoutMS = 240 * 1000.0
    /**
     * The openId the current token belongs to; needAuth compares it with the caller's openId to
     * detect an account switch.
     */
    private var runtimeOpenId = ""

    /**
     * Reads "timeout" as a Double in seconds and "token" as a String; a missing key or a value of
     * another type throws, and the catch reports it through onAuthFailed.
     */
    private fun checkAuthResult(
        data: HashMap<String, Any>?,
        tokenParams: Map<String, Any>,
        onAuthSuccess: (String) -> Unit,
        onAuthFailed: (String) -> Unit
    ) {
        if (data == null) {
            onAuthFailed.invoke("token data is null")
            return
        }
        try {
            var timeOut = data["timeout"] as Double
            val token = data["token"] as String
            // A zero timeout or an empty token counts as a failure, and the sent parameters are
            // serialized into the message.
            if (timeOut != 0.0 && token.isNotEmpty()) {
                updateTimeMs = System.currentTimeMillis()
                // The lifetime is cut by 3 seconds, with a floor of 1 second: 7200 becomes 7197,
                // giving 7197000 ms, while 3 or less becomes 1.0, giving 1000 ms.
                timeOut = if (timeOut - 3 > 0) timeOut - 3 else 1.0
                mTimeoutMS = timeOut * 1000                   //转成ms
                onAuthSuccess.invoke(token)
            } else {
                onAuthFailed.invoke("timeout or token error, token params ${GsonUtils.obj2Json(tokenParams)}")
                return
            }
        } catch (e: Exception) {
            onAuthFailed.invoke("token catch error $e")
        }
    }

    /**
     * With EMPTY_TIME it uses local time in seconds and encryptNoT; otherwise the given server
     * time is both the timestamp and the input to encrypt.
     */
    private fun createRefreshTokenParams(authEntity: AuthEntity, time: Long): MutableMap<String, Any> {
        var now: Long = TimeUtils.msToS(System.currentTimeMillis())

        var msg = authEntity.encryptNoT(refreshToken)
        if (time != EMPTY_TIME) {
            now = time
            msg = authEntity.encrypt(refreshToken, now)
        }
        return authEntity.createParams(now, msg)
    }

    /**
     * If the last update was at 1000000 ms with a 7197000 ms lifetime, this returns true once the
     * clock passes 8197000 ms.
     */
    private fun isTokenExpired(): Boolean {
        val lastTime = System.currentTimeMillis() - updateTimeMs
        return lastTime > mTimeoutMS
    }

    /**
     * A custom server URL disables auth before anything else; after that, an account change or
     * expiry each trigger a new auth round.
     */
    fun needAuth(serverUrlByCustom: Boolean, authEntity: AuthEntity): Boolean {
        if (serverUrlByCustom) {
            // 代表客户有使用自定义接口
            return false
        }
        if (runtimeOpenId != authEntity.openId) {
            // 代表换号
            return true
        }
        if (isTokenExpired()) {
            // 代表过期了
            return true
        }
        return false
    }


    /**
     * 获取刷新token
     */
    fun obtainRefreshToken(
        authEntity: AuthEntity,
        onAuthSuccess: (String) -> Unit,
        onAuthFailed: (String) -> Unit
    ) {
        val serverTimeParams: MutableMap<String, Any> = createRefreshTokenParams(authEntity, EMPTY_TIME)

        serverTimeParams.remove("t")
        // 1.先用临时的t获取
        RequestHelper.get<ServerTimeData>(
            "isdk/api/get_server_time",
            serverTimeParams,
            mutableMapOf(),
            object : OnRequestListener<ServerTimeData> {

                override fun onSuccess(commonData: CommonData?, serverTimeData: ServerTimeData?) {
                    if (serverTimeData == null) {
                        onAuthFailed.invoke("server time data is null")
                        return
                    }
                    try {
                        // The second step is signed with the server's t, so the refresh request
                        // does not depend on the device clock.
                        val refreshTokenParams = createRefreshTokenParams(authEntity, serverTimeData.t)
                        RequestHelper.get<HashMap<String, Any>>(
                            "isdk/api/token_refresh",
                            refreshTokenParams,
                            mutableMapOf(),
                            object : OnRequestListener<HashMap<String, Any>> {


                                override fun onSuccess(commonData: CommonData?, data: HashMap<String, Any>?) {
                                    // runtimeOpenId is set only when checkAuthResult reports success.
                                    checkAuthResult(data, refreshTokenParams, { token ->
                                        runtimeOpenId = authEntity.openId
                                        onAuthSuccess.invoke(token)
                                    }, onAuthFailed)
                                }

                                override fun onFailure(errorCode: Int, errorMsg: String?) {
                                    // A failed refresh request passes the server message on, with
                                    // a fallback if it is null; errorCode is dropped.
                                    onAuthFailed.invoke(errorMsg ?: "unknown error.")
                                }
                            }
                        )
                    } catch (e: Exception) {
                        // Catches exceptions thrown while building the signed parameters or
                        // starting the refresh request.
                        onAuthFailed.invoke("server time catch error $e")
                    }
                }

                override fun onFailure(errorCode: Int, errorMsg: String?) {
                    // A failed server-time request ends the flow here, and no refresh is
                    // attempted.
                    onAuthFailed.invoke(errorMsg ?: "unknown error.")
                }
            }
        )
    }
}
