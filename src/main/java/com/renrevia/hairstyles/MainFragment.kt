/*
 * Hosts the main screen: it installs its own toolbar on the host activity, fills a tabbed
 * ViewPager with a design grid page and a favorites grid page, and reports each shown page to
 * Firebase Analytics as a screen name and to the host as that page's tag. onAttach must run first,
 * since onCreateView relies on the context and listener it stores.
 */
package com.renrevia.hairstyles

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class MainFragment : Fragment() {

    private lateinit var viewPager: ViewPager

    private var mTitle: TextView? = null

    private var mListener: OnFragmentInteractionListener? = null

    private var mContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_main, container, false)


        // The casts assume the host is MainActivity; any other host throws ClassCastException here
        // even if it implements the listener.
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        (mContext as MainActivity).setSupportActionBar(toolbar)
        (mContext as MainActivity).supportActionBar?.title = "Hairstyles"

        viewPager = rootView.findViewById(R.id.viewpag)
        setupViewPager(viewPager)

        val tabLayout = rootView.findViewById<TabLayout>(R.id.tablay)
        tabLayout.setupWithViewPager(viewPager)
        // Tab order follows the addFrag order in setupViewPager, and the titles are empty, so the
        // icons alone label the tabs.
        tabLayout.getTabAt(0)?.setIcon(R.drawable.ic_image_dark)
        tabLayout.getTabAt(1)?.setIcon(R.drawable.ic_star_dark)


        // Positions other than 0 and 1 are ignored.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {

                if (position == 0) {
                    HairstylesApp.mFirebaseAnalytics?.setCurrentScreen(
                        activity!!,
                        null,
                        "Design Grid"
                    )

                    mListener?.onFragmentInteraction(makeFragmentName())
                }
                if (position == 1) {
                    HairstylesApp.mFirebaseAnalytics?.setCurrentScreen(
                        activity!!,
                        null,
                        "Favorites Grid"
                    )

                    mListener?.onFragmentInteraction(makeFragmentName())
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        // The !! holds because onAttach, which runs before onCreateView, either sets mListener or
        // throws; this reports the first page before any swipe.
        mListener!!.onFragmentInteraction(makeFragmentName())

        return rootView
    }


    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = TabPagerAdapter(fragmentManager)
        adapter.addFrag(RecyclerGridFragment(), "")
        adapter.addFrag(FavoriteGridFragment(), "")
        viewPager.adapter = adapter
        // A limit of 1 keeps one page on each side alive, so with two pages neither is destroyed
        // while swiping.
        viewPager.offscreenPageLimit = 1
    }


    override fun onAttach(context: Context?) {
        mContext = context
        super.onAttach(context)

        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context?.toString() + " must implement OnFragmentInteractionListener")
        }
    }


    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Logs again on return, since onPageSelected fires only on a page change; viewPager is set
     * because onCreateView precedes onResume.
     */
    override fun onResume() {
        super.onResume()

        if (viewPager.currentItem == 0) {
            HairstylesApp.mFirebaseAnalytics?.setCurrentScreen(
                activity!!,
                null,
                "Design Grid"
            )
        }
        if (viewPager.currentItem == 1) {
            HairstylesApp.mFirebaseAnalytics?.setCurrentScreen(
                activity!!,
                null,
                "Favorites Grid"
            )
        }
    }


    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(tag: String)
    }

    /**
     * Matches FragmentPagerAdapter's default page tag, e.g. pager id 42 on page 1 gives
     * android:switcher:42:1.
     */
    private fun makeFragmentName(): String {
        return "android:switcher:" + viewPager.id + ":" + viewPager.currentItem

    }
}
