/*
 * Checks that Screenshot's observer passes new screenshots from MediaStore to the game, once each.
 * MediaImages is registered as the MediaStore provider and answers each query with the row stored
 * under the URI's last path segment. addImage stores a row and notifies a change on that image's
 * URI, which the observer then queries. Game is referenced in init so its engine library is
 * loaded, and Game.calls() reads back the calls it logged.
 */
package com.tencent.quantum

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import awaitMain
import com.tencent.quantum.screenshot.Screenshot
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The system's MediaStore images, as far as the observer reads them: one row per image id. */
class MediaImages : ContentProvider() {
    /**
     * Rows keyed by image id: mime type, data path and display name, in the column order that
     * query uses.
     */
    val rows = HashMap<String, Array<String>>()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = arrayOf(MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME)
        // An unknown id gives an empty cursor with the same columns; projection, selection and
        // sort are not used.
        return MatrixCursor(columns).apply { rows[uri.lastPathSegment]?.let { addRow(it) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ScreenshotTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Registered under MediaStore's authority, so the content resolver sends image queries here.
     */
    private val media = Robolectric.setupContentProvider(MediaImages::class.java, MediaStore.AUTHORITY)

    init {
        // Referencing the object runs its init, which loads the library before any test calls into
        // the game.
        Game
    }

    private fun addImage(id: Int, mime: String, path: String) {
        // The display name is the part of the path after the last slash.
        media.rows["$id"] = arrayOf(mime, path, path.substringAfterLast('/'))
        app.contentResolver.notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id"), null)
    }

    /** A new screenshot in MediaStore reaches the game once; other images do not. */
    @Test
    fun newScreenshotReachesTheGame() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val screenshot = Screenshot(activity, null)
        screenshot.registerScreenshotTakenReceiver("screenshot", "image/png")
        addImage(7, "image/png", "/sdcard/Pictures/Screenshots/s7.png")
        // Waits for the first call, so the repeated id 7 arrives after it has been handled.
        awaitMain { Game.calls().isNotEmpty() }
        // Of these four, only id 10 reaches the game: id 7 was seen already, id 8 lies outside the
        // screenshots folder and id 9 is a jpeg. That makes two calls in all.
        addImage(7, "image/png", "/sdcard/Pictures/Screenshots/s7.png")
        addImage(8, "image/png", "/sdcard/DCIM/Camera/c8.png")
        addImage(9, "image/jpeg", "/sdcard/Pictures/Screenshots/s9.jpg")
        addImage(10, "image/png", "/sdcard/Pictures/Screenshots/s10.png")
        awaitMain { Game.calls().size == 2 }
        screenshot.unregisterScreenshotTakenReceiver()
        assertEquals(listOf("onScreenshotTaken result=0", "onScreenshotTaken result=0"), Game.calls())
    }

    @Test
    fun withoutTheImagePermissionTheGameHearsMinusOne() {
        // Only the older storage permission is granted, not READ_MEDIA_IMAGES. Registering then
        // reports -1 to the game at once, so no wait is needed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        Screenshot(activity, null).registerScreenshotTakenReceiver("", "")
        assertEquals(listOf("onScreenshotTaken result=-1"), Game.calls())
    }
}
