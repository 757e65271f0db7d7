/*
 * Robolectric tests that drive the app against a simulated ESC, both through a firmware upgrade
 * and through replacing the firmware database with a file another app opens. openFirmware starts
 * the app and answers the replace question and the consent. It then connects to the simulated
 * device and goes through Settings to Firmware update; toFirmware enters that screen again later.
 * until polls the screen's text description, which most checks read. database and image write and
 * read the firmware blob layout, while zip and view wrap files into archives and ACTION_VIEW
 * intents. Checks compare the installed database file byte for byte with the imported file or the
 * bundled asset.
 */
package com.torveren.epowerfun

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.widget.Button
import com.torveren.epowerfun.widget.FileHelper
import me.itangqi.waveloadingview.WaveLoadingView
import launch.AppLauncher
import launch.Screen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sim.EscSimulator
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FirmwareTest {
    /**
     * The application Robolectric created for the current test, used for its assets, cache folder
     * and file paths.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The installed firmware database. Tests read its bytes to tell whether an import replaced it.
     */
    private val db = File(FileHelper.getFilePath(app, "/database/", "firmwares.db3"))
    /**
     * The bundled asset's bytes: what the installed database must still hold after any refused
     * import.
     */
    private val bundled = app.assets.open("firmwares.db3").readBytes()

    /** From the app's start (or from another app opening a file with it): connect, then Settings → Firmware update. */
    private fun openFirmware(intent: Intent? = null): Activity {
        // A non-null intent is delivered at start, as when another app opens a file with this one.
        val a = AppLauncher.start(EscSimulator.Settings(), intent)
        AppLauncher.run(1500)
        // With an intent, the replace question comes before the consent dialog, so it is answered
        // first.
        if (intent != null) tap(a, "Yes")
        // The consent is only tapped when its button is shown, because it may already be stored.
        if (shows(a, "[Accept]")) tap(a, "Accept")
        tap(a, "Disconnected")
        until(a) { it.contains("- hw_zyd01") }
        tap(a, "hw_zyd01")
        // Waits both for the connected state and for every dialog to close, since the connect flow
        // can leave one open for a while.
        until(a) { it.contains("Connected (button)") && !it.contains("== Dialog") }
        return toFirmware(a)
    }

    /** (Home → Settings or back to Settings) → Firmware update, once the loading dialog of the ESC info has closed. */
    private fun toFirmware(a: Activity, fromHome: Boolean = true): Activity {
        // Back on Settings, the ESC goes on streaming its status; until it has, the screen shows the info it holds.
        if (fromHome) tap(a, "Settings") else Screen.back(a).also { AppLauncher.run(1500) }
        tap(a, "Firmware update")
        // Entering the screen opens a loading dialog while the ESC info is read; the checks that
        // follow need it closed.
        until(a) { !it.contains("== Dialog") }
        return a
    }

    /**
     * The default 300 ms is enough for a plain tap; longer transfers pass their own time.
     */
    private fun tap(a: Activity, text: String, millis: Long = 300) {
        Screen.click(a, text)
        AppLauncher.run(millis)
    }

    /** Lets the app run until the screen shows what [done] looks for, 10 s at most. */
    private fun until(a: Activity, done: (String) -> Boolean) {
        // Checks before each run, so it returns at once if the screen already matches. After 100
        // tries of 100 ms each (10 s) it returns without failing.
        for (i in 0 until 100) if (done(Screen.describe(a))) return else AppLauncher.run(100)
    }

    /**
     * Matches a whole trimmed line, so "[Accept]" does not match a longer line that merely
     * contains it.
     */
    private fun shows(a: Activity, text: String) = Screen.describe(a).lines().any { it.trim() == text }
    /**
     * Everything after the first "== Dialog" marker, or "" when no dialog is shown.
     */
    private fun dialog(a: Activity) = Screen.describe(a).substringAfter("== Dialog", "")
    private fun updateButton(a: Activity) = a.findViewById<Button>(R.id.btn_update)
    private fun available(a: Activity): String {
        tap(a, "Available version")
        // Returns the picker's text as read before the tap. The tap then picks its last "    - "
        // entry, which also closes the picker.
        return dialog(a).also { tap(a, it.lines().last { l -> l.startsWith("    - ") }.removePrefix("    - ")) }
    }

    /** A firmware database: rows of (hardware, version, image); the blob holds the version and the image. */
    private fun database(file: File, vararg rows: Triple<String, String, ByteArray?>): File {
        // Deleting first makes openOrCreateDatabase start from an empty file instead of failing on
        // the existing table.
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { d ->
            d.execSQL("CREATE TABLE firmware(title TEXT NOT NULL, name TEXT NOT NULL, version TEXT NOT NULL, bootloader_version TEXT NOT NULL, bootloader BLOB NOT NULL, PRIMARY KEY(name, version))")
            for ((hw, version, image) in rows) {
                // ByteBuffer is big-endian: a 4-byte version length, the version, a 4-byte image
                // length, then the image. Example: "F-01.0.05-1460" (14 chars) with a 1-byte image
                // gives 8 + 14 + 1 = 23 bytes. A null image stores three bytes that do not follow
                // this layout.
                val blob = if (image == null) byteArrayOf(1, 2, 3) else ByteBuffer.allocate(8 + version.length + image.size)
                    .putInt(version.length).put(version.toByteArray()).putInt(image.size).put(image).array()
                // The hardware goes into the name column and the blob into bootloader; title and
                // bootloader_version are the same for every row.
                d.execSQL("INSERT INTO firmware VALUES (?, ?, ?, ?, ?)", arrayOf("SC_FOC_DRIVER", hw, version, "B-01.0.00", blob))
            }
            // Sets SQLite's user_version of the new file to 1.
            d.version = 1
        }
        return file
    }

    /** The image the installed database holds for that hardware and version (part 1 of its blob). */
    private fun image(hardware: String, version: String): ByteArray = SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { d ->
        d.rawQuery("SELECT bootloader FROM firmware WHERE name = ? AND version = ?", arrayOf(hardware, version)).use { c ->
            c.moveToFirst()
            val blob = ByteBuffer.wrap(c.getBlob(0))
            // Skips the length int and the version. For a 14-char version this moves to position
            // 18, where the image length is read, and the image starts at 22.
            blob.position(4 + blob.getInt())
            ByteArray(blob.getInt()).also { blob.get(it) }
        }
    }

    private fun zip(file: File, vararg entries: Pair<String, ByteArray>): File {
        // Entry names are written as given, including a "../" prefix, so the traversal case below
        // can be built.
        ZipOutputStream(file.outputStream()).use { z -> for ((name, bytes) in entries) { z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() } }
        return file
    }

    /**
     * A null type leaves the intent without a MIME type, so the app can go only by the file's
     * path.
     */
    private fun view(file: File, type: String? = null) = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)

    @Test
    fun upgradeToAPickedVersionRunsWithProgressAndTheEscThenReportsIt() {
        val a = openFirmware()
        val info = Screen.describe(a)
        // Each expected value must be a whole "    - " line ending in a newline, not part of a
        // longer value.
        for (row in listOf("ZYD012L10_C1", "HW9026_V1.1", "B-01.0.00", "F-01.0.02-1460", "00000001")) assertTrue(info, info.contains("    - $row\n"))
        assertFalse("the loading dialog closes on the answer", info.contains("== Dialog"))
        assertTrue(updateButton(a).isEnabled)
        // The versions for HW9026_V1.1 other than the running "02" builds, labelled by model.
        val offered = available(a)
        assertTrue(offered, offered.contains("- ePF-2 PRO 490 / 612 (F-01.0.03)\n    - ePF-2 PRO 653 / 816 (F-01.0.03)\n"))
        assertFalse(offered, offered.contains("F-01.0.02"))

        // Cancel on the confirmation changes nothing.
        tap(a, "Firmware update")
        tap(a, "Cancel", 500)
        assertFalse(Screen.describe(a).contains("== Dialog"))

        tap(a, "Firmware update")
        // No wait after OK, so the polling below sees the progress from its first packets.
        tap(a, "OK", 0)
        val seen = sortedSetOf<Int>()
        // Polls for at most 200 × 50 ms = 10 s. The loop breaks as soon as no showing dialog holds
        // a WaveLoadingView, that is, when the progress dialog closes.
        for (i in 0 until 200) {
            AppLauncher.run(50)
            val wave = ShadowDialog.getShownDialogs().filter { it.isShowing }.firstNotNullOfOrNull { d ->
                d.window?.decorView?.let { Screen.find(it) { v -> v is WaveLoadingView } as WaveLoadingView? }
            } ?: break
            seen += wave.getProgressValue()
        }
        // A value strictly between 0 and 100 shows the progress moved during the transfer, not
        // only at its ends.
        assertTrue("progress follows the packets: $seen", seen.any { it in 1..99 })
        assertTrue(dialog(a).contains("The firmware was updated."))
        // The simulator must have received exactly the image stored in the installed database's
        // blob for that hardware and version.
        assertArrayEquals(image("HW9026_V1.1", "F-01.0.03-1628"), EscSimulator.firmwareImage)
        tap(a, "OK")
        assertTrue(Screen.describe(a).startsWith("== Screen: HomeFragment"))

        // The ESC restarted on the new firmware: connected again, it reports it, and the "03" builds are not offered.
        until(a) { it.contains("Disconnected (button)") }
        tap(a, "Disconnected")
        until(a) { it.contains("- hw_zyd01") }
        tap(a, "hw_zyd01")
        until(a) { it.contains("Connected (button)") && !it.contains("== Dialog") }
        toFirmware(a)
        assertTrue(Screen.describe(a).contains("    - F-01.0.03-1628\n"))
        // With F-01.0.03 running, the last offered entry is now an "02" build.
        assertEquals("ePF-2 PRO 490 / 612 (F-01.0.02)", available(a).lines().last { it.startsWith("    - ") }.removePrefix("    - "))

        // HW9026_V1.2 has only F-01.0.03-1460, an "03" build: nothing is offered and the button starts nothing.
        EscSimulator.settings.hardware = "HW9026_V1.2"
        // Going back to Settings and in again makes the screen show the hardware the simulator now
        // reports.
        toFirmware(a, fromHome = false)
        assertTrue(Screen.describe(a).contains("    - HW9026_V1.2\n"))
        tap(a, "Firmware update")
        assertFalse(Screen.describe(a).contains("== Dialog"))
        // A hardware the database does not know: the button is disabled.
        EscSimulator.settings.hardware = "HW9999_V9.9"
        toFirmware(a, fromHome = false)
        assertTrue(Screen.describe(a).contains("    - HW9999_V9.9\n"))
        assertFalse(updateButton(a).isEnabled)
    }

    @Test
    fun anImportedDatabaseReplacesTheBundledOneAndAVersionWithoutImageFails() {
        // One row without a valid image, so the later update is expected to fail.
        val file = database(File(app.cacheDir, "new.db3"), Triple("HW9026_V1.1", "F-01.0.04-1460", null))
        val a = openFirmware(view(file))
        // The installed database becomes a byte-for-byte copy of the imported file.
        assertArrayEquals(file.readBytes(), db.readBytes())
        assertEquals("Firmware database replaced", Screen.toast())
        assertEquals("ePF-2 PRO 490 / 612 (F-01.0.04)", available(a).lines().last { it.startsWith("    - ") }.removePrefix("    - "))
        tap(a, "Firmware update")
        tap(a, "OK")
        until(a) { it.contains("The firmware update failed.") }
        assertTrue(dialog(a).contains("The firmware update failed."))
        // The failed update leaves the simulator on its previous firmware.
        assertEquals("F-01.0.02-1460", EscSimulator.firmware)
    }

    @Test
    fun aDatabaseFileIsRefusedWithoutFirmwareRowsOrWhenNotConfirmed() {
        // Three files to refuse: a valid one answered "No", a database with no rows, and plain
        // text.
        val good = database(File(app.cacheDir, "good.db3"), Triple("HW9026_V1.1", "F-01.0.04-1460", null))
        val empty = database(File(app.cacheDir, "empty.db3"))
        val text = File(app.cacheDir, "notes.db3").apply { writeText("not a database") }
        // (file, answer, toast); a file gone by the time it is confirmed changes nothing either
        for ((file, answer, message) in listOf(Triple(good, "No", ""), Triple(empty, "Yes", "The file holds no firmware database"),
                Triple(text, "Yes", "The file holds no firmware database"), Triple(File(app.cacheDir, "gone.db3"), "Yes", ""))) {
            // Clears earlier toasts so the check below sees only this case's message. The cases
            // expecting "" expect no message.
            ShadowToast.reset()
            val a = AppLauncher.start(EscSimulator.Settings(), view(file))
            AppLauncher.run(300)
            // The question is asked for every case, including the unreadable file and the missing
            // file.
            assertTrue(dialog(a).contains("Replace the firmware database?"))
            tap(a, answer)
            assertEquals(message, Screen.toast())
            // Every case here must leave the bundled database in place.
            assertArrayEquals(bundled, db.readBytes())
        }
    }

    @Test
    fun aZipHoldingTheDatabaseIsUnzippedIntoTheDatabaseFolderOnly() {
        // The bytes of a real one-row database, used as the entry inside the zip cases.
        val inner = database(File(app.cacheDir, "firmwares.db3"), Triple("HW9026_V1.1", "F-01.0.05-1460", byteArrayOf(9))).readBytes()
        val cases = listOf(
            // (file, MIME type, toast): a zip is known by its path or by its type
            Triple(zip(File(app.cacheDir, "other.zip"), "readme.txt" to byteArrayOf(1)), null, "The file could not be opened"),
            Triple(zip(File(app.cacheDir, "evil.zip"), "../firmwares.db3" to inner), null, "The file holds no firmware database"),
            Triple(zip(File(app.cacheDir, "pack.bin"), "firmwares.db3" to inner), "application/zip", "Firmware database replaced"),
        )
        for ((file, type, message) in cases) {
            ShadowToast.reset()
            val a = AppLauncher.start(EscSimulator.Settings(), view(file, type))
            AppLauncher.run(300)
            // Every case except the one the app cannot open must get the replace question.
            assertEquals(message != "The file could not be opened", dialog(a).contains("Replace the firmware database?"))
            if (dialog(a).contains("Replace")) tap(a, "Yes")
            assertEquals(message, Screen.toast())
            // Before the last case, any refusal must leave the bundled database in place.
            if (message != "Firmware database replaced") assertArrayEquals(bundled, db.readBytes())
        }
        // After the loop, the last case (typed application/zip despite its .bin name) has
        // installed the zipped database.
        assertArrayEquals(inner, db.readBytes())
        // "../firmwares.db3" from evil.zip would resolve to the folder above the database folder;
        // nothing may be written there.
        assertFalse(File(db.parentFile!!.parentFile, "firmwares.db3").exists())
    }
}
