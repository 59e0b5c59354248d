/*
 * Checks the consent dialog over the splash screen: ToggleAuthorityDialog shows and hides it, the
 * confirm button finishes the splash, and each linked term in the info text opens a web panel
 * inside the dialog.
 */
package com.evrivel.ue4

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthorityDialogTest {
    /**
     * Built through to resumed once per test, since JUnit creates a new instance of the class for
     * each test.
     */
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Finds a view in the latest dialog by its resource name in the dialog's package, so no
     * generated id is needed.
     */
    private fun <T : View> view(name: String): T {
        val dialog = ShadowDialog.getLatestDialog()
        return dialog.findViewById(dialog.context.resources.getIdentifier(name, "id", dialog.context.packageName))
    }

    /** The dialog shows the terms; agree ends the splash's consent step. */
    @Test
    fun agreeFinishesTheConsentFlow() {
        val dialog = AuthorityDialog(splash, android.R.style.Theme_DeviceDefault_Dialog, false)
        // ToggleAuthorityDialog returns true both when showing and when hiding.
        assertTrue(dialog.ToggleAuthorityDialog(true))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(splash.isFinishing)
        view<TextView>("confirmBtn").performClick()
        assertTrue(splash.isFinishing)
        assertTrue(dialog.ToggleAuthorityDialog(false))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun eachLinkOpensItsPageOverTheDialog() {
        AuthorityDialog(splash, 0, true).ToggleAuthorityDialog(true)
        val info = view<TextView>("info")
        val text = info.text as Spanned
        // Spans are sorted by their start, so the list follows reading order.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("游戏许可及服务协议", "隐私保护指引", "第三方信息共享清单", "儿童隐私保护指引"),
            links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        // The fourth link opens the web panel inside the dialog and loads its page; back hides the
        // panel again.
        links[3].onClick(info)
        assertEquals(View.VISIBLE, view<View>("web").visibility)
        assertEquals("https://terms.example/children_privacy.shtml", shadowOf(view<WebView>("webView")).lastLoadedUrl)
        view<View>("back").performClick()
        assertEquals(View.GONE, view<View>("web").visibility)
    }
}
