/*
 * Shows a list of GridItem entries as grid cells, each with a type icon and a thumbnail that
 * Picasso loads into the cell's image view; the list can be handed in at construction or swapped
 * later.
 */
package com.renrevia.hairstyles

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

class RecyclerGridAdapter() : RecyclerView.Adapter<RecyclerGridAdapter.GridViewHolder>() {
    companion object {
        private const val TAG = "RecyclerGridAdapter"
    }

    private var mGridData: ArrayList<GridItem> = ArrayList()

    constructor(list: ArrayList<GridItem>) : this() {
        this.mGridData = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mGridData.size
    }

    /**
     * Keeps the caller's list itself rather than a copy, so clearGridData below also empties that
     * caller's list.
     */
    fun setGridData(gridData: ArrayList<GridItem>) {
        mGridData = gridData
        notifyDataSetChanged()
    }

    fun clearGridData() {
        mGridData.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GridViewHolder {
        val view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_grid_item, viewGroup, false)
        return GridViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: GridViewHolder, position: Int) {
        val mItem = mGridData[position]
        // Type 1 gets the image icon and type 2 the video icon; any other type sets no icon here.
        when (mItem.type) {
            1 -> viewHolder.iv.findViewById<ImageView>(R.id.grid_item_icon).setImageResource(R.drawable.ic_image_dark)
            2 -> viewHolder.iv.findViewById<ImageView>(R.id.grid_item_icon).setImageResource(R.drawable.ic_video_dark)
        }

        // fit() waits until the image view is measured, then centerCrop scales the thumbnail to
        // fill it; the placeholder shows meanwhile.
        Picasso.get()
            .load(mItem.thumbnail)
            .centerCrop()
            .fit()
            .placeholder(R.drawable.placeholder)
            .into(viewHolder.iv.findViewById<ImageView>(R.id.grid_item_image))
    }


    class GridViewHolder(val iv: View) : RecyclerView.ViewHolder(iv)

}
