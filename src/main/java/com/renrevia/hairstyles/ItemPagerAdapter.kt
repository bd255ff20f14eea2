/*
 * Feeds the detail pager one fragment per grid item: type 1 gives an ImageFragment, any other type
 * a VideoFragment, each built from the item's data plus a shortcode derived from its id.
 * setPagerData swaps the list and asks the pager to refresh.
 */
package com.renrevia.hairstyles

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import java.util.ArrayList

class ItemPagerAdapter(fm: FragmentManager, private var mGridData: ArrayList<GridItem>)  : FragmentStatePagerAdapter(fm) {

    init {
        notifyDataSetChanged()
    }

    fun setPagerData(gridData: ArrayList<GridItem>) {
        mGridData = gridData
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        val item = mGridData[position]
        return when (item.type) {
            1 -> ImageFragment.newInstance(item.id, 1, item.thumbnail, item.content, getCodeFromId(item.id))
            else -> VideoFragment.newInstance(item.id, 2, item.thumbnail, item.content, getCodeFromId(item.id))
        }
    }

    override fun getCount(): Int {
        return mGridData.size
    }

    companion object {

        // Encodes the numeric part of the id as a base-64 shortcode
        fun getCodeFromId(itemId: String): String {
            // Only the part before the first underscore is used, and it must parse as a Long or
            // toLong throws NumberFormatException; for example "12345_678" gives 12345.
            var id = itemId.split("_")[0].toLong()
            val base = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
            val code = StringBuilder()
            // Digits come out least significant first and are each inserted at the front: 12345 =
            // 3*64*64 + 0*64 + 57 yields D, A and index 57 '5', so "DA5"; an id of 0 gives an
            // empty string.
            while(id > 0) {
                val rem = id % base.length
                // Subtracting rem first makes the division exact, which for a non-negative id
                // equals plain integer division.
                id = (id - rem) / base.length
                code.insert(0, base[rem.toInt()])
            }
            return code.toString()
        }
    }
}
