package com.renrevia.hairstyles

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import standin.StandInServer

/** Starts the app in its host as Android does, against the stand-in server, and works it as a user would. */
object Host {
    fun launch(): MainActivity {
        StandInServer.start()
        StandInServer.requests.clear()
        newApplication()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.renrevia.hairstyles.com.squareup.picasso")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Picasso and DatabaseHandler keep one instance per process; each test has a new application. */
    fun newApplication() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        DatabaseHandler::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Lets the clock and the main looper run until the background work waited for has shown its result. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun grid(activity: Activity): RecyclerView =
        activity.findViewById<RecyclerView>(R.id.recycler_view).also { grid -> waitUntil("the grid") { grid.adapter!!.itemCount > 0 } }

    fun tap(grid: RecyclerView, position: Int) {
        grid.scrollToPosition(position)
        waitUntil("item $position on screen") { grid.findViewHolderForAdapterPosition(position) != null }
        val child = grid.findViewHolderForAdapterPosition(position)!!.itemView
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, child.left + 5f, child.top + 5f, 0))
        }
        waitUntil("the tap") { true }
    }

    /** Picks an entry of one of the four filter dialogs. */
    fun pick(activity: Activity, row: Int, index: Int) {
        activity.findViewById<View>(row).performClick()
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
    }

    /** Picks an entry of one of the four filter dialogs and waits for the grid to reload. */
    fun choose(activity: Activity, row: Int, index: Int) {
        pick(activity, row, index)
        val srl = activity.findViewById<SwipeRefreshLayout>(R.id.ImageGridFragmentSwipe)
        waitUntil("the reload") { !srl.isRefreshing }
    }

    /** Taps a grid item and returns the gallery it opens. */
    fun openGallery(activity: MainActivity, position: Int): ItemPagerFragment {
        tap(grid(activity), position)
        val pager = activity.supportFragmentManager.findFragmentByTag("FRAGMENT_PAGER") as ItemPagerFragment
        waitUntil("the gallery") { pager.view != null }
        return pager
    }

    /** The shown page of an item, in the gallery or in a favourite's view. */
    fun page(parent: Fragment, id: String): Fragment {
        waitUntil("the page of $id") { parent.childFragmentManager.fragments.any { it.arguments?.getString("id") == id && it.view != null } }
        return parent.childFragmentManager.fragments.first { it.arguments?.getString("id") == id }
    }

    fun menuItem(parent: Fragment, id: Int): MenuItem {
        val toolbar = parent.view!!.findViewById<Toolbar>(R.id.toolbar)
        waitUntil("the menu") { toolbar.menu.findItem(id) != null }
        return toolbar.menu.findItem(id)
    }

    fun snackbarText(activity: Activity): String? =
        activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

    fun lastFeed() = StandInServer.requests.last { it.startsWith("GET /nfeed.php") }

    /** The colour in the middle of a picture, to tell which stand-in picture an image shows. */
    fun colour(drawable: Drawable?) = (drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

    fun mediaColour(url: String) = BitmapFactory.decodeStream(File("stubs/media/" + url.substringAfterLast("/")).inputStream()).getPixel(0, 0)

    fun events() = (HairstylesApp.mFirebaseAnalytics as FirebaseAnalytics).events
}
