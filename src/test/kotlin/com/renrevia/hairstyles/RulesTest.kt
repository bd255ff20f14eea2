/*
 * Checks three rules of the app: the code made from an item id, the result codes and page sizes of
 * the feed request made against StandInServer, and how favourites are kept and removed in the
 * database.
 */
package com.renrevia.hairstyles

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun codeFromIdEncodesTheNumberBeforeTheUnderscore() {
        // The expected codes follow the same 64-character alphabet as StandInServer.post. 65 is
        // 1×64+1, so it gives digit 1 twice, "BB". The part after the underscore is ignored.
        assertEquals("BB", ItemPagerAdapter.getCodeFromId("65_7"))
        // With no underscore the whole id counts: 4032 is 63×64+0, so the last digit comes first
        // and then the first digit.
        assertEquals("_A", ItemPagerAdapter.getCodeFromId("4032"))
        // A number of zero gives an empty code.
        assertEquals("", ItemPagerAdapter.getCodeFromId("0_1"))
        assertThrows(NumberFormatException::class.java) { ItemPagerAdapter.getCodeFromId("abc_1") }
    }

    private fun load(page: Int): GetItemsResult =
        GetItems(1, "All types", page, "All colours", "All categories", "Newest", "").execute().get(10, TimeUnit.SECONDS)

    @Test
    fun getItemsGivesOneWithItemsTwoAtTheEndAndZeroOnFailure() {
        StandInServer.start()
        val first = load(0)
        assertEquals(1, first.resultCode)
        assertEquals(20, first.itemList!!.size)
        val media = "http://api.example/media/"
        assertEquals(GridItem("2102739_64", 1, media + "red.png", media + "red.png"), first.itemList!![0])
        assertEquals(GridItem("2102702_63", 1, media + "brown.png", media + "old/2102702_63.png"), first.itemList!![1])
        // Page 2 holding 8 items means 48 matches at 20 a page. Page 3 starts at item 60, past the
        // end, so the server's list is empty and the task reports code 2.
        assertEquals(8, load(2).itemList!!.size)
        val end = load(3)
        assertEquals(2, end.resultCode)
        assertTrue(end.itemList!!.isEmpty())
        // With the server down the request fails and gives code 0; the finally block restarts the
        // server for later tests.
        StandInServer.stop()
        try {
            assertEquals(0, load(0).resultCode)
        } finally {
            StandInServer.start()
        }
    }

    @Test
    fun favouritesAreNewestFirstAndRemovedWithTheirDuplicates() {
        Host.newApplication()
        val db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication())
        db.insertFavorite("1_1")
        db.insertFavorite("2_2")
        db.insertFavorite("1_1")
        assertEquals(listOf("1_1", "2_2", "1_1"), db.getFavorites())
        // Removal takes out both rows of 1_1.
        db.removeFavorite("1_1")
        assertEquals(listOf("2_2"), db.getFavorites())
        assertFalse(db.getFavoriteInfo("1_1"))
        assertTrue(db.getFavoriteInfo("2_2"))
    }
}
