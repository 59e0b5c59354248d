/*
 * Tests PBConfigMgr's client-config fetch against the clientkv endpoint: a fetch stores the
 * key-value reply, typed getters read it back, and the data is kept in MMKV. The fetch helper
 * turns the callback into a code and map pair and waits on the main looper for it. Later fetches
 * send the stored md5, and a failed request answers with code -1 and the cached values.
 */
package com.alletia.cyriren.utils.config

import app.cyriren.util.MMKVUtil
import awaitMain
import backend.BackendStandIn
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.cyriren.utils.iswitch.SwitchBit
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import startApp

@RunWith(RobolectricTestRunner::class)
class PBConfigMgrTest {
    private val backend = BackendStandIn()

    /**
     * Waits until the callback has fired, then returns its code and map; a callback that never
     * fires leaves awaitMain polling.
     */
    private fun fetch(): Pair<Int, Map<String, String>> {
        var result: Pair<Int, Map<String, String>>? = null
        PBConfigMgr.instance.fetchConfig(ClientKVReq(), object : ConfigCallback {
            override fun onResult(code: Int, kv: Map<String, String>) {
                result = code to kv
            }
        }, true, false)
        awaitMain { result != null }
        return result!!
    }

    @Before
    fun setUp() = startApp(backend)

    @After
    fun tearDown() = backend.stop()

    @Test
    fun fetchesConfigKeepsItAndReadsItBack() {
        val kv = mapOf("retry_net_req_times" to "5", "use_cached_ticket" to "true", "native_universal_cnf" to "2423", "lang" to "en")
        backend.setClientKv(kv)
        assertEquals(0 to kv, fetch())
        val config = PBConfigMgr.getInstance()
        // "5" is parsed to 5; the default 3 is used only when the key is missing.
        assertEquals(5, config.getInt("retry_net_req_times", 3))
        assertTrue(config.getBoolean("use_cached_ticket", false))
        assertEquals("en", config.getString("lang", ""))
        assertEquals("none", config.getString("absent", "none"))
        // 2423 is binary 100101110111: bits 0-2 and 4 are on, bit 3 off
        assertTrue(config.isSwitchOn(SwitchBit.LAUNCH_SDK_START))
        assertTrue(config.isSwitchOn(SwitchBit.GET_ASSETS_INFO))
        assertFalse(config.isSwitchOn(SwitchBit.NET_METRICS))
        // The MMKV entry under cacheKey holds the raw config, including its key names.
        assertTrue(MMKVUtil.getString(config.cacheKey(), "").contains("retry_net_req_times"))

        // a refresh without a callback keeps the new config too
        backend.setClientKv(mapOf("lang" to "fr"))
        // A null callback still stores the result; the test sees this only by polling for the new
        // value.
        PBConfigMgr.instance.fetchConfig(ClientKVReq(), null, true, false)
        awaitMain { config.getString("lang", "") == "fr" }
    }

    @Test
    fun unchangedMd5KeepsTheCachedConfig() {
        val kv = mapOf("galvalio" to "0", "native_perf" to "1")
        backend.setClientKv(kv)
        fetch()
        // The first fetch stores the reply's md5 under pb_config_md5.
        val md5 = MMKVUtil.getString("pb_config_md5", "")
        assertEquals(0 to kv, fetch())
        val sent = backend.requests().last { it.path == "/config/clientkv" }.body.readUtf8()
        // The second request's JSON body carries that stored md5, and the reply still gives back
        // the same map.
        assertEquals(md5, JsonParser.parseString(sent).asJsonObject["md5"].asString)
    }

    @Test
    fun failedFetchFallsBackToTheCache() {
        backend.setClientKv(mapOf("tdm_ignore_event" to "x"))
        fetch()
        backend.reply("config/clientkv", okhttp3.mockwebserver.MockResponse().setResponseCode(503))
        // On HTTP 503 the callback gets -1 along with the map cached by the first fetch.
        assertEquals(-1 to mapOf("tdm_ignore_event" to "x"), fetch())
    }
}
