package com.torveren.library.help

import android.database.sqlite.SQLiteDatabase
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.torveren.core.R

/**
 * Reads a firmware database (firmwares.db3) at a given path; the engine's own reads go through
 * com.torveren.core.help.DBUtils, which always opens the installed copy.
 */
object DBUtils {

    private fun open(path: String): SQLiteDatabase =
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)

    /**
     * The version of the database at this path (its user_version), or -1 when it cannot be opened.
     */
    fun String.checkVersion(): Int =
        try {
            open(this).use { db ->
                db.rawQuery("PRAGMA user_version", null).use { if (it.moveToFirst()) it.getInt(0) else -1 }
            }
        } catch (e: Exception) {
            LogUtils.e("checkVersion: $this", e)
            -1
        }

    /**
     * The firmware versions listed in the database at path, read with the engine's firmware query;
     * empty when it is not such a database.
     */
    fun getFirmwares(path: String): Collection<*> {
        val versions = ArrayList<String>()
        try {
            open(path).use { db ->
                db.rawQuery(Utils.getApp().getString(R.string.sql), null).use {
                    while (it.moveToNext()) {
                        versions += it.getString(it.getColumnIndexOrThrow("version"))
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("getFirmwares: $path", e)
        }
        return versions
    }
}
