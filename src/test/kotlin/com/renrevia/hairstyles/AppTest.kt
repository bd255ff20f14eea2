/*
 * Robolectric tests that start MainActivity afresh through Host.launch and act on it as a user
 * would. They check the views, the shared state MainActivity keeps (itemList, previousPage,
 * randomSeed and the filters), what StandInServer recorded, and the analytics events read through
 * Host.events. Host.launch clears the request log and resets the process-wide singletons, so each
 * test stands alone and the request counts cover only that test.
 */
package com.renrevia.hairstyles

import android.net.ConnectivityManager
import android.support.design.widget.TabLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun launchShowsTitleTabsAndAnalytics() {
        val activity = Host.launch()
        assertEquals("Hairstyles", activity.supportActionBar!!.title)
        val tabs = activity.findViewById<TabLayout>(R.id.tablay)
        assertEquals(2, tabs.tabCount)
        assertNotNull(tabs.getTabAt(0)!!.icon)
        assertNotNull(tabs.getTabAt(1)!!.icon)
        assertTrue(Host.events().contains("screen_view {screen_class=Design Grid, screen_name=null}"))
    }

    @Test
    fun gridShowsFirstPageWithThumbnailsAndIcons() {
        val activity = Host.launch()
        val grid = Host.grid(activity)
        // One feed page holds 20 items and the default layout has two columns; the sw600dp test
        // below expects three.
        assertEquals(20, grid.adapter!!.itemCount)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        val item = activity.itemList[0]
        val holder = grid.findViewHolderForAdapterPosition(0)!!.itemView
        val image = holder.findViewById<ImageView>(R.id.grid_item_image)
        // Thumbnails are told apart by colour: the centre pixel of the shown bitmap must equal the
        // top-left pixel of the media file named by the last segment of the thumbnail URL.
        Host.waitUntil("the thumbnail") { Host.colour(image.drawable) == Host.mediaColour(item.thumbnail) }
        val icon = holder.findViewById<ImageView>(R.id.grid_item_icon).drawable
        val expected = activity.resources.getDrawable(if (item.type == 1) R.drawable.ic_image_dark else R.drawable.ic_video_dark, null)
        assertEquals(Host.colour(expected), Host.colour(icon))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun wideScreenGridHasThreeColumns() {
        val grid = Host.grid(Host.launch())
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun scrollingLoadsMorePagesUntilAnEmptyOne() {
        val activity = Host.launch()
        val grid = Host.grid(activity)
        // Each scroll to the last item loads one more page: 20 becomes 40, then 48, because the
        // third page holds only 8 items.
        for (count in listOf(40, 48)) {
            grid.smoothScrollToPosition(grid.adapter!!.itemCount - 1)
            Host.waitUntil("$count items") { grid.adapter!!.itemCount == count }
        }
        // Scrolling to the end again asks for page=3, which comes back empty, and previousPage is
        // expected to read 3 at that point.
        grid.smoothScrollToPosition(47)
        Host.waitUntil("the empty page") { StandInServer.requests.any { "page=3" in it } && activity.previousPage == 3 }
        // Scrolling up and back down once more must send no further feed request. That makes four
        // requests in all, for pages 0 to 3, so an empty page ends the paging.
        grid.smoothScrollToPosition(0)
        grid.smoothScrollToPosition(47)
        Host.waitUntil("the scroll") { grid.scrollState == 0 }
        assertEquals(4, StandInServer.requests.count { it.startsWith("GET /nfeed.php") })
    }

    @Test
    fun pullToRefreshReloadsFirstPageWithNewSeed() {
        val activity = Host.launch()
        val grid = Host.grid(activity)
        // Loading page 1 first gives the refresh a second page to throw away.
        grid.smoothScrollToPosition(19)
        Host.waitUntil("page 2") { activity.previousPage == 2 }
        val seed = activity.randomSeed
        val srl = activity.findViewById<SwipeRefreshLayout>(R.id.ImageGridFragmentSwipe)
        // The listener field is private, so it is read by reflection and onRefresh is called
        // directly instead of acting out a pull gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(0, grid.adapter!!.itemCount)
        Host.waitUntil("page 0 again") { grid.adapter!!.itemCount == 20 && !srl.isRefreshing }
        // The refresh must pick a new seed and send it with page=0.
        assertTrue(seed != activity.randomSeed)
        assertTrue(Host.lastFeed().contains("page=0&seed=${activity.randomSeed}&"))
    }

    @Test
    fun filtersShowTheChoiceAndReloadTheGrid() {
        val activity = Host.launch()
        Host.grid(activity)
        // A choice made while the last one still loads: only the newest choice's page reaches the grid.
        Host.pick(activity, R.id.select_type, 1)
        Host.choose(activity, R.id.select_sort, 1)
        // Sort entry 1 is Newest, which orders the ids descending as strings.
        assertEquals(activity.itemList.sortedByDescending { it.id }, activity.itemList)
        assertEquals(listOf(20, 1), listOf(activity.itemList.size, activity.previousPage))
        Host.choose(activity, R.id.select_type, 2)
        assertEquals(9, activity.itemList.count { it.type == 2 })
        Host.choose(activity, R.id.select_color, 1)
        // Each further filter narrows the same newest-first list: Black leaves two ids, then Long
        // leaves one.
        assertEquals(listOf("2102036_45", "2101296_25"), activity.itemList.map { it.id })
        Host.choose(activity, R.id.select_category, 3)
        assertEquals(listOf("2101296_25"), activity.itemList.map { it.id })
        // The labels and the activity fields keep the display names, while the request carries all
        // four choices in lower case ahead of page=0.
        for ((label, value) in listOf(R.id.selected_type to "Video", R.id.selected_color to "Black",
                R.id.selected_category to "Long", R.id.selected_sort to "Newest")) {
            assertEquals(value, activity.findViewById<TextView>(label).text.toString())
        }
        assertEquals(listOf("Video", "Black", "Long", "Newest"), listOf(activity.itemType, activity.itemColor, activity.itemCategory, activity.itemSortby))
        assertTrue(Host.lastFeed().startsWith("GET /nfeed.php?type=video&sortby=newest&color=black&category=long&page=0"))
    }

    @Test
    fun searchFiltersByTagAndCollapseClearsIt() {
        val activity = Host.launch()
        Host.grid(activity)
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("Bob", true)
        Host.waitUntil("the search") { Host.lastFeed().endsWith("tag=bob") && activity.itemList.isNotEmpty() }
        assertEquals(12, activity.itemList.size)
        assertTrue(Host.events().contains("search {search_term=Bob}"))
        // Collapsing the search clears the keyword and reloads with an empty tag, which brings
        // back the full first page of 20.
        search.collapseActionView()
        Host.waitUntil("the full grid") { Host.lastFeed().endsWith("tag=") && activity.itemList.size == 20 }
        assertEquals("", activity.itemKeyword)
    }

    @Test
    fun failedLoadOffersRetryAndOfflineTapToasts() {
        val activity = Host.launch()
        Host.grid(activity)
        // With StandInServer stopped, the reload that the sort choice triggers fails and the retry
        // snackbar appears.
        StandInServer.stop()
        Host.choose(activity, R.id.select_sort, 2)
        Host.waitUntil("the snackbar") { Host.snackbarText(activity) == "Please connect to network!" }
        // The server runs again before Try again! is tapped, so the retry can fill the grid.
        StandInServer.start()
        val action = activity.findViewById<TextView>(android.support.design.R.id.snackbar_action)
        assertEquals("Try again!", action.text.toString())
        action.performClick()
        val grid = Host.grid(activity)
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // With no active network the app counts as offline: the tap only shows a toast, and no
        // gallery fragment is added.
        shadowOf(cm).setActiveNetworkInfo(null)
        Host.tap(grid, 0)
        assertEquals("Please connect to network!", ShadowToast.getTextOfLatestToast())
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("FRAGMENT_PAGER"))
    }
}
