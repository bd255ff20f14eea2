/*
 * Shows the user's favorites in a two-column grid and opens a FavoriteView when one is tapped.
 * Each load runs a getFavorites task that reads the stored uids from DatabaseHandler on a
 * background thread. The task posts them as JSON to the server and turns the reply into grid
 * items. It then installs a fresh adapter on the fragment's RecyclerView. A load starts when the
 * fragment becomes visible to the user or when notifyDataSet is called.
 */
package com.renrevia.hairstyles

import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.renrevia.sales.RecyclerItemClickListener

import java.io.DataOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

class FavoriteGridFragment : Fragment() {

    /**
     * Assigned in onCreateView, which must run before onPostExecute touches it.
     */
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Starts empty, so the grid shows nothing until the first load replaces this adapter.
     */
    private var mGridAdapter: FavoriteGridAdapter = FavoriteGridAdapter()
    companion object {
        private val TAG = FavoriteGridFragment::class.java.simpleName
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, where the search item is hidden.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_favorite_grid, container, false)
        mRecyclerView = view.findViewById<RecyclerView>(R.id.fav_recycler_view)
        mRecyclerView.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(activity, 2)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.adapter = mGridAdapter
        val itemClickListener = object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Reads the field at tap time, so taps use whichever adapter the latest load
                // installed.
                val item = mGridAdapter.getItem(position)
                val favoriteView = FavoriteView.newInstance(item.id, item.type, item.thumbnail, item.content)
                // Adds on top rather than replacing, so the grid stays underneath and pressing
                // back pops the FavoriteView off.
                fragmentManager?.beginTransaction()
                        ?.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        ?.add(R.id.fragment, favoriteView)
                        ?.addToBackStack(null)
                        ?.commit()
            }

            override fun onItemLongClick(view: View?, position: Int) {

            }

        }
        mRecyclerView.addOnItemTouchListener(
                RecyclerItemClickListener(context, mRecyclerView, itemClickListener))

        return view
    }
    fun notifyDataSet() {
        // Builds a new task on each call, since an AsyncTask instance can be executed only once.
        getFavorites(this).execute()
    }
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.findItem(R.id.action_search)?.isVisible = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Visibility hints that arrive while the fragment is not yet shown, such as before its
        // view exists, start no load.
        if(this.isVisible) {
            // we check that the fragment is becoming visible
            if (isVisibleToUser) {
                getFavorites(this).execute()
            }
        }
    }

    class getFavorites(context: FavoriteGridFragment) : AsyncTask<String, Void, ArrayList<FavoriteGridItem>>() {
        /**
         * The weak reference lets the fragment be freed while the task runs. Both stages check for
         * that before using it.
         */
        private val fragmentReference: WeakReference<FavoriteGridFragment> = WeakReference(context)
        override fun doInBackground(vararg params: String?): ArrayList<FavoriteGridItem>? {
            val fragment: FavoriteGridFragment? = fragmentReference.get()
            // Returning null makes onPostExecute leave the grid as it is.
            if (fragment == null || fragment.isRemoving) return null
            val favorites: ArrayList<String> = DatabaseHandler.getInstance(fragment.context).getFavorites()
            val items = arrayListOf<FavoriteGridItem>()
            // With no stored uids, no request is sent and the empty list clears the grid.
            if(favorites.size > 0) {
                try {
                    val url = URL("https://hairstyles.example/favourites.php")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doInput = true
                    conn.doOutput = true
                    // The uids go out as a JSON string array, for example ["a","b"].
                    val postParameters = Gson().toJson(favorites)
                    val os = DataOutputStream(conn.outputStream)
                    os.write(postParameters.toByteArray())
                    os.flush()
                    os.close()
                    // For any other status, items stays empty and the grid is cleared.
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        // Only the first line of the reply is parsed, so the JSON must arrive on
                        // one line.
                        val jsonString = conn.inputStream.bufferedReader().use { it.readLine() }
                        val gsonItems = Gson().fromJson(jsonString, GsonGridItems::class.java)
                        gsonItems.items.mapTo(items) {
                            // Each reply entry is a string array: id, type as an integer
                            // string, thumbnail, content. For example
                            // ["7","2","t.jpg","c"] gives type 2. A failure part way
                            // through leaves the grid unchanged.
                            FavoriteGridItem(it[0], it[1].toInt(), it[2], it[3])
                        }
                    }
                    conn.disconnect()
                }catch (error : Exception){
                    // Any network or parsing error returns null, so the current grid stays.
                    error.printStackTrace()
                    return null
                }
            }
            return items
        }

        override fun onPostExecute(result: ArrayList<FavoriteGridItem>?) {
            val fragment: FavoriteGridFragment? = fragmentReference.get()
            if (fragment == null || fragment.isRemoving) return
            if (result != null) {
                // A new adapter is installed rather than calling setGridData on the old one.
                fragment.mGridAdapter = FavoriteGridAdapter(result)
                fragment.mRecyclerView.adapter = fragment.mGridAdapter
            }
        }

    }
}
