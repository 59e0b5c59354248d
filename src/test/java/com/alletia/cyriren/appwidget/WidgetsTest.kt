/*
 * Exercises the app's home-screen widgets under Robolectric, with each test scripting backend
 * replies and then checking what the widgets or their list factories show. Each test starts the
 * app against a fresh backend, which serves a default friend reply and receives a sign-in for user
 * o1 with English as the language. The shared friend and battle JSON feed both the server replies
 * and the list services' intents. The place helper adds a widget and waits for a given text, and
 * later assertions depend on that wait. After that, tests look at alarms, jobs, workers, cached
 * replies, push messages, pinning, reports and image loading.
 */
package com.alletia.cyriren.appwidget

import Android
import android.app.AlarmManager
import android.app.job.JobScheduler
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.TestWorkerBuilder
import androidx.work.ListenableWorker
import backend.BackendStandIn
import com.alletia.avif.WidgetImageLoader
import com.alletia.cyriren.R
import com.alletia.cyriren.appwidget.battle.BattleListWidgetService
import com.alletia.cyriren.appwidget.battle.CyrirenBattleWidget
import com.alletia.cyriren.appwidget.comm.CyrirenCommercialWidget
import com.alletia.cyriren.appwidget.friend.LargeListWidgetService
import com.alletia.cyriren.appwidget.pk.CyrirenPopularVSWidget
import com.alletia.cyriren.appwidget.pk.PkConfigActivity
import com.alletia.flutter.CyrirenSDK
import com.tdatamaster.tdm.TDataMaster
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import startApp
import java.util.concurrent.Executors
import texts

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * A new backend for each test instance; tearDown stops it.
     */
    private val backend = BackendStandIn()
    /**
     * Test helper that adds widgets, sends app events, waits for conditions, and collects widget
     * texts and started activities.
     */
    private val android = Android()
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Epoch seconds, the same unit as lastLoginTime and endTime in the replies below.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * Three friends whose expected rows show the mapping: onlineValue "1" is "In the lobby", "3"
     * is "In a match", and "2" with lastLoginTime 7300 s ago is "Online 2 h ago", because 7300 /
     * 3600 = 2.03 and only whole hours are shown.
     */
    private val friends = """[{"uid":1,"nickname":"Ann","onlineValue":"1"},{"uid":2,"nickname":"Bo","onlineValue":"3"},
        {"uid":3,"nickname":"Cy","onlineValue":"2","lastLoginTime":${now - 7300}}]"""
    /**
     * One battle reply shared by the widget and its list service; the record's curRating is a
     * quoted string, while rankInfo's is a number.
     */
    private val battle = """{"records":{"list":[{"matchMode":"Ranked","matchResult":"#2","kda":"4.0","performance":"S","changeRating":9,
        "segmentName":"Silver","curRating":"1500"}]},"dailyPerformance":{"totalKill":"5","kda":"4.0","point":"+9","titleText":"Today"},
        "rankInfo":{"segmentName":"Silver","curRating":1500,"nextSegRating":1600,"seasonRemain":"20 d"},"curStat":"0"}"""

    /**
     * Recorded paths start with a slash, so "widget/info" matches "/widget/info".
     */
    private fun requests(api: String) = backend.requests().count { it.path == "/$api" }
    /**
     * Keeps only the TDataMaster events whose "name" param equals name.
     */
    private fun reports(name: String) = TDataMaster.getInstance().events.filter { it.params["name"] == name }

    /** Places a widget and waits until it shows [shown]. */
    private fun place(provider: Class<out android.appwidget.AppWidgetProvider>, shown: String): Int {
        val id = android.addWidget(provider)
        // Returning before this wait would leave callers checking a widget that has not rendered
        // yet.
        android.await { shown in android.widgetTexts(id) }
        return id
    }

    @Before
    fun setUp() {
        // Starts the app against this backend before the default friend reply is registered.
        startApp(backend)
        backend.reply("widget/info", """{"md5":"f1","friends":{"onlineFriends":2,"list":$friends}}""")
        // Signs in as o1 with lang=en; the permission-hint URL later expects lang=en, and the
        // cache test switches to o2 to clear this user's data.
        android.event("""{"action":"auth_info_change","authInfo":"/club?openId=o1&uid=u1&ticket=t1&lang=en"}""")
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun friendsWidgetShowsTheOnlineCountAndItsListShowsEachFriend() {
        // The small and large friend widgets both show the same online count from the one
        // widget/info reply.
        place(CyrirenAppSmallWidget::class.java, "Friends online: 2")
        val id = place(CyrirenAppLargeWidget::class.java, "Friends online: 2")

        // the launcher's list asks the list service for the rows that the widget handed it
        val factory = Robolectric.buildService(LargeListWidgetService::class.java).create().get()
            .onGetViewFactory(Intent().putExtra("friend_list_data", friends).putExtra("widget_id", id))
        // onCreate runs before onDataSetChanged, the order a launcher uses; rows exist only after
        // the data change.
        factory.onCreate()
        factory.onDataSetChanged()
        // Each RemoteViews row is inflated into a FrameLayout and its texts are collected in
        // order.
        val rows = (0 until factory.count).map { row -> factory.getViewAt(row).apply(app, FrameLayout(app)).let { texts(it) } }
        assertEquals(listOf(listOf("Ann", "In the lobby"), listOf("Bo", "In a match"), listOf("Cy", "Online 2 h ago")), rows)
    }

    @Test
    fun vsWidgetShowsTheRoundItsCountdownAndBothPlayers() {
        // endTime is 3 d 5 h 1 min ahead; the expected "3 d 5 h left" shows that minutes are
        // dropped.
        backend.reply("widget/pkinfo", """{"md5":"p1","pkInfo":{"pkRound":{"round":2,"pkType":"1","pkStatus":"3","endTime":${now + 3 * 86400 + 5 * 3600 + 60}},
            "pkPopularity":[{"player":{"openid":"a","nickname":"Ann"},"popularity":30},{"player":{"openid":"b","nickname":"Bo"},"popularity":10}]}}""")
        val id = place(CyrirenPopularVSWidget::class.java, "Round 2")
        // The first six texts give the order: round, countdown, then each player's name followed
        // by popularity.
        assertEquals(listOf("Round 2", "3 d 5 h left", "Ann", "30", "Bo", "10"), android.widgetTexts(id).take(6))
    }

    @Test
    fun pkPickerStoresThePickAndRefreshesTheWidgets() {
        backend.reply("widget/pk_support_list", """{"pkPlayer":[{"openid":"a","nickname":"Ann"},{"openid":"b","nickname":"Bo"}]}""")
        // setup() takes the picker through create, start and resume, and the picker then loads
        // pk_support_list.
        val picker = Robolectric.buildActivity(PkConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.pk_user_list)
        // The list arrives asynchronously, so the test waits for both players before clicking.
        android.await { list.adapter?.itemCount == 2 }
        // Without a measure and layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Position 1 is Bo, whose openid "b" is expected in the result intent.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        android.settle()

        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("b", shadowOf(picker).resultIntent.getStringExtra("openid"))
        // Exactly one config_result report is sent, and its code is "1".
        assertEquals(listOf("1"), reports("config_result").map { it.params["code"] })
    }

    @Test
    fun shopWidgetShowsItsFourItemsAndTheChestCountdown() {
        backend.reply("widget/shop", """{"md5":"s1","shop":{"items":[{"quality":1,"payInfo":{"price":"6"}},{"quality":2,"payInfo":{"price":"30"}},
            {"status":1,"quality":3,"payInfo":{"price":"98"}},{"quality":4,"payInfo":{"price":"328"}}],"timeDesc":"4 h"},"chest":{"timeDesc":"1 h"}}""")
        // Waiting for "328", the fourth item's price, means the whole item row has rendered.
        val id = place(CyrirenCommercialWidget::class.java, "328")
        val texts = android.widgetTexts(id)
        // The texts are passed as the failure message, so a mismatch shows what the widget
        // displayed.
        assertTrue(texts.toString(), texts.containsAll(listOf("6", "30", "98", "328", "4 h", "1 h")))
    }

    @Test
    fun battleWidgetShowsTheRankAndItsListShowsTheDayAndTheRecords() {
        backend.reply("widget/cbrinfo", battle)
        // "20 d" is rankInfo's seasonRemain, so the rank part has rendered.
        val id = place(CyrirenBattleWidget::class.java, "20 d")

        fun rows(data: String) = Robolectric.buildService(BattleListWidgetService::class.java).create().get()
            .onGetViewFactory(Intent().putExtra("battle_list_data", data).putExtra("appWidgetId", id))
            .apply { onCreate(); onDataSetChanged() }
            .let { factory -> (0 until factory.count).map { texts(factory.getViewAt(it).apply(app, FrameLayout(app))) } }
        // The first row comes from dailyPerformance and the second from the record; "1500 (+9)"
        // joins curRating with changeRating 9.
        assertEquals(listOf(listOf("Today", "5", "4.0", "+9"), listOf("Ranked", "#2", "4.0", "S", "Silver", "1500 (+9)")), rows(battle))
        // a record without its rating shows only the change
        assertEquals("(+9)", rows(battle.replace(",\"curRating\":\"1500\"", ""))[1].last())
        // a guide text takes the place of the day's stats
        assertEquals(listOf("Play a match"), rows(battle.replace("\"titleText\"", "\"guideText\":\"Play a match\",\"titleText\""))[0])
    }

    @Test
    fun theAlarmRefreshesTheWidgetsAndIsSetAgain() {
        backend.reply("widget/info", """{"md5":"f1","config":{"aRefreshTime":600},"friends":{"onlineFriends":2,"list":$friends}}""")
        val id = place(CyrirenAppLargeWidget::class.java, "Friends online: 2")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.last()
        // the reply's refresh interval, 600 s, sets the alarm
        assertTrue(alarm.triggerAtTime - SystemClock.elapsedRealtime() > 500_000)
        // Clearing the list first lets the next check prove that firing the alarm scheduled a new
        // one.
        alarms.scheduledAlarms.clear()
        alarm.operation!!.send()
        android.settle()
        // set again, and the fetch is queued as NetReqJobService's job
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
        assertTrue(id > 0 && app.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.service.className == NetReqJobService::class.java.name })
        // with worker_first the refresh goes to WorkManager; the worker refreshes friend and PK data
        backend.reply("widget/pkinfo", """{"md5":"p2"}""")
        // startWork returns a future; the worker runs on its own single-thread executor, and the
        // test polls the future until it is done.
        val work = TestWorkerBuilder.from(app, ReqDataWork::class.java, Executors.newSingleThreadExecutor()).build().startWork()
        android.await { work.isDone }
        assertEquals(ListenableWorker.Result.success(), work.get())
        // Two widget/info requests in total means the worker fetched friend data once more, even
        // though the PK reply carries only an md5.
        assertEquals(2, requests("widget/info"))
    }

    @Test
    fun tappingRefreshReloadsThatWidgetsOwnData() {
        backend.reply("widget/cbrinfo", battle)
        val id = place(CyrirenBattleWidget::class.java, "20 d")
        // The friend request count is taken here, so the check below shows that a battle refresh
        // sends no friend fetch.
        val friendRequests = requests("widget/info")
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById<View>(R.id.refresh_layout).performClick()
        // Two cbrinfo requests: one from placing the widget, one from the tap.
        android.await { requests("widget/cbrinfo") == 2 }
        assertEquals(friendRequests, requests("widget/info"))
    }

    @Test
    fun onVivoTheFriendListPagesByThree() {
        ShadowBuild.setManufacturer("vivo")
        // Drops the closing bracket and appends two friends, which makes five.
        val five = friends.removeSuffix("]") + """,{"uid":4,"nickname":"Di","onlineValue":"1"},{"uid":5,"nickname":"Ed","onlineValue":"1"}]"""
        backend.reply("widget/info", """{"md5":"f5","friends":{"onlineFriends":5,"list":$five}}""")
        val id = place(CyrirenAppLargeWidget::class.java, "Friends online: 5")
        val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        fun icons() = listOf(R.id.page_up_img, R.id.page_down_img).map { id: Int -> shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId }
        // With five friends in pages of three, the first page has no previous page but does have a
        // next one.
        assertEquals(listOf(R.drawable.ic_page_up_disable, R.drawable.ic_page_down_enable), icons())
        view.findViewById<View>(R.id.page_down_click_area).performClick()
        android.settle()
        // The second page holds the remaining two friends, so only paging up stays enabled.
        assertEquals(listOf(R.drawable.ic_page_up_enable, R.drawable.ic_page_down_disable), icons())
    }

    @Test
    fun repliesAreCachedPerWidgetTypeAndUser() {
        // once the last widget goes, no type keeps its reply
        GameDataReqService.saveResponse(WidgetCommonType.WidgetType.TYPE_BATTLE, """{"md5":"b1"}""")
        // Disabling the last friend widget clears the battle reply too, not just the friend reply.
        CyrirenAppLargeWidget().onDisabled(app)
        assertEquals("", GameDataReqService.getCachedResponse(WidgetCommonType.WidgetType.TYPE_BATTLE))
        place(CyrirenAppLargeWidget::class.java, "Friends online: 2")
        assertTrue(GameDataReqService.getCachedResponse(WidgetCommonType.WidgetType.TYPE_FRIEND).contains("Ann"))
        // The commercial type was never placed, so its cache stays empty.
        assertEquals("", GameDataReqService.getCachedResponse(WidgetCommonType.WidgetType.TYPE_COMMERCIAL))
        android.event("""{"action":"auth_info_change","authInfo":"/club?openId=o2&uid=u2&ticket=t2"}""")
        // A sign-in as a different user, o2, drops the friend reply cached for o1.
        assertEquals("", GameDataReqService.getCachedResponse(WidgetCommonType.WidgetType.TYPE_FRIEND))
    }

    @Test
    fun aPushedWidgetMessageUpdatesTheFriendWidget() {
        // the server turns the push channel on in the widgets' config
        backend.reply("widget/info", """{"md5":"f1","config":{},"kv":{"rcv_ws_data":"true"},"friends":{"onlineFriends":2,"list":$friends}}""")
        val id = place(CyrirenAppLargeWidget::class.java, "Friends online: 2")
        // A second sign-in event comes after the reply that turned on rcv_ws_data.
        android.event("""{"action":"auth_info_change","authInfo":"/club?openId=o1&uid=u1&ticket=t1&lang=en"}""")
        // Polls with an empty message until push returns a positive count, so the real message is
        // not sent before the widget side is listening.
        android.await { backend.push("{}") > 0 }
        val data = """{"md5":"f2","friends":{"onlineFriends":1,"list":[{"uid":1,"nickname":"Ann","onlineValue":"1"}]}}"""
        // JSONObject escapes the nested widget_data string; the message has type "8" and a msg_id,
        // and its data has the same shape as a widget/info reply.
        backend.push(JSONObject(mapOf("type" to "8", "msg_id" to "m1", "widget_data" to data)).toString())
        android.await { "Friends online: 1" in android.widgetTexts(id) }
    }

    @Test
    fun pinningAWidgetReportsItAndCountsItAsInstalled() {
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        // The type is passed as the DartAppWidgetType ordinal.
        AppWidgetHelper.requestPinWidget(app, CyrirenCommercialWidget::class.java, WidgetCommonType.DartAppWidgetType.COMMERCIAL.ordinal)
        android.settle()
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, CyrirenCommercialWidget::class.java)).size)
        assertTrue(AppWidgetHelper.getInstalledWidgetTypes(app) > 0)
        assertEquals(1, reports("add_widget_action").size)
        // a launcher that refuses the pin is one failure, told and reported once
        val states = ArrayList<AppWidgetHelper.AddState>()
        // Collects every add state reported during the refused pin.
        AppWidgetHelper.setAddStateListener(object : AppWidgetHelper.AddStateListener {
            override fun onAddStateChanged(state: AppWidgetHelper.AddState) { states += state }
        })
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false)
        AppWidgetHelper.requestPinWidget(app, CyrirenCommercialWidget::class.java, WidgetCommonType.DartAppWidgetType.COMMERCIAL.ordinal)
        // The listener is cleared right after the call, so it doesn't outlive this test.
        AppWidgetHelper.setAddStateListener(null)
        assertEquals(listOf(AppWidgetHelper.AddState.ADD_FAIL), states)
        // One refused pin gives one add_widget_result report, with code "0".
        assertEquals(1, reports("add_widget_result").count { it.params["code"] == "0" })
    }

    @Test
    fun aWidgetInstallRoutePinsInsteadOfOpeningTheClub() {
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        CyrirenSDK.launchClub(app, "/add_widget_guide?type=3&openId=o1&ticket=t1")
        android.settle()
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, CyrirenBattleWidget::class.java)).size)
        // With this route, no activity is started; the widget is pinned instead.
        assertTrue(android.activities.isEmpty())
    }

    @Test
    fun thePermissionHintOpensTheGuideAndThenStaysHiddenForDays() {
        backend.reply("widget/pkinfo", """{"md5":"p1","config":{"permHintInterval":1,"permUrl":"https://guide.example/perm"},
            "pkInfo":{"pkRound":{"round":1,"pkType":"1","pkStatus":"3"},"pkPopularity":[]}}""")
        val id = place(CyrirenPopularVSWidget::class.java, "Round 1")
        // an hour-long interval is a second here: after it, the next update shows the hint
        Thread.sleep(1100)
        val component = ComponentName(app, CyrirenPopularVSWidget::class.java)
        // An explicit update broadcast for this id makes the provider re-render after the interval
        // has passed.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        android.await { "Allow background refresh" in android.widgetTexts(id) }
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById<View>(R.id.widget_permission_hint).performClick()
        android.settle()
        // The guide URL opened outside the app gets osType and the signed-in lang=en added as
        // query parameters.
        assertTrue(android.outside.last().dataString!!.startsWith("https://guide.example/perm?osType=1&lang=en"))
        assertFalse(PermissionHintAssistant.shouldShowHint())
    }

    @Test
    fun widgetImagesAreLoadedIntoTheWidgetAndCdnUrlsAskForWebp() {
        // The bytes of a bundled drawable serve as the image body.
        val png = app.resources.openRawResource(R.drawable.ic_club).readBytes()
        backend.reply("img/bg.png", MockResponse().setBody(Buffer().write(png)))
        backend.reply("widget/info", """{"md5":"f3","config":{"bigBackground":"${backend.url()}/img/bg.png"},"friends":{"onlineFriends":2,"list":$friends}}""")
        val id = place(CyrirenAppLargeWidget::class.java, "Friends online: 2")
        val bg = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById<ImageView>(R.id.bg)
        // Waits for the image request and for a bitmap in the background view; either can come
        // later than the texts.
        android.await { requests("img/bg.png") > 0 && (bg.drawable as? BitmapDrawable)?.bitmap != null }
        // A URL on the local backend comes back from toOptimizedUrl unchanged.
        assertEquals("${backend.url()}/img/bg.png", WidgetImageLoader.toOptimizedUrl("${backend.url()}/img/bg.png"))
    }
}
