/*
 * Tests the reporting path: TDMReportUtil events reach TDataMaster with the signed-in user's
 * fields, QAPMReport posts to the backend, and the tdm_ignore_event config stops named events.
 * setUp signs in user o42 with uid u7 and area 3, and the tests check these values. The QAPM test
 * picks its own post out from other reports, because startup requests can also post there.
 */
package com.alletia.cyriren.utils.report

import app.cyriren.util.UserManager
import awaitMain
import backend.BackendStandIn
import com.alletia.cyriren.utils.config.ConfigCallback
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.google.gson.JsonParser
import com.tdatamaster.tdm.TDataMaster
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import startApp

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val backend = BackendStandIn()

    @Before
    fun setUp() {
        startApp(backend)
        // The openId, uid and areaid set here are the values the assertions expect in every event.
        UserManager.getInstance().init("codev://cyriren?openId=o42&uid=u7&areaid=3&lang=en&env=2")
    }

    @After
    fun tearDown() = backend.stop()

    /** An event reaches TDataMaster with the common fields of the signed-in user. */
    @Test
    fun reportEventCarriesTheUserFields() {
        // The caller's openid is replaced with the signed-in o42, as the assertion below shows.
        TDMReportUtil.reportEvent3("ei", mapOf("name" to "widget_add", "openid" to "caller"))
        val event = TDataMaster.getInstance().events.last()
        assertEquals(15208, event.srcId)
        assertEquals("ei", event.name)
        assertEquals("widget_add", event.params["name"])
        assertEquals("o42", event.params["openid"])
        // The uid is sent as role_id.
        assertEquals("u7", event.params["role_id"])
        assertEquals("3", event.params["areaid"])
    }

    /** QAPM reports are POSTed to qapm/report/send with from renamed to s_from. */
    @Test
    fun qapmReportPostsToTheBackend() {
        var ok: Boolean? = null
        // Scene 22 and the params go into the posted body's "scene" and "param" fields; the third
        // argument is passed empty.
        QAPMReport.report(22, mapOf("name" to "n", "from" to "lobby"), HashMap(), object : QAPMReport.ReportCallback {
            override fun onResult(success: Boolean, msg: String) {
                ok = success
            }
        })
        awaitMain { ok != null }
        assertEquals(true, ok)
        // the start's requests report their metrics there too, at any time
        val body = backend.requests().filter { it.path == "/qapm/report/send" }.map { JsonParser.parseString(it.body.clone().readUtf8()).asJsonObject }
            .single { it["param"].asJsonObject["name"].asString == "n" }
        assertEquals(22, body["scene"].asInt)
        assertEquals("lobby", body["param"].asJsonObject["s_from"].asString)
        assertNull(body["param"].asJsonObject["from"])
        assertEquals("o42", body["common"].asJsonObject["openid"].asString)
    }

    @Test
    fun ignoredEventsAreNotSentToTdm() {
        // The value is a comma-separated list of event names to drop.
        backend.setClientKv(mapOf("tdm_ignore_event" to "noisy,other"))
        var done = false
        PBConfigMgr.instance.fetchConfig(ClientKVReq(), object : ConfigCallback {
            override fun onResult(code: Int, kv: Map<String, String>) { done = true }
        }, true, false)
        awaitMain { done }
        // Only events reported after this count are compared, so earlier events don't count.
        val before = TDataMaster.getInstance().events.size
        TDMReportUtil.reportEvent3("ei", mapOf("name" to "noisy"))
        TDMReportUtil.reportEvent3("ei", mapOf("name" to "kept"))
        val after = TDataMaster.getInstance().events.drop(before)
        assertEquals(listOf("kept"), after.map { it.params["name"] })
    }
}
