/*
 * Checks the album screen reached from the camera's album button. openAlbum writes small JPEGs
 * straight into the album folder with spaced modification times, opens the album and waits for
 * each tile by its file name. Tests cover ordering, the full view with sharing through a
 * FileProvider URI, deletion, import into the studio and the empty message.
 */
package com.example.svotimestamp.ui.gallery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.ui.camera.CameraRule
import com.example.svotimestamp.ui.camera.app
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class AlbumTest {
    @get:Rule
    val rule = CameraRule()

    /** FileProvider caches each authority's folders for the JVM; Robolectric gives each test new ones. */
    @Before @After
    fun forgetFileProviderFolders() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /**
     * A 40 by 30 JPEG whose last-modified time is set after writing, since the write itself stamps
     * the current time.
     */
    private fun save(dir: File, name: String, time: Long = 1_000_000_000_000L) = File(dir, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        f.setLastModified(time)
    }

    /** The camera's album button, after the given photos were saved. */
    private fun openAlbum(vararg names: String) = rule.launchCamera().also {
        // Written after launch but before the album opens; each later name is 60,000 ms newer, so
        // for ("old.jpg", "new.jpg") the second is the newest.
        names.forEachIndexed { i, n -> save(TimestampRenderer.albumDir(app), n, 1_000_000_000_000L + i * 60_000) }
        rule.onNodeWithContentDescription("Album").performClick()
        names.forEach { waitFor(it) }
    }

    private fun waitFor(desc: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The tile's left edge in root coordinates, used to compare where tiles sit.
     */
    private fun left(name: String) = rule.onNodeWithContentDescription(name).fetchSemanticsNode().boundsInRoot.left

    @Test
    fun listsNewestFirst() {
        openAlbum("old.jpg", "new.jpg")
        assertTrue(left("new.jpg") < left("old.jpg"))
    }

    @Test
    fun opensFullAndSharesThroughChooser() {
        openAlbum("a.jpg", "b.jpg")
        rule.onNodeWithContentDescription("a.jpg").performClick()
        waitFor("Foto Penuh a.jpg")
        rule.onNodeWithContentDescription("Bagikan Foto").performClick()
        // The share button starts a chooser wrapping an ACTION_SEND intent whose stream URI must
        // come from the app's file provider and read back the album file's exact bytes.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        val file = File(TimestampRenderer.albumDir(app), "a.jpg")
        assertArrayEquals(file.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // Going back from the full view must show the grid with its other tile.
        rule.onNodeWithContentDescription("Kembali").performClick()
        waitFor("b.jpg")
    }

    @Test
    fun deletesAndGridShowsOne() {
        openAlbum("a.jpg", "b.jpg")
        rule.onNodeWithContentDescription("a.jpg").performClick()
        rule.onNodeWithContentDescription("Hapus Foto").performClick()
        // Checked without waiting: the file is already gone when the click has been handled, and
        // the grid then drops its tile.
        assertFalse(File(TimestampRenderer.albumDir(app), "a.jpg").exists())
        waitFor("b.jpg")
        rule.onNodeWithContentDescription("a.jpg").assertDoesNotExist()
    }

    @Test
    fun importsOutsidePhotoIntoStudio() {
        val outside = Uri.fromFile(save(app.cacheDir, "luar.jpg"))
        // No photos; the picker is answered inside onActivity, where the activity's shadow holds
        // the started intent.
        openAlbum().onActivity {
            rule.onNodeWithContentDescription("Impor Foto ke Studio").performClick()
            val picker = shadowOf(it).nextStartedActivityForResult
            // The import asks for content with ACTION_GET_CONTENT and is answered with a file
            // outside the album.
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(outside))
        }
        rule.onNodeWithText("Custom Photo Studio").assertExists()
        waitFor("Preview Timestamp Kustom")
    }

    @Test
    fun saysSoWhenEmpty() {
        openAlbum()
        // With no photos the empty message must show.
        rule.onNodeWithText("Belum ada foto tersimpan").assertExists()
    }
}
