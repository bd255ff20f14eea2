/*
 * Shows one video page inside a ViewPager, with playback, a favorite toggle and sharing. When the
 * page becomes visible, getContentFromId checks that the stored video link still answers and, if
 * it does not, looks the video up again by its post code and updates mContent; on success it calls
 * play(), which streams mContent into the VideoView. Sharing first needs storage permission;
 * ProgressBack then downloads mContent to a timestamped file, registers it with MediaStore and
 * opens a share chooser. When the chooser returns, onActivityResult deletes the downloaded files.
 * Both background tasks hold the fragment weakly and skip their work once it is detached, removing
 * or its activity is finishing.
 */
package com.renrevia.hairstyles

import android.Manifest
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class VideoFragment : Fragment() {

    /**
     * Created in onCreateView; play(), stop() and the visibility handlers all assume that has
     * already run.
     */
    internal lateinit var mVideoView: VideoView
    /**
     * The host activity's ViewPager, used by the "Go to next video" snackbar action to advance one
     * page.
     */
    internal var vp: ViewPager? = null

    private val TAG = "VIDEOFRAGMENT"
    internal lateinit var mProgressBar: ProgressBar
    /**
     * Replaced each time a new message is shown, so dismiss calls only reach the most recent
     * snackbar.
     */
    internal lateinit var mSnackbar: Snackbar
    internal lateinit var rootView: View


    internal lateinit var mTextView: TextView
    private lateinit var db: DatabaseHandler

    /**
     * Favorite key passed to DatabaseHandler and the item id logged to analytics.
     */
    private var mId: String? = null
    private var mType: Int = 0
    private var mThumbnail: String? = null
    /**
     * Playable video URL; getContentFromId may overwrite it with a freshly looked-up link before
     * play() reads it.
     */
    private var mContent: String? = null
    /**
     * Post code used to rebuild the lookup request when mContent no longer answers with HTTP 200.
     */
    private var mCode: String? = null
    private var mContext: Context? = null

    /**
     * Base name shared by downloadFile and ProgressBack.onPostExecute, so the MediaStore entry
     * points at the file just written.
     */
    private lateinit var SharedFileName: String

    /**
     * Unpacks the arguments written by newInstance. mContext is already set here because onAttach
     * runs before onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        if (arguments != null) {
            mId = arguments?.getString(PARAM_ID)
            mType = arguments!!.getInt(PARAM_TYPE)
            mThumbnail = arguments?.getString(PARAM_THUMBNAIL)
            mContent = arguments?.getString(PARAM_CONTENT)
            mCode = arguments?.getString(PARAM_CODE)
        }

        setHasOptionsMenu(true)
        db = DatabaseHandler.getInstance(mContext)
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs each time the menu is shown, so the star reflects the stored favorite state even if
     * another page changed it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (db.getFavoriteInfo(mId)) {
            menu.findItem(R.id.like).setIcon(R.drawable.ic_star_dark)
        } else {
            menu.findItem(R.id.like).setIcon(R.drawable.ic_star_border_dark)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items that are already in the shared menu so that this page's items do not stack
        // on top of them.
        menu.clear()
        inflater.inflate(R.menu.menu_video, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The like item toggles the favorite and swaps the icon at once, without waiting for
     * onPrepareOptionsMenu. Only adding a favorite is logged.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.like -> {

                if (!db.getFavoriteInfo(mId)) {
                    db.insertFavorite(mId)
                    item.setIcon(R.drawable.ic_star_dark)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mId)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video")
                    HairstylesApp.mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle)

                } else {
                    db.removeFavorite(mId)
                    item.setIcon(R.drawable.ic_star_border_dark)
                }
            }
            R.id.share -> share()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_video, container, false)

        mProgressBar = rootView.findViewById(R.id.vidprogressBar)

        // Casts the context to MainActivity, so this fragment can only be hosted by that activity.
        vp = (mContext as MainActivity).findViewById(R.id.viewpager)

        mTextView = rootView.findViewById(R.id.sad)

        mTextView.visibility = View.GONE

        // An empty placeholder, so mSnackbar is initialised before any visibility or destroy
        // callback checks it.
        mSnackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_INDEFINITE)

        if (mSnackbar.isShownOrQueued) {
            mSnackbar.dismiss()
        }

        mVideoView = rootView.findViewById(R.id.kp)

        mVideoView.setZOrderOnTop(true)

        // Tapping toggles between pause and resume. Returning false leaves the touch event
        // unconsumed.
        mVideoView.setOnTouchListener { _, _ ->
            if (mVideoView.isPlaying) {
                mVideoView.pause()
            } else {
                mVideoView.start()
            }
            false
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Only the page currently marked visible starts the lookup and playback. Neighboring pages
        // that are resumed in the background stay idle.
        if (this.userVisibleHint) {
            getContentFromId(this).execute()
        }
    }

    override fun onPause() {
        super.onPause()
        stop()
    }

    /**
     * Called on pause, when the page is hidden and before a retry, so any earlier playback is
     * stopped before a new load.
     */
    fun stop() {
        mVideoView.stopPlayback()
        mVideoView.pause()
    }

    /**
     * Expects mContent to hold the URL that getContentFromId just checked. Playback starts in the
     * prepared listener, and the progress bar stays visible until then.
     */
    fun play() {

        val uri = Uri.parse(mContent)
        mVideoView.setVideoURI(uri)
        mTextView.visibility = View.GONE
        mVideoView.setOnPreparedListener { _ ->
            mProgressBar.visibility = View.GONE
            mVideoView.start()
        }

        // Restarting on completion makes the clip loop without end.
        mVideoView.setOnCompletionListener {
            mVideoView.start()
        }

        // When online, the failure is retried by running the lookup again, which may refresh
        // mContent through mCode. When offline, an indefinite snackbar offers a manual retry.
        mVideoView.setOnErrorListener { _, _, _ ->
            mVideoView.visibility = View.GONE
            mProgressBar.visibility = View.GONE
            mTextView.visibility = View.VISIBLE
            if (isOnline) {
                mVideoView.visibility = View.VISIBLE
                getContentFromId(this).execute()
            } else {
                mSnackbar = Snackbar.make(rootView, "Please connect to network!", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Try again!") {
                            stop()
                            mVideoView.visibility = View.VISIBLE
                            getContentFromId(this).execute()
                        }
                mSnackbar.show()
            }
            return@setOnErrorListener false
        }
    }

    // check network connection
    val isOnline: Boolean
        get() = ConnectionDetector(mContext).isOnline

    /**
     * Example: at 1000 ms since the epoch the download becomes hairstyles_android_1000.mp4.
     * Without the permission it asks for it with request code 8, and onRequestPermissionsResult
     * calls share() again once it is granted. The SHARE event is logged only when the download
     * actually starts.
     */
    private fun share() {

        SharedFileName = "hairstyles_android_" + System.currentTimeMillis()

        if (ContextCompat.checkSelfPermission(mContext!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 8)
            }
        } else {
            ProgressBack(this).execute(mContent)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mId)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video")
            HairstylesApp.mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SHARE, bundle)
        }
    }

    //download file
    private fun downloadFile(fileURL: String): Boolean {
        try {
            val root = mContext?.getExternalFilesDir(null)
            val file = File(root, "$SharedFileName.mp4")
            file.parentFile.mkdirs()

            val ucon = URL(fileURL).openConnection()
            // The read timeout is 5 s between reads and the connect timeout is 30 s.
            ucon.readTimeout = 5000
            ucon.connectTimeout = 30000
            file.copyInputStreamToFile(ucon.getInputStream())
            return file.exists()

        } catch (e: IOException) {
            return false
        }

    }

    /**
     * Both streams are closed by use, even if the copy throws.
     */
    fun File.copyInputStreamToFile(inputStream: InputStream) {
        inputStream.use { input ->
            this.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Shows a cancelable progress dialog, downloads the URL passed to execute, then shares the
     * result or shows an error toast.
     */
    class ProgressBack internal constructor(context: VideoFragment) : AsyncTask<String, String, Boolean>() {
        lateinit var PD: ProgressDialog
        private val fragmentReference: WeakReference<VideoFragment> = WeakReference(context)

        override fun onPreExecute() {
            val fragment = fragmentReference.get()
            // PD is created only when this guard passes. onPostExecute dismisses it under the same
            // guard.
            if (fragment != null && !fragment.isDetached && !fragment.isRemoving && fragment.activity != null && !fragment.activity!!.isFinishing) {
                PD = ProgressDialog.show(fragment.mContext, null, "Please Wait ...", true)
                PD.setCancelable(true)
            }
        }

        override fun doInBackground(vararg arg0: String): Boolean? {
            val fragment = fragmentReference.get()
            return if (fragment != null && !fragment.isDetached && !fragment.isRemoving && fragment.activity != null && !fragment.activity!!.isFinishing) {
                fragment.downloadFile(arg0[0])
            } else {
                false
            }
        }

        override fun onPostExecute(result: Boolean?) {
            val fragment = fragmentReference.get()
            if (fragment != null && !fragment.isDetached && !fragment.isRemoving && fragment.activity != null && !fragment.activity!!.isFinishing) {
                PD.dismiss()
                // DATE_ADDED is in seconds, so 1500000 ms is stored as 1500. DATA rebuilds the
                // same path that downloadFile wrote.
                if (result!!) {
                    val values = ContentValues(4)
                    values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    values.put(MediaStore.Images.Media.DATA, fragment.mContext?.getExternalFilesDir(null).toString() + "/" + fragment.SharedFileName + ".mp4")
                    val contentUri = fragment.mContext?.contentResolver?.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "video/*"
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    sharingIntent.putExtra(Intent.EXTRA_TITLE, "Hairstyles Video")
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Hairstyles Video")
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "\nshared with Hairstyles android app \nhttps://play.google.com/store/apps/details?id=com.renrevia.hairstyles")
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                    // Request code 1 makes onActivityResult delete the downloaded files once the
                    // chooser returns.
                    fragment.startActivityForResult(Intent.createChooser(sharingIntent, "Share video"), 1)
                } else {
                    Toast.makeText(fragment.mContext, "Error sharing video!", Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    /**
     * Code 8 matches the request made in share(). An empty result, as when the request is
     * interrupted, counts as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            8 ->
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    share()
                } else {
                    Toast.makeText(mContext, "Error sharing video!", Toast.LENGTH_LONG).show()
                }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isVisible is true only while the view is attached, so the lateinit views used below
        // exist. Before that, onResume handles the first load.
        if (isVisible) {
            // Leaving the page stops playback, hides the video and message, and removes any
            // pending snackbar.
            if (!isVisibleToUser) {
                if (mSnackbar.isShown) mSnackbar.dismiss()
                stop()
                mVideoView.visibility = View.GONE
                mTextView.visibility = View.GONE
            }

            if (isVisibleToUser) {
                mVideoView.setZOrderMediaOverlay(true)
                mVideoView.visibility = View.VISIBLE
                getContentFromId(this).execute()

            }
        }
    }

    /**
     * Deletes every plain file in the external files directory, not only the latest download.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            val root = mContext?.getExternalFilesDir(null)!!
            val filesDir = root.listFiles()
            for (file in filesDir) {
                if (!file.isDirectory) {
                    file.delete()
                }
            }
        }
    }

    override fun onDestroy() {
        if (mSnackbar != null) {
            if (mSnackbar.isShown)
                mSnackbar.dismiss()
        }
        super.onDestroy()
    }


    /**
     * Sends a GET to mContent with a 3 s connect timeout. HTTP 200 gives true directly. Any other
     * status triggers a lookup by mCode, whose JSON first line is read and whose
     * graphql.shortcode_media.video_url replaces mContent and mThumbnail. A failed lookup, a JSON
     * error or an exception gives false.
     */
    class getContentFromId  internal constructor(context: VideoFragment) : AsyncTask<String, Void, Boolean>() {

        private val fragmentReference: WeakReference<VideoFragment> = WeakReference(context)

        override fun onPreExecute() {
            val fragment = fragmentReference.get()
            if (fragment != null && !fragment.isDetached && !fragment.isRemoving && fragment.activity != null && !fragment.activity!!.isFinishing) {
                fragment.mProgressBar.visibility = View.VISIBLE
            }
        }

        override fun doInBackground(vararg params: String): Boolean {
            val fragment = fragmentReference.get()
            if (fragment != null && !fragment.isDetached && !fragment.isRemoving && fragment.activity != null && !fragment.activity!!.isFinishing) {
                try {
                    val urlConnection = URL(fragment.mContent).openConnection() as HttpURLConnection
                    urlConnection.requestMethod = "GET"
                    urlConnection.connectTimeout = 3000
                    urlConnection.connect()
                    if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                        urlConnection.disconnect()
                        return true
                    } else {
                        urlConnection.disconnect()
                        // the stored link is gone, look the video up again by its post code
                        val connection = URL("https://www.instagram.com/p/${fragment.mCode}/?__a=1").openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        connection.connectTimeout = 3000
                        connection.readTimeout = 3000
                        connection.connect()
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {

                            // Only the first line of the response is parsed, so the JSON must
                            // arrive on a single line.
                            val answer = connection.inputStream.bufferedReader().use { it.readLine() }

                            val graphql = JSONObject(answer).getJSONObject("graphql")
                            val shortcode_media = graphql.getJSONObject("shortcode_media")
                            fragment.mThumbnail = shortcode_media.getString("video_url")
                            fragment.mContent = shortcode_media.getString("video_url")
                            return true
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                return false
            } else {
                return false
            }
        }

        /**
         * true leads to play() with the possibly updated mContent. false shows an indefinite
         * snackbar whose action moves the pager forward by one page.
         */
        override fun onPostExecute(result: Boolean) {
            val fragment = fragmentReference.get()
            if (fragment != null && !fragment.isDetached && !fragment.isRemoving && fragment.activity != null && !fragment.activity!!.isFinishing) {
                if (result) {
                    fragment.play()
                } else {
                    fragment.mSnackbar = Snackbar.make(fragment.rootView, "Unsupported video format!", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Go to next video!") { fragment.vp?.let { it.currentItem = it.currentItem + 1 } }
                    fragment.mSnackbar.show()
                }
            }
        }
    }

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    companion object {
        private var PARAM_ID = "id"
        private var PARAM_TYPE = "type"
        private var PARAM_THUMBNAIL = "thumbnail"
        private var PARAM_CONTENT = "content"
        private var PARAM_CODE = "code"

        fun newInstance(id: String?, type: Int, thumbnail: String?, content: String?, code: String?): VideoFragment {
            val fragment = VideoFragment()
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

    /**
     * Keeps the context for the database, network checks, dialogs and the MainActivity cast.
     */
    override fun onAttach(context: Context?) {
        mContext = context
        super.onAttach(context)
    }
}
