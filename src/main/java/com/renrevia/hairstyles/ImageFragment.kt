/*
 * Shows one image item full-size and lets the user favourite or share it. Arguments set by
 * newInstance are read in onCreate. onCreateView then loads the content URL with Picasso, or the
 * thumbnail when no content URL was passed. If that load fails, it starts getContentFromId, which
 * fetches the post's JSON by its shortcode, stores display_url in mContent and reloads the image.
 * The favourite star mirrors the DatabaseHandler flag in onPrepareOptionsMenu and is toggled in
 * onOptionsItemSelected. Sharing writes the shown bitmap as a PNG into the app's external files
 * directory, hands it out through a FileProvider URI, and clears that directory's files when the
 * chooser returns with request code 2.
 */
package com.renrevia.hairstyles

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class ImageFragment : Fragment() {

    private val TAG = "ImageFRAGMENT"
    /**
     * Set in onAttach; share, getLocalBitmapUri and onActivityResult dereference it with !!, so
     * they rely on the fragment being attached.
     */
    private var mContext: Context? = null
    private var mId: String? = null
    private var mThumbnail: String? = null
    private var mContent: String? = null
    private var mCode: String? = null
    private var mType: Int? = 0
    private var rootView: View? = null
    /**
     * Base name of the PNG for the current share; share sets it before getLocalBitmapUri reads it,
     * and the millisecond timestamp makes each share's file name differ.
     */
    private var SharedFileName: String? = null
    private lateinit var db: DatabaseHandler
    private lateinit var mImageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        // With no arguments bundle every field keeps its default; newInstance always sets one.
        arguments?.let {
            mId = it.getString(PARAM_ID)
            mType = it.getInt(PARAM_TYPE)
            mThumbnail = it.getString(PARAM_THUMBNAIL)
            mContent = it.getString(PARAM_CONTENT)
            mCode = it.getString(PARAM_CODE)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_image, container, false)
        mImageView = rootView!!.findViewById(R.id.imw)
        db = DatabaseHandler.getInstance(activity)

        // Both branches fall back to looking up the content URL by shortcode when Picasso reports
        // an error, so a missing or broken URL can still end in a full-size image.
        if (mContent.isNullOrEmpty()) { // content is not available yet - show the thumbnail
            Picasso.get().load(mThumbnail)
                .fit()
                .centerInside()
                .placeholder(R.drawable.placeholder)
                .into(mImageView, object : Callback {
                    override fun onSuccess() {
                    }

                    override fun onError(e: Exception?) {
                        // Only a failed thumbnail load triggers the lookup; a thumbnail that loads
                        // stays on screen without one.
                        getContentFromId(this@ImageFragment).execute()
                    }
                })
        } else { // Content is already available - normal flow
            Picasso.get().load(mContent)
                .fit()
                .centerInside()
                .placeholder(R.drawable.placeholder)
                .into(mImageView, object : Callback {
                    override fun onSuccess() {
                    }

                    override fun onError(e: Exception?) {
                        getContentFromId(this@ImageFragment).execute()
                    }
                })
        }

        return rootView
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        when {
            // Reads the stored favourite flag each time the menu is prepared, so the star matches
            // the database after invalidation or when returning to this page.
            db.getFavoriteInfo(mId) -> menu!!.findItem(R.id.like).setIcon(R.drawable.ic_star_dark)
            else -> menu!!.findItem(R.id.like).setIcon(R.drawable.ic_star_border_dark)
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing first drops items already in the menu, so only the items from menu_video show
        // while this fragment is active.
        menu!!.clear()
        inflater!!.inflate(R.menu.menu_video, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.like -> {
                // Toggles the favourite: insert and fill the star when absent, remove and outline
                // it when present; only adding is logged to analytics.
                if (!db.getFavoriteInfo(mId)) {
                    db.insertFavorite(mId)
                    item.setIcon(R.drawable.ic_star_dark)

                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mId)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
                    HairstylesApp.mFirebaseAnalytics?.logEvent(
                        FirebaseAnalytics.Event.ADD_TO_WISHLIST,
                        bundle
                    )
                } else {
                    db.removeFavorite(mId)
                    item.setIcon(R.drawable.ic_star_border_dark)
                }
            }
            R.id.share -> {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mId)
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
                HairstylesApp.mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SHARE, bundle)
                share()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun share() {
        SharedFileName = "hairstyles_${System.currentTimeMillis()}"
        val permissionCheck = ContextCompat.checkSelfPermission(
            mContext!!,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val imageView = rootView!!.findViewById<ImageView>(R.id.imw)

        // Without the permission, the answer arrives later in onRequestPermissionsResult, which
        // calls share again; below API level M no request is made here.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
                )  //Asynchronous call
            }
        } else {
            // getLocalBitmapUri returns null unless the view currently holds a BitmapDrawable,
            // which leads to the error toast below.
            val bmpUri =
                getLocalBitmapUri(imageView)
            if (bmpUri != null) { // Construct a ShareIntent with link to image
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // Lets the receiving app read the content URI without storage permission of its
                // own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
                shareIntent.putExtra(Intent.EXTRA_TITLE, "Hairstyles Image")
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Hairstyles Image")
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "\n shared with Hairstyles android app \nhttps://play.google.com/store/apps/details?id=com.renrevia.hairstyles"
                )
                shareIntent.type = "image/*"

                // Request code 2 is matched in onActivityResult, which removes the written files
                // once the chooser returns.
                startActivityForResult(
                    Intent.createChooser(shareIntent, "Share Image"),
                    2
                )  //Collect the result in onActivityResult to delete images
            } else {
                Toast.makeText(activity, "Error sharing image!", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Writes the view's bitmap to <external files dir>/<SharedFileName>.png and returns a content
     * URI for it, or null when the drawable is not a BitmapDrawable or writing throws an
     * IOException.
     */
    fun getLocalBitmapUri(imageView: ImageView): Uri? {
        val drawable = imageView.drawable
        var bmpUri: Uri? = null

        if (drawable is BitmapDrawable) {
            val bmp = drawable.bitmap

            try {
                val file = File(
                    mContext!!.getExternalFilesDir(null),
                    SharedFileName!! + ".png"
                )

                file.parentFile.mkdirs()
                val out = FileOutputStream(file)
                // PNG is lossless, so Bitmap.compress ignores the quality argument 90 for this
                // format.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
                out.close()
                // The authority must match the FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException.
                bmpUri =
                    FileProvider.getUriForFile(mContext!!, "com.renrevia.hairstyles", file)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return bmpUri
        } else {
            return null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // An empty grantResults means the request was interrupted, and it is treated like
                // a denial.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    share()
                } else {
                    Toast.makeText(activity, "Error sharing image!", Toast.LENGTH_LONG).show()
                }
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            2 -> { // Delete all files written for sharing
                val dir = mContext!!.getExternalFilesDir(null)
                // Deletes every plain file in the directory, not only this share's PNG, whatever
                // the resultCode; subdirectories are left.
                for (f in dir!!.listFiles()) {
                    if (!f.isDirectory) {
                        f.delete()
                    }
                }
            }
        }
    }

    companion object {
        private val PARAM_ID = "id"
        private val PARAM_TYPE = "type"
        private val PARAM_THUMBNAIL = "thumbnail"
        private val PARAM_CONTENT = "content"
        private val PARAM_CODE = "code"
        /**
         * Request code for the storage permission, matched only in onRequestPermissionsResult.
         */
        private val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 8

        /**
         * Puts the item data in the arguments bundle, which the framework keeps when it recreates
         * the fragment, rather than passing it to a constructor.
         */
        fun newInstance(
            id: String?,
            type: Int,
            thumbnail: String?,
            content: String?,
            code: String?
        ): ImageFragment {
            val fragment = ImageFragment()
            val args = Bundle()
            args.putString(PARAM_ID, id)
            args.putInt(PARAM_TYPE, type)
            args.putString(PARAM_THUMBNAIL, thumbnail)
            args.putString(PARAM_CONTENT, content)
            args.putString(PARAM_CODE, code)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        mContext = context
        super.onAttach(context)
    }

    /**
     * Looks up the full-size image URL by post shortcode off the main thread; it holds the
     * fragment weakly so a pending request does not keep a closed fragment alive.
     */
    class getContentFromId(context: ImageFragment) : AsyncTask<String, Void, Boolean>() {
        private val fragmentReference: WeakReference<ImageFragment> = WeakReference(context)

        override fun doInBackground(vararg params: String): Boolean {
            val fragment = fragmentReference.get()
            // Gives up before any network work when the fragment is gone or its activity is
            // finishing.
            if (fragment == null || fragment.isDetached || fragment.isRemoving || fragment.activity == null || fragment.activity!!.isFinishing) {
                return false
            }

            try {
                val url =
                    URL("https://www.instagram.com/p/${fragment.mCode}/?__a=1")
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                // Connecting and reading each time out after 3000 ms; the resulting exception is
                // caught below and yields false.
                urlConnection.connectTimeout = 3000
                urlConnection.readTimeout = 3000
                urlConnection.connect()

                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    return false
                }

                // Only the first line of the body is read, so the JSON is expected on a single
                // line.
                val answer = urlConnection.inputStream.bufferedReader().use { it.readLine() }
                // Expected shape is {graphql:{shortcode_media:{display_url:...}}}.
                val mediaObj =
                    JSONObject(answer).getJSONObject("graphql").getJSONObject("shortcode_media")

                // getJSONObject and getString throw when an object or display_url is absent, which
                // also returns false.
                fragment.mContent = mediaObj.getString("display_url")
                // mContent is written on the worker thread and read in onPostExecute on the main
                // thread, which AsyncTask runs after doInBackground finishes.
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }

        override fun onPostExecute(result: Boolean) {
            val fragment = fragmentReference.get()
            // The fragment may have been destroyed while the request ran, so it is checked again
            // before its view is touched.
            if (fragment == null || fragment.isDetached || fragment.isRemoving || fragment.activity == null || fragment.activity!!.isFinishing) {
                return
            }

            // On false nothing on screen changes.
            if (result) {
                Picasso.get().load(fragment.mContent)
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.placeholder)
                    .into(fragment.mImageView)
            }
        }
    }
}
