/*
 * Shows a grid of items whose list, page counter, random seed, filters and search keyword all live
 * in MainActivity. Each filter choice, search, pull-to-refresh or empty visible page calls
 * resetGridData. That clears the grid, sets the page to 0, draws a new seed and calls getMoreData.
 * getMoreData reads the activity's state into a GetMoreItems task. When the task finishes, it
 * appends the items to the activity's list, hands that list to the adapter and moves the page on.
 * Scrolling near the end calls getMoreData again, and the loadingMore and noMore flags stop
 * repeated or useless requests.
 */
package com.renrevia.hairstyles

import android.content.Context
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.renrevia.sales.RecyclerItemClickListener

import java.lang.ref.WeakReference
import java.util.Random

/**
 * Also listens to the toolbar search box, so submitted queries and a collapsed search both restart
 * the grid.
 */
class RecyclerGridFragment : Fragment(), SearchView.OnQueryTextListener {

    private lateinit var mRootView: View
    private lateinit var mTextViewSelectedColor: TextView
    private lateinit var mTextViewSelectedSort: TextView
    private lateinit var mTextViewSelectedType: TextView
    private lateinit var mTextViewSelectedCategory: TextView
    private lateinit var mRecyclerView: RecyclerView

    private var mGridAdapter: RecyclerGridAdapter? = null
    private var mContext: Context? = null
    private var mToolbar: Toolbar? = null
    private lateinit var mLayoutManager: GridLayoutManager
    private lateinit var mSrl: SwipeRefreshLayout
    private var mSnackbar: Snackbar? = null
    private var getItems: GetMoreItems? = null

    /**
     * Set when a request reports result code 2 and cleared only by resetGridData, so scrolling
     * stops asking for pages until the query changes.
     */
    private var noMore: Boolean = false
    /**
     * Set true by the refresh listener and by GetMoreItems.onPreExecute, and cleared at the end of
     * onPostExecute; while true, item taps are also ignored.
     */
    private var loadingMore: Boolean = false // for not making multiple calls to load more images while scrolling
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var firstVisibleItem: Int = 0
    /**
     * The next page is fetched once the first visible item is within this many positions of the
     * last loaded rows.
     */
    private var visibleThreshold: Int = 8

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        // mContext is set in onAttach, which runs before onCreate, and the adapter starts from the
        // activity's existing item list.
        mGridAdapter = RecyclerGridAdapter((mContext as MainActivity).getItemList())
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_recycler_grid, container, false)

        mToolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)

        mRecyclerView = mRootView.findViewById<RecyclerView>(R.id.recycler_view)
        mRecyclerView.setHasFixedSize(true)

        mRootView.findViewById<LinearLayout>(R.id.select_type).setOnClickListener { showDialog("type").show() }
        mRootView.findViewById<LinearLayout>(R.id.select_color).setOnClickListener { showDialog("color").show() }
        mRootView.findViewById<LinearLayout>(R.id.select_category).setOnClickListener { showDialog("category").show() }
        mRootView.findViewById<LinearLayout>(R.id.select_sort).setOnClickListener { showDialog("sortby").show() }

        mTextViewSelectedCategory = mRootView.findViewById<TextView>(R.id.selected_category)
        mTextViewSelectedColor = mRootView.findViewById<TextView>(R.id.selected_color)
        mTextViewSelectedSort = mRootView.findViewById<TextView>(R.id.selected_sort)
        mTextViewSelectedType = mRootView.findViewById<TextView>(R.id.selected_type)

        val spanCount: Int
        // Uses the smallest width in dp, so the column count does not change when the device
        // rotates.
        val smallestScreenWidth = resources.configuration.smallestScreenWidthDp

        // Example: a 600dp tablet gets 3 columns and a 360dp phone gets 2.
        if (smallestScreenWidth >= 600) {
            spanCount = 3
        } else {
            spanCount = 2
        }

        mLayoutManager = GridLayoutManager(mContext, spanCount)

        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.adapter = mGridAdapter

        mRecyclerView.addOnItemTouchListener(RecyclerItemClickListener(mContext, mRecyclerView, object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val isOnline = ConnectionDetector(mContext).isOnline
                // Taps do nothing while a page is loading; only the offline case shows a message.
                if (!isOnline || loadingMore) {
                    if (!isOnline)
                        Toast.makeText(mContext, "Please connect to network!", Toast.LENGTH_LONG).show()
                } else {
                    val imm = (mContext as MainActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Hides the keyboard, which may still be open from the search box, before the
                    // pager covers the grid.
                    imm.hideSoftInputFromWindow(view.windowToken, 0)

                    val itemPagerFragment = ItemPagerFragment.newInstance(0, position)
                    // The pager is added on top of the grid rather than replacing it, and the back
                    // stack entry lets Back return to the same grid and scroll position.
                    fragmentManager?.beginTransaction()?.add(R.id.fragment, itemPagerFragment, "FRAGMENT_PAGER")
                            ?.addToBackStack(null)
                            ?.commit()
                }
            }

            override fun onItemLongClick(view: View?, position: Int) {

            }
        }))

        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Counts are refreshed only when the scroll state changes, not on every scrolled
                // pixel, so the check runs a few times per fling.
                visibleItemCount = mRecyclerView.childCount
                totalItemCount = mLayoutManager.itemCount
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition()

                if (!loadingMore && !noMore) {
                    // Example: 40 items loaded, 6 on screen, first visible 26: 40-6=34 and
                    // 26+8=34, so 34<=34 fetches the next page.
                    if (totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
                        getMoreData()
                    }
                }
            }
        })

        mSrl = mRootView.findViewById<SwipeRefreshLayout>(R.id.ImageGridFragmentSwipe)
        mSrl.setOnRefreshListener {
            // Marks loading at once so a scroll event between the swipe and the task start cannot
            // start a second request.
            loadingMore = true
            resetGridData()
        }
        mSrl.setColorSchemeResources(R.color.primary, R.color.primary_dark, R.color.accent)

        // Only the fragment the user can see loads at creation; hidden ones wait for
        // setUserVisibleHint.
        if (userVisibleHint) {
            resetGridData()
        }

        return mRootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Dismisses the indefinite offline Snackbar when the user moves away from a fragment that
        // is still shown.
        if (isVisible && !isVisibleToUser) {
            mSnackbar?.dismiss()
        }
        if (isVisibleToUser && mGridAdapter != null) {
            // Reloads only an empty grid with no request running, so returning to a filled page
            // keeps its items and scroll position.
            if (mGridAdapter?.getItemCount() == 0 && !loadingMore) {
                resetGridData()
            }
        }
    }

    /**
     * The key picks which string array fills the list. Any other key yields a dialog with no title
     * or items. Picking an entry shows it in the label, stores it in MainActivity and restarts the
     * grid with the new filter.
     */
    private fun showDialog(filter: String): AlertDialog {
        val builder = AlertDialog.Builder(activity!!)

        if (filter == "color") {
            builder.setTitle("Select Color")
            builder.setItems(R.array.colors) { _, item ->
                val colorString = resources.getStringArray(R.array.colors)[item]
                mTextViewSelectedColor.text = colorString
                (activity as MainActivity).setItemColor(colorString)
                resetGridData()
            }
        }
        if (filter == "category") {
            builder.setTitle("Select Category")
            builder.setItems(R.array.categories) { _, item ->
                val categoryString = resources.getStringArray(R.array.categories)[item]
                mTextViewSelectedCategory.text = categoryString
                (activity as MainActivity).setItemCategory(categoryString)
                resetGridData()
            }
        }
        if (filter == "sortby") {
            builder.setTitle("Sort by")
            builder.setItems(R.array.sortby) { _, item ->
                val sortByString = resources.getStringArray(R.array.sortby)[item]
                mTextViewSelectedSort.text = sortByString
                (activity as MainActivity).setItemSortby(sortByString)
                resetGridData()
            }
        }
        if (filter == "type") {
            builder.setTitle("Type")
            builder.setItems(R.array.type) { _, item ->
                val typeString = resources.getStringArray(R.array.type)[item]
                mTextViewSelectedType.text = typeString
                (activity as MainActivity).setItemType(typeString)
                resetGridData()
            }
        }

        return builder.create()
    }

    /**
     * The page counter lives in MainActivity; 0 means the next request fetches the first page.
     */
    private fun nullPreviousPage() {
        (mContext as MainActivity).setPreviousPage(0)
    }

    /**
     * Called only after a page loads successfully, so a failed request retries the same page.
     */
    fun plusPreviousPage() {
        (mContext as MainActivity).setPreviousPage((mContext as MainActivity).getPreviousPage() + 1)
    }

    /**
     * Needs onCreateView to have run first, since mRecyclerView is set there.
     */
    fun setPosition(pos: Int) {
        mRecyclerView.scrollToPosition(pos)
    }

    private fun setNewSeed() {
        // nextInt(9999) gives 0..9998, so the stored seed falls in 1..9999 and changes on every
        // reset.
        val r = Random()
        (mContext as MainActivity).setRandomSeed(1 + r.nextInt(9999))
    }

    /**
     * The page reset and the new seed must come before getMoreData, which reads both from
     * MainActivity. A request still running for the old choices is cancelled, so that its items
     * don't reach the cleared grid.
     */
    private fun resetGridData() {
        getItems?.cancel(false)
        mGridAdapter?.clearGridData()
        (mContext as MainActivity).notifyPager()
        nullPreviousPage()
        setNewSeed()
        // Cleared so the new query can page again even if the previous one ran out of items.
        noMore = false
        getMoreData()
    }

    /**
     * Takes a snapshot of the activity's state when called. The task is kept in getItems so
     * resetGridData can cancel it, and each call replaces the reference.
     */
    fun getMoreData() {
        val seed = (mContext as MainActivity).getRandomSeed()
        val type = (mContext as MainActivity).getItemType()
        val page = (mContext as MainActivity).getPreviousPage()
        val color = (mContext as MainActivity).getItemColor()
        val category = (mContext as MainActivity).getItemCategory()
        val sortby = (mContext as MainActivity).getItemSortby()
        val keyword = (mContext as MainActivity).getItemKeyword()
        getItems = GetMoreItems(this, seed, type, page, color, category, sortby, keyword)
        getItems?.execute()
    }

    /**
     * Holds the fragment only through a WeakReference and rechecks, in every callback, that it
     * still exists, is attached and not being removed, and that its activity is not finishing. If
     * any check fails, the callback returns without touching views.
     */
    class GetMoreItems(context: RecyclerGridFragment, seed: Int, type: String, page: Int, color: String, category: String,
                       sortby: String, keyword: String?) : GetItems(seed, type, page, color, category, sortby, keyword) {
        private val fragmentReference: WeakReference<RecyclerGridFragment>
        private val searchTerm: String

        init {
            this.fragmentReference = WeakReference(context)
            // Built from the request's own parameters, so the analytics event describes the query
            // that produced the results even if the filters change later.
            this.searchTerm = "$type, $color, $category, $sortby, p: $page" + "kw: " + keyword
        }

        override fun onPreExecute() {
            super.onPreExecute()

            // If the fragment is already gone, loadingMore and the spinner are left untouched.
            if (fragmentReference.get() == null || fragmentReference.get()!!.isDetached || fragmentReference.get()!!.isRemoving || fragmentReference.get()!!.activity == null || fragmentReference.get()!!.activity!!.isFinishing)
                return
            fragmentReference.get()!!.loadingMore = true
            fragmentReference.get()!!.mSrl.isRefreshing = true
        }

        override fun doInBackground(vararg arg0: String): GetItemsResult? {
            if (fragmentReference.get() == null || fragmentReference.get()!!.isDetached || fragmentReference.get()!!.isRemoving || fragmentReference.get()!!.activity == null || fragmentReference.get()!!.activity!!.isFinishing)
                // Skips the network work when nobody is left to show the result.
                return null

            return super.doInBackground(*arg0)
        }

        override fun onPostExecute(result: GetItemsResult?) {
            super.onPostExecute(result)

            if (fragmentReference.get() == null || fragmentReference.get()!!.isDetached || fragmentReference.get()!!.isRemoving || fragmentReference.get()!!.activity == null || fragmentReference.get()!!.activity!!.isFinishing)
                return

            // Code 0 means a connection error, 2 means no more items and 1 means items loaded. A
            // null result or any other code matches no branch but still falls through to clear the
            // spinner and loadingMore below.
            when (result?.resultCode) {
                0 -> { // connection error
                    val fragment = fragmentReference.get()!!
                    // The Snackbar stays until it is dismissed and is stored so setUserVisibleHint
                    // can hide it. Its retry calls getMoreData with the page unchanged, so the
                    // same page is requested again.
                    val s = Snackbar.make(fragment.mRootView, "Please connect to network!", Snackbar.LENGTH_INDEFINITE)
                    fragment.mSnackbar = s
                    s.setAction("Try again!"
                    ) {
                        s.dismiss()

                        fragment.getMoreData()
                    }
                    s.show()
                }
                2 -> // if no more items were returned set this to true so that the call isn't repeated
                    fragmentReference.get()!!.noMore = true
                1 -> { // items loaded
                    (fragmentReference.get()!!.mContext as MainActivity).addToItemList(result!!.itemList)
                    fragmentReference.get()!!.mGridAdapter?.setGridData((fragmentReference.get()!!.mContext as MainActivity).getItemList())
                    fragmentReference.get()!!.plusPreviousPage()

                    val bundle = Bundle()
                    bundle.putString("search_term", searchTerm)
                    HairstylesApp.mFirebaseAnalytics?.logEvent("view_search_results", bundle)
                }
            }

            // Runs for every outcome that gets past the liveness check, which lets scrolling
            // trigger the next load again.
            fragmentReference.get()!!.mSrl.isRefreshing = false
            fragmentReference.get()!!.loadingMore = false
        }
    }

    override fun onAttach(context: Context?) {
        // Saved before super.onAttach and before onCreate, which casts it to MainActivity.
        mContext = context
        super.onAttach(context)
    }

    override fun onDestroy() {
        mGridAdapter?.clearGridData()
        super.onDestroy()
    }

    fun notifyDataSet() {
        mGridAdapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        val searchItem = menu?.findItem(R.id.action_search)

        // The menu must contain action_search with a SearchView as its action view.
        val searchView = searchItem?.actionView as SearchView

        searchView.queryHint = "Search..."
        searchView.setOnQueryTextListener(this@RecyclerGridFragment)
        searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            // Closing search clears the keyword and reloads the unfiltered grid.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                (mContext as MainActivity).setItemKeyword("")
                resetGridData()

                return true
            }
        })
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        (mContext as MainActivity).setItemKeyword(query)
        // The keyword is stored before the reset because getMoreData reads it from MainActivity.
        resetGridData()

        val bundle = Bundle()
        bundle.putString("search_term", query)
        HairstylesApp.mFirebaseAnalytics?.logEvent("search", bundle)

        // Returning false leaves the SearchView's default submit handling in place.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Typing alone never queries; only a submitted search reloads the grid.
        return false
    }

    companion object {

        private val TAG: String = RecyclerGridFragment::class.java.simpleName
    }
}
