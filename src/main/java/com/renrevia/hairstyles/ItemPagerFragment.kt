/*
 * Shows the host activity's shared item list as swipeable pages and loads more items as the user
 * nears the end. The start position comes from the arguments, and the pager adapter is built over
 * MainActivity.itemList. Each selected page is reported to the host through
 * OnFragmentInteractionListener. When a page near the end is selected, getMoreData copies the
 * paging and filter state from MainActivity and starts a GetMoreItems task, which sets isLoading
 * around the request, appends results to the activity's list, refreshes the adapter and advances
 * previousPage, or sets noMore when the result code is 2.
 */
package com.renrevia.hairstyles

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference

class ItemPagerFragment : Fragment() {

    private var mContext: Context? = null
    private var mListener: OnFragmentInteractionListener? = null
    private var itemType: Int = 0
    private var mPos = 0
    private var adapter: ItemPagerAdapter? = null
    /**
     * Together with noMore, this stops the page listener from starting a second fetch while one is
     * running or after the end has been reported.
     */
    private var isLoading = false
    private var noMore = false

    companion object {
        private const val TAG = "ItemPagerFragment"
        private const val ARG_TYPE = "type"
        private const val ARG_POS = "position"

        /**
         * The type and position are stored in the arguments bundle, so onCreate reads them back
         * when the fragment is recreated.
         */
        fun newInstance(type: Int, position: Int) =
                ItemPagerFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_TYPE, type)
                        putInt(ARG_POS, position)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            itemType = it.getInt(ARG_TYPE)
            mPos = it.getInt(ARG_POS)
        }

        // onAttach runs before onCreate, so mContext is already set here; the cast fails with an
        // exception if the host is not a MainActivity.
        adapter = ItemPagerAdapter(childFragmentManager, (mContext as MainActivity).itemList)
    }

    /**
     * Lets the host push a changed itemList into the existing adapter without rebuilding the
     * pager.
     */
    fun notifyDataSet() {
        adapter?.setPagerData((mContext as MainActivity).itemList)

        adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_pager, container, false)

        // toolbar
        val tb = v.findViewById<Toolbar>(R.id.toolbar)
        (mContext as AppCompatActivity).setSupportActionBar(tb)
        (mContext as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        tb.setNavigationOnClickListener { (mContext as MainActivity).onBackPressed() }
        (mContext as AppCompatActivity).supportActionBar?.title = "Gallery (swipe)"

        // Reports the starting page once, because setCurrentItem below does not trigger the page
        // listener, which is added later.
        mListener?.onFragmentInteraction(mPos)
        val vPager: ViewPager = v.findViewById(R.id.viewpager)
        vPager.adapter = adapter
        vPager.setCurrentItem(mPos, false)

        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                mListener?.onFragmentInteraction(position)
                // Prefetch threshold: with 20 pages, selecting position 15 or higher (15 > 14)
                // starts a fetch.
                if (position > adapter!!.count - 6) {
                    if (!noMore && !isLoading) {
                        getMoreData()
                    }
                }
            }
        })

        // firebase analytics
        HairstylesApp.mFirebaseAnalytics?.setCurrentScreen(activity!!, null, "Design Pager")


        return v
    }

    /**
     * mContext is stored before anything else because onCreate and every later cast to
     * MainActivity depend on it.
     */
    override fun onAttach(context: Context?) {
        mContext = context
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Advances the page counter kept on the activity, so the next getMoreData call asks for the
     * following page.
     */
    fun plusPreviousPage() {
        (mContext as MainActivity).previousPage = (mContext as MainActivity).previousPage + 1
    }

    fun getMoreData() {
        val mseed = (mContext as MainActivity).randomSeed
        val mtype = (mContext as MainActivity).itemType
        val mpage = (mContext as MainActivity).previousPage
        val mcolor = (mContext as MainActivity).itemColor
        val mcategory = (mContext as MainActivity).itemCategory
        val msortby = (mContext as MainActivity).itemSortby
        val mkeyword = (mContext as MainActivity).itemKeyword
        GetMoreItems(this, mseed, mtype, mpage, mcolor, mcategory, msortby, mkeyword).execute()
    }

    class GetMoreItems(context: ItemPagerFragment, seed: Int, type: String, page: Int, color: String, category: String, sortby: String, keyword: String?)
        : GetItems(seed, type, page, color, category, sortby, keyword) {
        /**
         * A weak reference lets the fragment be collected while the request runs; each callback
         * checks it before touching fragment state.
         */
        private val fragmentReference = WeakReference(context)

        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentReference.get()
            if (fragment == null || fragment.isDetached || fragment.isRemoving)
                return

            fragment.isLoading = true
        }

        override fun onPostExecute(result: GetItemsResult) {
            super.onPostExecute(result)
            val fragment = fragmentReference.get()
            if (fragment == null || fragment.isDetached || fragment.isRemoving)
                return

            // Code 1 appends items and moves to the next page; code 2 marks the end. Any other
            // code only clears isLoading, so a later page selection retries the same page.
            if (result.resultCode == 1) {
                (fragment.mContext as MainActivity).addToItemList(result.itemList)

                fragment.adapter?.setPagerData((fragment.mContext as MainActivity).itemList)

                fragment.adapter?.notifyDataSetChanged()

                fragment.plusPreviousPage()
            } else if (result.resultCode == 2) {
                fragment.noMore = true
            }

            fragment.isLoading = false
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(position: Int)
    }
}
