/*
 * Robolectric tests for the share paths of three social apps. Each test calls share before and
 * after the target package is installed on the shadow package manager, then reads the intent that
 * was started and the onShareReturn lines that Game.calls() has recorded. Each test expects to
 * find only its own calls there. The tests share an image file in the files folder, which the Xhs
 * path copies and serves through a FileProvider whose cache the init block clears.
 */
package com.tencent.quantum

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SocialAbilityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A freshly set-up Activity per test instance; Kuaishou and Weibo start their intents from it,
     * while XHS starts from the application.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Three known bytes, so the shared copy can be compared byte for byte.
     */
    private val image = File(app.filesDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    init {
        Game
        // FileProvider keeps each authority's folders for the process; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Registers a package that has only a name, which is enough for share to stop reporting the
     * app as missing.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    /**
     * The Uris in EXTRA_STREAM; the non-null assertion fails the test when the intent carries
     * none.
     */
    private fun streams(intent: Intent) = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

    /** XHS gets the note with the shared copy of the image; the game hears success, or that XHS is missing. */
    @Test
    fun xhsShare() {
        val xhs = XhsAbility(activity, false)
        // With XHS missing, share returns SHARESOCIAL_ERR_NOT_INSTALL and the game hears a failure
        // of type 2 with error code 0.
        assertEquals(SocialAbility.SHARESOCIAL_ERR_NOT_INSTALL, xhs.share(image.path, SocialAbility.SHARE_IMAGE, "t", "d", "a#b", "", ""))
        assertEquals(listOf("onShareReturn isSuccess=false type=2 errorCode=0"), Game.calls())

        install("com.xingin.xhs")
        assertEquals(0, xhs.share(image.path, SocialAbility.SHARE_IMAGE, "t", "d", "a#b", "", ""))
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.xingin.xhs", sent.`package`)
        // The description is followed by each '#'-separated tag with a '#' before it and a space
        // after it, so "d" with "a#b" gives "d #a #b ".
        assertEquals("d #a #b ", sent.getStringExtra(Intent.EXTRA_TEXT))
        val copy = streams(sent).single()
        // The stream is not the original path but a copy served under the app's FileProvider
        // authority; reading it back gives the same three bytes.
        assertEquals("com.alletia.cyriren.fileProvider", copy.authority)
        assertEquals(listOf<Byte>(1, 2, 3), app.contentResolver.openInputStream(copy)!!.readBytes().toList())
        assertEquals("onShareReturn isSuccess=true type=0 errorCode=0", Game.calls().last())
        // an image whose folder, not its name, holds a dot
        val plain = File(app.filesDir, "d.x/shot").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(4)) }
        // The copy is still made when the name has no extension and only the folder has a dot; its
        // single stream gives back byte 4.
        assertEquals(0, xhs.share(plain.path, SocialAbility.SHARE_IMAGE, "t", "d", "a", "", ""))
        assertEquals(listOf<Byte>(4), app.contentResolver.openInputStream(streams(shadowOf(app).nextStartedActivity).single())!!.readBytes().toList())

        // A mixed share is refused with SHARESOCIAL_ERR_NOT_SUPPORT and is reported as type 4 with
        // error code 3.
        assertEquals(SocialAbility.SHARESOCIAL_ERR_NOT_SUPPORT, xhs.share(image.path, SocialAbility.SHARE_MIX, "t", "d", "a", "", ""))
        assertEquals("onShareReturn isSuccess=false type=4 errorCode=3", Game.calls().last())
    }

    /** Kuaishou: a missing app opens the store page and reports -1005; a handed-on post left on resume is a cancel. */
    @Test
    fun kuaishouShare() {
        val kwai = KuaishouAbility(activity, false)
        // With Kuaishou missing, share still returns 0 but opens a market: link from the activity,
        // and the game hears type 2 with code -1005.
        assertEquals(0, kwai.share(image.path, SocialAbility.SHARE_IMAGE, "t", "extra", "tag", "", ""))
        assertEquals("market", shadowOf(activity).nextStartedActivity.data!!.scheme)
        assertEquals(listOf("onShareReturn isSuccess=false type=2 errorCode=-1005"), Game.calls())

        install("com.smile.gifmaker")
        kwai.share(image.path, SocialAbility.SHARE_VIDEO, "t", "extra", "tag", "", "")
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("com.smile.gifmaker", "video/*"), listOf(sent.`package`, sent.type))
        assertTrue(streams(sent).single().path!!.startsWith("/QDShareData/share_data_"))
        // Handing the post to Kuaishou adds no callback yet.
        assertEquals(1, Game.calls().size)
        // The first resumeCheck after the hand-off reports a cancel (type 7, code 1); the second
        // adds nothing, so the pending post is reported once.
        kwai.resumeCheck()
        kwai.resumeCheck()
        assertEquals(listOf("onShareReturn isSuccess=false type=7 errorCode=1"), Game.calls().drop(1))
    }

    /** Weibo gets the text with its tags; the reply intent means done, no reply a cancel. */
    @Test
    fun weiboShare() {
        val weibo = WeiboAbility(activity, false)
        // A missing Weibo reports type 2 with error code 1, where XHS reports code 0.
        assertEquals(SocialAbility.SHARESOCIAL_ERR_NOT_INSTALL, weibo.share(image.path, SocialAbility.SHARE_IMAGE, "t", "Hi", "a#b", "", ""))
        assertEquals(listOf("onShareReturn isSuccess=false type=2 errorCode=1"), Game.calls())

        install("com.sina.weibo")
        // A remote URL goes into the stream as it is, and the intent is started for a result.
        assertEquals(SocialAbility.SUCCESS, weibo.share("https://cdn.example/v.mp4", SocialAbility.SHARE_VIDEO, "t", "Hi", "a#b", "", ""))
        val sent = shadowOf(activity).nextStartedActivityForResult.intent
        // Each tag is wrapped in '#' on both sides and the tags follow the text joined by a space,
        // so "Hi" with "a#b" gives "Hi#a# #b#".
        assertEquals("Hi#a# #b#", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf(Uri.parse("https://cdn.example/v.mp4")), streams(sent))
        // Any result intent, even an empty one, counts as success; a null result counts as a
        // cancel (type 7, code 1).
        weibo.doResultIntent(Intent())
        weibo.doResultIntent(null)
        assertEquals(listOf("onShareReturn isSuccess=true type=0 errorCode=0", "onShareReturn isSuccess=false type=7 errorCode=1"), Game.calls().drop(1))
        // a text-only share without a tag sends the text alone
        assertEquals(SocialAbility.SUCCESS, weibo.share("", SocialAbility.SHARE_ALBUM, "t", "Hi", "", "", ""))
        // With an empty tag string no '#' is added to the text.
        assertEquals("Hi", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
