/*
 * Drives the gallery's share action in a launched app, for a picture and for a video. It checks
 * what reaches the system: the storage permission request, the chooser and its inner intent, the
 * file in the app's external files folder, the analytics event, and the file's deletion once the
 * chooser returns. A denied permission or a failed download must end in a toast and no chooser.
 */
package com.renrevia.hairstyles

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.VideoView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ShareTest {

    /** Taps share in the gallery and answers the host's permission screen as the user would. */
    private fun share(activity: MainActivity, pager: ItemPagerFragment, grant: Boolean) {
        pager.view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.share, 0)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The low 16 bits hold the code the app asked with; the support library's FragmentActivity
        // puts the fragment's index above them when a fragment makes the request.
        assertEquals(8, request.requestCode and 0xffff)
        // Granting in the shadow application makes later permission checks pass. On denial nothing
        // is granted, so the next share asks again.
        if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // Returns a reply to the permission screen the activity started, with the names and
        // results in the extras Android uses, so the activity takes it as the answer to its
        // request.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
    }

    private fun chooser(activity: MainActivity, requestCode: Int): Intent {
        // Polls for the chooser, which may start later than the tap. Taking it with
        // nextStartedActivityForResult removes it from the queue.
        Host.waitUntil("the chooser") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode and 0xffff)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        return started.intent
    }

    private fun sharedFiles(activity: Activity) = activity.getExternalFilesDir(null)!!.listFiles()!!.filter { it.isFile }

    @Test
    fun imageIsAskedForThenWrittenAsPngAndSharedThroughFileProvider() {
        val activity = Host.launch()
        val item = activity.itemList.first { it.type == 1 && "/old/" !in it.content }
        val pager = Host.openGallery(activity, activity.itemList.indexOf(item))
        val image = Host.page(pager, item.id).view!!.findViewById<ImageView>(R.id.imw)
        // Share is pressed only once the shown picture has the media file's colour, so the written
        // PNG can be checked against it.
        Host.waitUntil("the picture") { Host.colour(image.drawable) == Host.mediaColour(item.content) }
        Host.menuItem(pager, R.id.share)
        share(activity, pager, grant = false)
        assertEquals("Error sharing image!", ShadowToast.getTextOfLatestToast())

        share(activity, pager, grant = true)
        val chooser = chooser(activity, 2)
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", inner.type)
        val stream = inner.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority is the package name, so the stream is a content URI from the app's own
        // provider whose last segment names the file in the external files folder.
        assertEquals("com.renrevia.hairstyles", stream.authority)
        val file = File(activity.getExternalFilesDir(null), stream.lastPathSegment!!)
        assertEquals(listOf(file), sharedFiles(activity))
        assertEquals(Host.mediaColour(item.content), BitmapFactory.decodeStream(file.inputStream()).let { it.getPixel(it.width / 2, it.height / 2) })
        // The keys appear sorted because the analytics stub writes them that way.
        assertTrue(Host.events().contains("share {content_type=image, item_id=${item.id}}"))

        // The chooser's result makes the app delete the shared file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertTrue(sharedFiles(activity).isEmpty())
    }

    @Test
    fun videoIsDownloadedAddedToMediaStoreAndSharedOrAFailureToasts() {
        val activity = Host.launch()
        Host.choose(activity, R.id.select_type, 2)
        val item = activity.itemList.first { "/old/" !in it.content }
        val pager = Host.openGallery(activity, activity.itemList.indexOf(item))
        val video = shadowOf(Host.page(pager, item.id).view!!.findViewById<VideoView>(R.id.kp))
        Host.waitUntil("the video") { video.videoURIString != null }
        Host.menuItem(pager, R.id.share)
        share(activity, pager, grant = true)
        val chooser = chooser(activity, 1)
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*", inner.type)
        val file = sharedFiles(activity).single()
        // The shared file must match, byte for byte, the clip the server sends.
        assertEquals(File("stubs/media/clip.mp4").readBytes().toList(), file.readBytes().toList())
        val row = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.uri)
        // The MediaStore row points at the downloaded file, and the shared stream is a URI under
        // the video table rather than a provider URI.
        assertEquals(file.path, row.contentValues.getAsString(MediaStore.Images.Media.DATA))
        assertTrue(inner.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
        assertTrue(Host.events().contains("share {content_type=video, item_id=${item.id}}"))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertTrue(sharedFiles(activity).isEmpty())

        // With the server stopped, the second download fails; the finally block restarts the
        // server whatever the outcome.
        StandInServer.stop()
        try {
            pager.view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.share, 0)
            Host.waitUntil("the failed download") { ShadowToast.getTextOfLatestToast() == "Error sharing video!" }
        } finally {
            StandInServer.start()
        }
        // Null means no chooser followed the failure, since the first chooser was already taken
        // from the queue.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }
}
