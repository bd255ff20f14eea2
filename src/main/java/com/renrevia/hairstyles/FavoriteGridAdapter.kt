/*
 * Feeds FavoriteGridItem entries to a RecyclerView grid, inflating one grid item view per holder
 * and loading each item's thumbnail into its image with Picasso. The list can be given at
 * construction or swapped later, and each change calls notifyDataSetChanged so the grid redraws.
 */
package com.renrevia.hairstyles

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

class FavoriteGridAdapter() : RecyclerView.Adapter<FavoriteGridAdapter.ViewHolder>() {
    private var mGridData: ArrayList<FavoriteGridItem> = arrayListOf()

    /**
     * Keeps the caller's list itself, not a copy, so clearGridData also empties that caller's
     * list.
     */
    constructor(list: ArrayList<FavoriteGridItem>) : this() {
        this.mGridData = list
        notifyDataSetChanged()
    }
    class ViewHolder(val iv: View) : RecyclerView.ViewHolder(iv)
    override fun getItemCount(): Int = mGridData.size
    fun setGridData(gridData: ArrayList<FavoriteGridItem>) {
        mGridData = gridData
        notifyDataSetChanged()
    }

    fun clearGridData() {
        mGridData.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.video_grid_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        val item = mGridData[pos]
        // The placeholder drawable shows until the thumbnail has loaded.
        Picasso.get().load(item.thumbnail)
                .placeholder(R.drawable.placeholder)
                .into(viewHolder.iv.findViewById<ImageView>(R.id.grid_item_image))
    }

    fun getItem(position: Int): FavoriteGridItem {
        return mGridData[position]
    }
}
