/*
 * Shows one saved item inside a fragment. newInstance packs the id, type, thumbnail and content
 * into the arguments bundle, and onCreate reads them back into fields. onCreateView inflates the
 * layout, makes its toolbar the host activity's action bar with a back arrow and the title
 * "Favorite", then adds an image or video child fragment into the fview container, chosen by the
 * type. The child fragment gets the same four values plus a code that ItemPagerAdapter derives
 * from the id.
 */
package com.renrevia.hairstyles

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class FavoriteView : Fragment()
{
    /**
     * These fields are set only in onCreate from the arguments bundle, so without arguments they
     * keep null and 0.
     */
    private var mId: String? = null
    private var mType: Int = 0
    private var mThumbnail: String? = null
    private var mContent: String? = null
    private val imageTag = "ImageFRAGMENT"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            mId = bundle.getString(PARAM_ID)
            mType = bundle.getInt(PARAM_TYPE)
            mThumbnail = bundle.getString(PARAM_THUMBNAIL)
            mContent = bundle.getString(PARAM_CONTENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootview = inflater.inflate(R.layout.activity_favorite_view, container, false)

        // The toolbar is installed as the support action bar first, so the up arrow and title set
        // below apply to it.
        val toolbar = rootview.findViewById<Toolbar>(R.id.toolbar)
        if(activity is AppCompatActivity){
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
        }
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.title = "Favorite"

        // The back arrow hands control to the activity's normal back handling rather than closing
        // this fragment directly.
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        // 1 = image item, 2 = video item
        when (mType) {
            // Type 1 shows an ImageFragment and type 2 a VideoFragment; any other value leaves the
            // fview container empty.
            1 -> {
                val image = ImageFragment.newInstance(mId, mType, mThumbnail, mContent, ItemPagerAdapter.getCodeFromId(mId!!))
                // The child manager ties the added fragment to this fragment's lifecycle, and the
                // fade animations run when it appears.
                childFragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .add(R.id.fview,image).commit()

            }
            2 -> {
                val video = VideoFragment.newInstance(mId, mType, mThumbnail, mContent, ItemPagerAdapter.getCodeFromId(mId!!))
                childFragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .add(R.id.fview,video).commit()
            }
        }
        return  rootview
    }

    companion object {

        private val TAG = "FavoriteView"
        private var PARAM_ID = "id"
        private var PARAM_TYPE = "type"
        private var PARAM_THUMBNAIL = "thumbnail"
        private var PARAM_CONTENT = "content"


        /**
         * The values travel through the arguments bundle, which Android keeps when it recreates
         * the fragment; onCreate reads them back with the same keys.
         */
        fun newInstance(id: String, type: Int, thumbnail: String, content: String): FavoriteView {
            val fragment = FavoriteView()
            val args = Bundle()
            args.putString(PARAM_ID, id)
            args.putInt(PARAM_TYPE, type)
            args.putString(PARAM_THUMBNAIL, thumbnail)
            args.putString(PARAM_CONTENT, content)
            fragment.arguments = args
            return fragment
        }
    }
}
