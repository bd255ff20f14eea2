/*
 * Stores favorite uids in a single-table SQLite database and reads them back. Callers share one
 * instance from getInstance, built from the application context. The table is created on first
 * open and is dropped and recreated on a version change, which discards stored rows. getFavorites
 * lists every stored uid, highest id first.
 */
package com.renrevia.hairstyles

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHandler private constructor(context: Context?) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val TAG = "DatabaseHandler"
        /**
         * Created by the first getInstance call and returned unchanged by every later call.
         */
        private var mInstance: DatabaseHandler? = null
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "Favorites"
        private const val CREATE_TABLE_FAVORITES =
                "CREATE TABLE FAVORITES (" +
                        "id INTEGER PRIMARY KEY, " +
                        "uid TEXT" +
                        ")"

        fun getInstance(ctx: Context?): DatabaseHandler {
            if (mInstance == null) {
                mInstance = DatabaseHandler(ctx?.applicationContext)
            }
            return mInstance as DatabaseHandler
        }
    }

    fun getFavorites(): ArrayList<String> {
        val list: ArrayList<String> = arrayListOf()
        val sql = "SELECT * FROM FAVORITES ORDER BY ID DESC"
        val cursor = writableDatabase.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            do {
                // Index 1 is the uid column, because SELECT * returns id and then uid.
                list.add(cursor.getString(1))
            } while (cursor.moveToNext())
        }

        cursor.close()
        return list
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_FAVORITES)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS FAVORITES")
        onCreate(db)
    }

    /**
     * Nothing makes uid unique, so inserting the same uid twice stores two rows, and
     * removeFavorite deletes both.
     */
    fun insertFavorite(uid: String?) {
        val values = ContentValues()
        values.put("uid", uid)
        writableDatabase.insert("FAVORITES", null, values)
    }

    fun removeFavorite(uid: String?) {
        val sql = "DELETE FROM FAVORITES WHERE uid = ?"
        // A null uid becomes the text "null" through toString, so this matches only rows holding
        // that text.
        writableDatabase.execSQL(sql, arrayOf<Any?>(uid.toString()))
    }

    fun getFavoriteInfo(uid: String?): Boolean {
        val sql = "SELECT  * FROM FAVORITES WHERE uid = ?"
        val cursor = writableDatabase.rawQuery(sql, arrayOf(uid.toString()))
        if (cursor.moveToFirst()) {
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }
}
