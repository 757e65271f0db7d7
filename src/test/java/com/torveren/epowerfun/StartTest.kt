package com.torveren.epowerfun

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.torveren.epowerfun.widget.FileHelper
import launch.AppLauncher
import launch.Screen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sim.EscSimulator
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val db = File(FileHelper.getFilePath(app, "/database/", "firmwares.db3"))

    @Test
    fun firstStartInstallsTheDatabaseAndTheSplashLeadsHome() {
        val activity = AppLauncher.start(EscSimulator.Settings())
        assertArrayEquals(app.assets.open("firmwares.db3").readBytes(), db.readBytes())
        assertTrue(Screen.describe(activity).startsWith("== Screen: SplashFragment"))
        AppLauncher.run(1200)
        assertTrue(Screen.describe(activity).startsWith("== Screen: HomeFragment"))
    }

    @Test
    fun laterStartsReplaceTheDatabaseOnlyWhenTheBundledVersionDiffers() {
        setVersion(db, 1, "kept")
        app.onCreate()
        assertEquals(1, version(db))
        assertEquals(1, tables(db).count { it == "kept" })

        setVersion(db, 7, "dropped")
        app.onCreate()
        assertEquals(1, version(db))
        assertEquals(0, tables(db).count { it == "dropped" })
    }

    private fun setVersion(file: File, version: Int, table: String) = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use {
        it.execSQL("CREATE TABLE $table (x INTEGER)")
        it.version = version
    }

    private fun version(file: File) = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { it.version }

    private fun tables(file: File) = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", arrayOf("table")).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
    }
}
