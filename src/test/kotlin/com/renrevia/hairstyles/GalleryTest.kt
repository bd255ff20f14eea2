/*
 * Robolectric tests of the swipe gallery opened from the grid. They cover paging inside it, images
 * and videos resolved from their own link or by a lookup by post code, video errors, the star that
 * stores favourites, and the analytics events. Most tests first sort newest first through
 * newestFirst, so that a fresh and a stale item of each kind sit at known places. Host.page waits
 * for the child fragment whose id argument matches, and the requests StandInServer recorded show
 * which lookups happened.
 */
package com.renrevia.hairstyles

import android.net.ConnectivityManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    /** Launches with the newest first, so that where each kind of item stands is known. */
    private fun newestFirst(): MainActivity {
        val activity = Host.launch()
        Host.grid(activity)
        Host.choose(activity, R.id.select_sort, 1)
        return activity
    }

    @Test
    fun galleryOpensAtTappedItemFetchesMoreAndBackReturnsToGrid() {
        val activity = Host.launch()
        val pager = Host.openGallery(activity, 3)
        val viewPager = activity.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(3, viewPager.currentItem)
        assertEquals("Gallery (swipe)", activity.supportActionBar!!.title)
        // Moving to item 16 of the 20 loaded makes the next page load, so the shared list grows to
        // 40 and previousPage to 2.
        viewPager.currentItem = 4
        viewPager.currentItem = 16
        Host.waitUntil("the next page") { viewPager.adapter!!.count == 40 }
        assertEquals(2, activity.previousPage)
        // Back restores the activity toolbar, keeps the 40 items in the grid, and scrolls the grid
        // so that item 16, the last one viewed, is on screen.
        activity.onBackPressed()
        Host.waitUntil("the grid") { pager.isRemoving || !pager.isAdded }
        assertEquals("Hairstyles", activity.supportActionBar!!.title)
        val grid = Host.grid(activity)
        assertEquals(40, grid.adapter!!.itemCount)
        val layout = grid.layoutManager as GridLayoutManager
        Host.waitUntil("the last item viewed") { 16 in layout.findFirstVisibleItemPosition()..layout.findLastVisibleItemPosition() }
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search))
    }

    @Test
    fun imageLoadsAndStaleImageIsFoundByPostCode() {
        val activity = newestFirst()
        val (fresh, stale) = activity.itemList.take(2)
        // A content path containing /old/ marks a stale item.
        assertTrue(fresh.type == 1 && "/old/" !in fresh.content && stale.type == 1 && "/old/" in stale.content)
        val pager = Host.openGallery(activity, 0)
        for (item in listOf(fresh, stale)) {
            activity.findViewById<ViewPager>(R.id.viewpager).currentItem = activity.itemList.indexOf(item)
            val image = Host.page(pager, item.id).view!!.findViewById<ImageView>(R.id.imw)
            Host.waitUntil("the picture of ${item.id}") { Host.colour(image.drawable) == Host.mediaColour(item.thumbnail) }
        }
        // Only the stale image is looked up by the post code that ItemPagerAdapter.getCodeFromId
        // derives from its id; the fresh one loads from its own link.
        assertTrue(StandInServer.requests.contains("GET /p/${ItemPagerAdapter.getCodeFromId(stale.id)}/?__a=1"))
        assertFalse(StandInServer.requests.contains("GET /p/${ItemPagerAdapter.getCodeFromId(fresh.id)}/?__a=1"))
    }

    @Test
    fun videoLinkIsCheckedOrLookedUpThenPlaysAndLoops() {
        val activity = newestFirst()
        val fresh = activity.itemList.first { it.type == 2 }
        val stale = activity.itemList.last { it.type == 2 }
        assertTrue("/old/" !in fresh.content && "/old/" in stale.content)
        val pager = Host.openGallery(activity, activity.itemList.indexOf(fresh))
        val video = Host.page(pager, fresh.id).view!!.findViewById<VideoView>(R.id.kp)
        val shadow = shadowOf(video)
        Host.waitUntil("the video") { shadow.videoURIString != null }
        // A fresh video plays its own link once a request to that link has been seen.
        assertEquals(fresh.content, shadow.videoURIString)
        assertTrue(StandInServer.requests.contains("GET /media/clip.mp4"))
        // Prepared starts playback, and completion puts the player back to START, so the video
        // loops.
        shadow.onPreparedListener.onPrepared(null)
        assertTrue(video.isPlaying)
        shadow.onCompletionListener.onCompletion(null)
        assertEquals(ShadowVideoView.START, shadow.currentVideoState)

        // A stale video takes its link from the reply to the post-code lookup instead of its own
        // content.
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = activity.itemList.indexOf(stale)
        val staleShadow = shadowOf(Host.page(pager, stale.id).view!!.findViewById<VideoView>(R.id.kp))
        Host.waitUntil("the looked-up video") { staleShadow.videoURIString != null }
        assertEquals("http://api.example/media/clip.mp4", staleShadow.videoURIString)
        assertTrue(StandInServer.requests.contains("GET /p/${ItemPagerAdapter.getCodeFromId(stale.id)}/?__a=1"))
    }

    @Test
    fun videoErrorOnlineChecksAgainAndShowsVideoOfflineShowsRetrySnackbar() {
        val activity = newestFirst()
        val item = activity.itemList.first { it.type == 2 }
        val pager = Host.openGallery(activity, activity.itemList.indexOf(item))
        val page = Host.page(pager, item.id).view!!
        val video = page.findViewById<VideoView>(R.id.kp)
        val shadow = shadowOf(video)
        Host.waitUntil("the video") { shadow.videoURIString != null }
        val sad = page.findViewById<TextView>(R.id.sad)
        // An error while online checks the link again; the page then hides its sad text and keeps
        // the video visible.
        shadow.onErrorListener.onError(null, 1, 0)
        Host.waitUntil("the link checked again") { sad.visibility == View.GONE }
        assertEquals(View.VISIBLE, video.visibility)
        // Once offline, the same error leads to the retry snackbar instead.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadow.onErrorListener.onError(null, 1, 0)
        Host.waitUntil("the snackbar") { Host.snackbarText(activity) == "Please connect to network!" }
    }

    @Test
    fun videoNotFoundShowsUnsupportedAndGoesToNextVideo() {
        val activity = newestFirst()
        val index = activity.itemList.indexOfFirst { it.type == 2 }
        // Stopping StandInServer before the gallery opens makes the link check fail, and the app
        // reports this as an unsupported format.
        StandInServer.stop()
        Host.openGallery(activity, index)
        Host.waitUntil("the snackbar") { Host.snackbarText(activity) == "Unsupported video format!" }
        val action = activity.findViewById<TextView>(android.support.design.R.id.snackbar_action)
        assertEquals("Go to next video!", action.text.toString())
        // The snackbar action moves the pager one page on.
        action.performClick()
        assertEquals(index + 1, activity.findViewById<ViewPager>(R.id.viewpager).currentItem)
    }

    @Test
    fun videoLookupReplyWithoutMediaShowsUnsupported() {
        val activity = newestFirst()
        val stale = activity.itemList.last { it.type == 2 }
        // The private static HTTPS server is reached by reflection so that a context for this
        // post's path can answer with an empty JSON object. The server routes the lookup to the
        // longest matching path, which is this one.
        val https = StandInServer::class.java.getDeclaredField("https").apply { isAccessible = true }.get(null) as HttpServer
        val post = "/p/${ItemPagerAdapter.getCodeFromId(stale.id)}/"
        https.createContext(post) { exchange -> exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("{}".toByteArray()) } }
        try {
            Host.openGallery(activity, activity.itemList.indexOf(stale))
            Host.waitUntil("the snackbar") { Host.snackbarText(activity) == "Unsupported video format!" }
        } finally {
            https.removeContext(post)
        }
    }

    @Test
    fun starStoresAndRemovesFavouriteOnImageAndVideo() {
        val activity = newestFirst()
        val db = DatabaseHandler.getInstance(activity)
        // Star states are compared by the centre colour of the menu icon.
        val starred = Host.colour(activity.resources.getDrawable(R.drawable.ic_star_dark, null))
        val unstarred = Host.colour(activity.resources.getDrawable(R.drawable.ic_star_border_dark, null))
        val image = activity.itemList.first { it.type == 1 }
        val video = activity.itemList.first { it.type == 2 }
        val pager = Host.openGallery(activity, activity.itemList.indexOf(image))
        for (item in listOf(image, video)) {
            activity.findViewById<ViewPager>(R.id.viewpager).currentItem = activity.itemList.indexOf(item)
            Host.page(pager, item.id)
            // Each item starts unstarred. The first press stores it and logs add_to_wishlist with
            // its kind, and the second removes it and turns the icon back.
            Host.waitUntil("the menu of ${item.id}") { Host.colour(Host.menuItem(pager, R.id.like).icon) == unstarred }
            pager.view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.like, 0)
            assertTrue(db.getFavoriteInfo(item.id))
            assertTrue(Host.events().contains("add_to_wishlist {content_type=${if (item.type == 2) "video" else "image"}, item_id=${item.id}}"))
            assertEquals(starred, Host.colour(Host.menuItem(pager, R.id.like).icon))
            pager.view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.like, 0)
            assertFalse(db.getFavoriteInfo(item.id))
            assertEquals(unstarred, Host.colour(Host.menuItem(pager, R.id.like).icon))
        }
    }

    @Test
    fun analyticsReceivesScreensSearchAndWishlist() {
        val activity = Host.launch()
        Host.grid(activity)
        // Visiting the favourites tab and coming back records a Favorites Grid screen between the
        // grid's screen and the gallery's.
        activity.findViewById<ViewPager>(R.id.viewpag).currentItem = 1
        activity.findViewById<ViewPager>(R.id.viewpag).currentItem = 0
        val item = activity.itemList.first { it.type == 1 }
        val pager = Host.openGallery(activity, activity.itemList.indexOf(item))
        Host.page(pager, item.id)
        Host.menuItem(pager, R.id.like)
        pager.view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.like, 0)
        // distinct keeps each screen class once, in the order it was first seen.
        val screens = Host.events().filter { it.startsWith("screen_view") }.map { it.substringAfter("screen_class=").substringBefore(",") }.distinct()
        assertEquals(listOf("Design Grid", "Favorites Grid", "Design Pager"), screens)
        assertTrue(Host.events().contains("add_to_wishlist {content_type=image, item_id=${item.id}}"))
        // Loading the grid logs the chosen filter labels and the page number as a search term.
        assertTrue(Host.events().any { it.startsWith("view_search_results {search_term=All types, All colours, All categories, Random, p: 0") })
    }
}
