/*
 * Fetches one page of grid items off the main thread. The constructor values become lowercase
 * query parameters on a GET request with 5-second connect and read timeouts. The first line of the
 * response body is parsed with Gson into GridItem objects. The task returns a GetItemsResult
 * holding the item list and a status: 0 for failure, 1 for items loaded, 2 for end of list.
 */
package com.renrevia.hairstyles

import android.net.Uri
import android.os.AsyncTask
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

open class GetItems(private val mSeed: Int,
                    private val mType: String,
                    private val mCurrent: Int,
                    private val mColor: String,
                    private val mCategory: String,
                    private val mSortby: String,
                    private val mKeyword: String?) : AsyncTask<String, Void, GetItemsResult>(){

    private val TAG = this.javaClass.simpleName
    /**
     * Items collect here during parseResult, and the result returns this same list.
     */
    private val mItems = ArrayList<GridItem>()

    override fun doInBackground(vararg strings: String): GetItemsResult? {

        val builtUri = Uri.parse("http://api.example/nfeed.php").buildUpon()
                .appendQueryParameter("type", mType.toLowerCase())
                .appendQueryParameter("sortby", mSortby.toLowerCase())
                .appendQueryParameter("color", mColor.toLowerCase())
                .appendQueryParameter("category", mCategory.toLowerCase())
                .appendQueryParameter("page", mCurrent.toString())
                .appendQueryParameter("seed", mSeed.toString())
                .appendQueryParameter("tag", mKeyword?.toLowerCase())
                .build()

        val url = URL(builtUri.toString())

        // 0 = failed, 1 = items loaded, 2 = end of list
        var resultCode = 0
        // Any exception leaves resultCode at 0, including a parse failure partway through that
        // leaves some items already in the list.
        try {
            val connect = url.openConnection() as HttpURLConnection
            connect.requestMethod = "GET"
            connect.connectTimeout = 5000
            connect.readTimeout = 5000
            connect.connect()

            if(connect.responseCode == HttpURLConnection.HTTP_OK){
                val stream = connect.inputStream
                val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
                // Only the first line is read, so the whole JSON response must sit on one line.
                val line = reader.use { it.readLine() }
                // A missing or empty body, or an empty array in either form, means no more pages.
                // For example, {"items":[]} gives 2, not 0.
                if(line == null || line == "[]" || line == "{\"items\":[]}" || line == ""){
                    resultCode = 2
                }
                else{
                    val parseResponse = parseResult(line)
                    resultCode = if(parseResponse) 1 else 0
                }
            }
            else{
                resultCode = 0
            }

        }
        catch (e: Exception){
            e.printStackTrace()
        }

        return  GetItemsResult(mItems, resultCode)
    }

    private fun parseResult(result: String): Boolean{
        val gsonObject = Gson().fromJson(result, GsonGridItems::class.java)

        for(i in 0 until gsonObject.items.size){
            val gsonElement = gsonObject.items[i]
            // Each entry is four strings: id, numeric type, thumbnail, content. For example,
            // ["x","2","y","z"] becomes a GridItem with type 2.
            val newItem = GridItem(gsonElement[0], gsonElement[1].toInt(), gsonElement[2], gsonElement[3])
            mItems.add(newItem)
        }
        // Returns true when at least one item has been collected.
        return  mItems.size > 0
    }
}
