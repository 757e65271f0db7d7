/*
 * Robolectric tests of start-up and navigation: installing the bundled firmwares.db3 and replacing
 * it when its user_version differs, splash timing, crash logs in a Crash folder, the
 * privacy-policy page per language, and back presses on Home. Tests start the app through
 * AppLauncher or rerun App.onCreate, then inspect the database file, the screen's text and
 * EscSimulator's link. Two back presses on Home call System.exit, which runCatchingExit turns into
 * an exception through a temporary SecurityManager so the test JVM keeps running.
 */
package com.torveren.epowerfun

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import com.hjq.language.MultiLanguages
import com.torveren.epowerfun.widget.FileHelper
import com.torveren.epowerfun.widget.LanguagesHelper
import launch.AppLauncher
import launch.Screen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sim.EscSimulator
import java.io.File
import java.security.Permission
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Cast to App so that onCreate can be rerun directly in the database test.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Path of the installed copy; the asset of the same name is the reference it is compared with.
     */
    private val db = File(FileHelper.getFilePath(app, "/database/", "firmwares.db3"))

    @Test
    fun firstStartInstallsTheDatabaseAndTheSplashLeadsHome() {
        val activity = AppLauncher.start(EscSimulator.Settings())
        // Byte equality shows the installed file is an exact copy of the asset.
        assertArrayEquals(app.assets.open("firmwares.db3").readBytes(), db.readBytes())
        assertTrue(Screen.describe(activity).startsWith("== Screen: SplashFragment"))
        AppLauncher.run(900)
        // Still on the splash at 900 ms and on Home by 1200 ms, so the splash ends between the
        // two.
        assertTrue(Screen.describe(activity).startsWith("== Screen: SplashFragment"))
        AppLauncher.run(300)
        assertTrue(Screen.describe(activity).startsWith("== Screen: HomeFragment"))
        // Later in the same process (the activity restarted, as after a language change) the splash doesn't wait.
        assertTrue(Screen.describe(AppLauncher.start(EscSimulator.Settings())).startsWith("== Screen: HomeFragment"))
    }

    @Test
    fun leftDuringTheSplashTheNextStartGoesHome() {
        // The person leaves the app during the splash; it ends in the background, then Android closes the screen.
        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Pausing and stopping puts the activity in the background while its splash delay runs
        // out.
        left.pause().stop()
        AppLauncher.run(1500)
        left.destroy()
        val activity = AppLauncher.start(EscSimulator.Settings())
        AppLauncher.run(300)
        // 300 ms is shorter than the splash, so reaching Home shows the next start skips it.
        assertTrue(Screen.describe(activity).startsWith("== Screen: HomeFragment"))
    }

    @Test
    fun anUncaughtErrorIsLoggedUnderCrash() {
        // Calls the installed default handler directly, as a crashing thread would, without ending
        // the test; !! fails the test when no handler is set.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val logs = File(FileHelper.getFilePath(app, "Crash")).listFiles()!!
        // One error is expected to produce exactly one log file.
        assertEquals(1, logs.size)
        assertTrue(logs[0].readText().contains("IllegalStateException: boom"))
    }

    @Test
    fun theConsentLinkShowsThePolicyInTheChosenLanguageAndBackReturns() {
        val activity = AppLauncher.start(EscSimulator.Settings())
        AppLauncher.run(1200)
        // The languages in the order of the settings' language list; a language without a page gets English.
        val pages = listOf("en", "cn", "de", "fr", "caFR", "ru", "ko", "it", "nl", "es").withIndex()
            .map { (pos, page) -> LanguagesHelper.instance.getLocale(pos) to page } + (Locale.JAPANESE to "en")
        for ((i, choice) in pages.withIndex()) {
            MultiLanguages.setAppLanguage(activity, choice.first)
            // Clicks the link whose text is the privacy policy string in the language just set.
            Screen.clickLink(activity, activity.getString(R.string.privacy_policy))
            AppLauncher.run(100)
            val web = Screen.find(activity.window.decorView) { it is WebView } as WebView
            assertEquals("file:///android_asset/policy_${choice.second}.html", shadowOf(web).lastLoadedUrl)
            // Opening the asset shows that the expected page exists; a missing file throws and
            // fails the test.
            activity.assets.open("policy_${choice.second}.html").close()
            // Back by the key or by the toolbar's arrow: Home again, the consent still asked for.
            if (i % 2 == 0) Screen.back(activity)
            else Screen.find(Screen.find(activity.window.decorView) { it is Toolbar }!!) { it is ImageButton }!!.performClick()
            AppLauncher.run(100)
            val home = Screen.describe(activity)
            // Following the link is not accepting, so the consent must still be asked for.
            assertTrue(home, home.startsWith("== Screen: HomeFragment") && home.contains("[Accept]"))
        }
    }

    @Test
    fun backPopsOtherScreensAndTwiceOnHomeWithin2sDisconnectsAndCloses() {
        val activity = AppLauncher.start(EscSimulator.Settings())
        AppLauncher.run(1200)
        Screen.click(activity, "Accept")
        Screen.click(activity, "Disconnected")
        AppLauncher.run(2000)
        Screen.click(activity, "hw_zyd01")
        AppLauncher.run(3000)
        assertTrue(EscSimulator.connected)
        Screen.click(activity, "Details")
        AppLauncher.run(300)
        Screen.back(activity)
        AppLauncher.run(300)
        val exitTips = activity.getString(R.string.exit_tips)
        assertTrue(Screen.describe(activity).startsWith("== Screen: HomeFragment"))
        // Back from Details only returns to Home, without the exit tip.
        assertFalse(Screen.describe(activity).contains(exitTips))

        Screen.back(activity)
        AppLauncher.run(300)
        // The first back press on Home only shows the exit tip.
        assertTrue(Screen.describe(activity).contains(exitTips))
        // Too late for the second press: it only warns again.
        AppLauncher.run(2000)
        Screen.back(activity)
        // More than 2 s after the tip this press counts as a first press again: no exit, and the
        // device stays connected.
        assertFalse(runCatchingExit(500))
        assertTrue(EscSimulator.connected && !activity.isFinishing)

        // Pressed within 500 ms of the last press: the app disconnects, finishes and exits with
        // status 0.
        Screen.back(activity)
        assertTrue(runCatchingExit(500))
        assertFalse(EscSimulator.connected)
        assertTrue(activity.isFinishing)
    }

    /** Runs the app with System.exit stopped (it would end the test's JVM); true when the app called System.exit(0). */
    private fun runCatchingExit(millis: Long): Boolean {
        // Kept so the previous manager can be put back in finally.
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is blocked.
            override fun checkPermission(perm: Permission) {}
            // Exit becomes an exception whose message carries the status, read below.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        return try {
            AppLauncher.run(millis)
            false
        } catch (e: SecurityException) {
            // True only for status 0; any other status or SecurityException message gives false.
            e.message == "exit 0"
        } finally {
            // Restored in finally, so later tests run under the previous manager even when the run
            // throws.
            System.setSecurityManager(previous)
        }
    }

    @Test
    fun laterStartsReplaceTheDatabaseOnlyWhenTheBundledVersionDiffers() {
        // The bundled version is 1, as the next checks show; with an equal installed version the
        // file and its marker table stay.
        setVersion(db, 1, "kept")
        app.onCreate()
        assertEquals(1, version(db))
        assertEquals(1, tables(db).count { it == "kept" })

        // Version 7 differs, so onCreate replaces the file: the version is 1 again and the marker
        // table is gone.
        setVersion(db, 7, "dropped")
        app.onCreate()
        assertEquals(1, version(db))
        assertEquals(0, tables(db).count { it == "dropped" })

        // An installed copy that doesn't open as a database has no version (-1): it is replaced too.
        db.writeText("not a database")
        app.onCreate()
        assertArrayEquals(app.assets.open("firmwares.db3").readBytes(), db.readBytes())
    }

    /**
     * Creates a marker table and sets user_version; use closes the database so the app can open it
     * afterwards.
     */
    private fun setVersion(file: File, version: Int, table: String) = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use {
        it.execSQL("CREATE TABLE $table (x INTEGER)")
        it.version = version
    }

    /**
     * SQLiteDatabase.version reads the user_version that the app compares.
     */
    private fun version(file: File) = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { it.version }

    /**
     * Lists every table name in sqlite_master, collecting rows until the cursor runs out.
     */
    private fun tables(file: File) = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", arrayOf("table")).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
    }
}
