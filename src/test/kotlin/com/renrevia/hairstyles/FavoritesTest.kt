/*
 * Robolectric tests of the favourites tab, seeded by writing ids straight into DatabaseHandler
 * before the tab reloads. The helper favouritesTab forces that reload and is called again after
 * each insert. The tests then check the favourites grid, the requests StandInServer recorded, and
 * the view that opens when a favourite is tapped.
 */
package com.renrevia.hairstyles

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.ImageButton
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {

    /** Shows the favourites tab and waits for its grid to be filled anew. */
    private fun favouritesTab(activity: MainActivity): RecyclerView {
        Host.grid(activity)
        val favourites = activity.findViewById<RecyclerView>(R.id.fav_recycler_view)
        val before = favourites.adapter
        val tabs = activity.findViewById<ViewPager>(R.id.viewpag)
        // Going to tab 0 first makes setting tab 1 a real change even when tab 1 is already shown,
        // and a new adapter on the grid marks the reload.
        tabs.currentItem = 0
        tabs.currentItem = 1
        Host.waitUntil("the favourites") { favourites.adapter !== before }
        return favourites
    }

    @Test
    fun favouritesTabShowsSavedItemsAndNoneSavedSendsNothing() {
        val activity = Host.launch()
        val favourites = favouritesTab(activity)
        assertEquals(0, favourites.adapter!!.itemCount)
        assertFalse(StandInServer.requests.any { "favourites" in it })

        DatabaseHandler.getInstance(activity).insertFavorite("2101000_17")
        DatabaseHandler.getInstance(activity).insertFavorite("2101111_20")
        favouritesTab(activity)
        assertEquals(2, favourites.adapter!!.itemCount)
        val adapter = favourites.adapter as FavoriteGridAdapter
        // The two saved items are expected in the order 2101111_20 then 2101000_17, with types 2
        // and 1, after one POST to favourites.php.
        assertEquals(listOf("2101111_20" to 2, "2101000_17" to 1), (0..1).map { adapter.getItem(it).id to adapter.getItem(it).type })
        assertTrue(StandInServer.requests.contains("POST /favourites.php"))
    }

    @Test
    fun favouriteOpensUnderItsToolbarAndUpGoesBack() {
        val activity = Host.launch()
        DatabaseHandler.getInstance(activity).insertFavorite("2101000_17")
        val favourites = favouritesTab(activity)
        Host.tap(favourites, 0)
        val view = activity.supportFragmentManager.fragments.first { it is FavoriteView }
        val image = Host.page(view, "2101000_17")
        assertTrue(image is ImageFragment)
        assertEquals("Favorite", activity.supportActionBar!!.title)
        Host.waitUntil("the picture") { Host.colour(image.view!!.findViewById<ImageView>(R.id.imw).drawable) == Host.mediaColour("black.png") }
        val toolbar = view.view!!.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        Host.waitUntil("the favourites tab") { !view.isAdded }
        assertEquals("Hairstyles", activity.supportActionBar!!.title)
    }
}
