/*
 * Drives one launch through Host and waits for a settled first screen. The grid must have items or
 * a snackbar must report a failed load, and one more second of idling then lets thumbnails arrive.
 */
package com.renrevia.hairstyles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host (not a test): launches MainActivity against the stand-in server,
 * prints what the first screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Host.launch()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        Host.waitUntil("the first screen") { grid.adapter!!.itemCount > 0 || Host.snackbarText(activity) != null }
        val settled = System.currentTimeMillis() + 1000
        Host.waitUntil("the thumbnails") { System.currentTimeMillis() > settled }
        println("Toolbar: " + activity.supportActionBar?.title)
        val tabs = activity.findViewById<TabLayout>(R.id.tablay)
        println("Tabs: " + (0 until tabs.tabCount).map { if (tabs.getTabAt(it)?.icon != null) "icon" else "no icon" })
        // Type 1 is printed as image and any other type as video.
        println("Grid: " + activity.itemList.map { it.id + (if (it.type == 1) " image" else " video") })
        Host.snackbarText(activity)?.let { println("Message: $it") }
        val root = activity.window.decorView
        // The decor view must already be laid out, because its width and height size the bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the stream fails if target
        // does not exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
