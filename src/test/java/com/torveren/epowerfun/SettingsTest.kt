/*
 * Robolectric tests of the Settings screens against a simulated ESC: sliders, switches and dialogs
 * write the device, and the rows show what it reports back. connect starts the app and takes the
 * consent, device choice and password dialog as they come. Steps are driven with tap, slide and
 * Screen.type, then await polls until the simulator's registers and the rows' texts agree. row and
 * rowOf find a settings row by its label and read the other texts in it. The Core singleton and
 * the app's stored data outlive a test, so each test ends disconnected and some pick their own
 * device address.
 */
package com.torveren.epowerfun

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hjq.language.MultiLanguages
import com.torveren.epowerfun.widget.LanguagesHelper
import com.torveren.library.Core
import com.xw.repo.BubbleSeekBar
import launch.AppLauncher
import launch.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import sim.EscSimulator
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes
import java.util.Locale

/**
 * The 1400dp-tall screen gives the settings list room to lay out more rows at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class SettingsTest {

    /** Core outlives a test as it would not outlive a process: each test leaves the device disconnected. */
    @After
    fun disconnect() {
        Core.getInstance().disconnect()
        // Gives the disconnect time to finish before the next test starts.
        AppLauncher.run(1000)
    }

    @Test
    fun settingsRowsWriteTheDeviceAndShowWhatItReportsBack() {
        val a = connect(EscSimulator.Settings())
        // An L10 has no speed limit in gear 0; in gear 1 it is a 6..20 slider whose top stop sends 22. No NFC rows.
        tap(a, "Settings")
        // An L10 in gear 0 shows the other rows but no speed limit row and no NFC rows.
        await { shows(a, "Turn signal sound") && shows(a, "Advanced settings") }
        assertFalse(shows(a, "Speed limit") || shows(a, "NFC"))
        Screen.back(a); AppLauncher.run(300)
        tap(a, "Eco")
        await { shows(a, "Slow") }
        tap(a, "Settings")
        await { shows(a, "Speed limit") }
        assertEquals("20km/h", row(a, "Speed limit"))
        // Dragging to the top stop of the 6..20 slider sends 22, not 20.
        slide(a, "Speed limit", 20)
        await { EscSimulator.config[2] == 22 }
        slide(a, "Speed limit", 10)
        await { EscSimulator.config[2] == 10 && row(a, "Speed limit") == "10km/h" }

        tap(a, "Unit"); tap(a, "Imperial (mph)"); Screen.back(a)
        await { EscSimulator.imperial && row(a, "Unit") == "Imperial (mph)" }
        // In mph the progress goes out times 1.61, truncated, and comes back times 0.61.
        slide(a, "Speed limit", 10)
        // 10 on the slider goes out as 10 × 1.61 = 16.1, truncated to 16. The device's 16 comes
        // back as 16 × 0.61 = 9.76, shown as 9.8mph.
        await { EscSimulator.config[2] == 16 && row(a, "Speed limit") == "9.8mph" }

        tap(a, "Start mode"); tap(a, "Kick to start"); Screen.back(a)
        // Kick to start is read back through bit 5 of the simulator's state.
        await { EscSimulator.bit(5) && row(a, "Start mode") == "Kick to start" }

        EscSimulator.trip = 12.3f
        tap(a, "Reset trip")
        assertTrue(Screen.describe(a).contains("Reset the trip distance?"))
        tap(a, "Confirm")
        await { EscSimulator.trip == 0f }

        tap(a, "Turn signal sound")
        // The turn signal switch writes 1 to register 42 and the row then shows On.
        await { EscSimulator.registers[42] == 1 && row(a, "Turn signal sound") == "On" }

        // Rename: refused while riding; the dialog edits the part after ePF; the device's answer shows.
        EscSimulator.speed = 10f; AppLauncher.run(1000)
        tap(a, "Rename device")
        assertTrue(Screen.describe(a).contains("Please stop the scooter first"))
        tap(a, "OK")
        EscSimulator.speed = 0f; AppLauncher.run(1000)
        tap(a, "Rename device")
        // The rename field starts with the current name, and the typed text is sent with ePF in
        // front, giving "ePFRide1".
        assertEquals("hw_zyd01", edit(a).text.toString())
        Screen.type(a, "Ride1")
        tap(a, "OK")
        await { Screen.describe(a).contains("The device name was changed.") }
        assertEquals("ePFRide1", EscSimulator.name)
        tap(a, "OK")
        // With AT answers turned off, the rename gets no reply; the failure message shows and the
        // name stays.
        EscSimulator.settings.answersAt = false
        tap(a, "Rename device")
        Screen.type(a, "Ride2")
        tap(a, "OK")
        await { Screen.describe(a).contains("The device name could not be changed.") }
        assertEquals("ePFRide1", EscSimulator.name)
    }

    @Test
    fun nfcFamilyUsesAndClearsCardsAndTunesAdvancedSettings() {
        val a = connect(EscSimulator.Settings().apply { type = "EPF_3" })
        tap(a, "Settings")
        await { row(a, "NFC") == "Off" && shows(a, "Clear NFC cards") && shows(a, "Turn signal sound") }
        // Gear 0 of an NFC family gets the 6..22 slider, which sends what it shows.
        assertEquals("15km/h", row(a, "Speed limit"))
        slide(a, "Speed limit", 22)
        // In gear 0 this family's slider value goes to config[1] unchanged, so 22 is sent as 22.
        await { EscSimulator.config[1] == 22 && row(a, "Speed limit") == "22km/h" }

        tap(a, "Clear NFC cards")
        assertTrue(Screen.describe(a).contains("NFC data can't be cleared while NFC is off"))
        // While NFC is off, Clear only shows a notice; Confirm just closes it.
        tap(a, "Confirm")
        tap(a, "NFC")
        await { EscSimulator.registers[40] == 1 && row(a, "NFC") == "On" }
        // Register 41 holds 3 before clearing and must hold 0 after.
        assertEquals(3, EscSimulator.registers[41])
        tap(a, "Clear NFC cards")
        tap(a, "Confirm")
        await { Screen.describe(a).contains("Done") }
        assertEquals(0, EscSimulator.registers[41])
        tap(a, "Confirm")

        EscSimulator.speed = 10f; AppLauncher.run(1000)
        tap(a, "Advanced settings")
        assertTrue(Screen.describe(a).contains("Please stop the scooter first"))
        tap(a, "OK")
        EscSimulator.speed = 0f; AppLauncher.run(1000)
        tap(a, "Advanced settings")
        await { row(a, "Throttle response") == "5km/h" && row(a, "Brake response") == "5km/h" }
        slide(a, "Throttle response", 8)
        // In both rows the register holds the km/h value times 3000: 8 gives 24000 and 1 gives
        // 3000.
        await { EscSimulator.registers[9] == 24000 && row(a, "Throttle response") == "8km/h" }
        slide(a, "Brake response", 1)
        await { EscSimulator.registers[10] == 3000 && row(a, "Brake response") == "1km/h" }

        // The ESC stops answering the reads: after its retries the app drops the link.
        EscSimulator.settings.answersModbus = false
        // Fifteen seconds covers the app's retries of the unanswered reads before it drops the
        // link.
        AppLauncher.run(15000)
        assertFalse(EscSimulator.connected)
    }

    @Test
    fun de029aHasTheNfcSwitchWithoutClearing() {
        val a = connect(EscSimulator.Settings().apply { type = "DE029A" })
        tap(a, "Settings")
        await { shows(a, "NFC") && shows(a, "Turn signal sound") && shows(a, "Advanced settings") }
        // This type shows the NFC switch but no row for clearing cards.
        assertFalse(shows(a, "Clear NFC cards"))
        assertEquals("15km/h", row(a, "Speed limit"))
        tap(a, "NFC")
        await { EscSimulator.registers[40] == 1 && row(a, "NFC") == "On" }
        tap(a, "NFC")
        await { EscSimulator.registers[40] == 0 && row(a, "NFC") == "Off" }
    }

    @Test
    fun passwordChangeChecksEachFieldAndTheDeviceThenWantsTheNewOne() {
        // Its own address, so the password it leaves with the app is not the last device of other tests.
        val a = connect(EscSimulator.Settings().apply { address = "C8:47:8C:00:00:08" })
        tap(a, "Settings")
        tap(a, "Change password")
        val confirm = a.findViewById<View>(R.id.btnConfirm)
        Screen.type(a, "123456", "Old password")
        // A wrong old password gets the error at once; the simulator's password is 888888.
        assertEquals("Enter the 6-digit old password", error(a, R.id.oldPassword))
        Screen.type(a, "888888", "Old password")
        assertEquals("", error(a, R.id.oldPassword))
        Screen.type(a, "11111", "New password")
        Screen.type(a, "11111", "Confirm new password")
        // Five-digit entries leave Confirm disabled.
        assertFalse(confirm.isEnabled)
        Screen.type(a, "111111", "New password")
        // The mismatch is reported on the confirm field as soon as the new field changes.
        assertEquals("The new passwords do not match", error(a, R.id.confirmPassword))
        Screen.type(a, "111111", "Confirm new password")
        assertEquals("", error(a, R.id.confirmPassword))
        assertTrue(confirm.isEnabled)

        EscSimulator.settings.answersAt = false
        tap(a, "Confirm")
        await { Screen.describe(a).contains("The password could not be changed.") }
        // The failed change leaves the device on its old password.
        assertEquals("888888", EscSimulator.password)
        tap(a, "OK")
        EscSimulator.settings.answersAt = true
        Screen.type(a, "888888", "Old password")
        Screen.type(a, "111111", "New password")
        Screen.type(a, "111111", "Confirm new password")
        tap(a, "Confirm")
        await { Screen.describe(a).contains("The password was changed.") }
        assertEquals("111111", EscSimulator.password)
        tap(a, "OK")

        // Next time the app asks for the password, and the device takes the new one.
        Screen.back(a); AppLauncher.run(300); Screen.back(a); AppLauncher.run(300)
        tap(a, "Connected")
        await { shows(a, "Disconnected") }
        tap(a, "Disconnected")
        await { dialogs(a).contains("hw_zyd01") }
        tap(a, "hw_zyd01")
        // The password dialog appears on the next connection because the password was changed.
        assertTrue(Screen.describe(a).contains("Enter the Bluetooth password"))
        Screen.type(a, "111111")
        tap(a, "OK")
        await { EscSimulator.authenticated && shows(a, "Connected") }

        // When the link drops, Confirm is disabled with the fields.
        tap(a, "Settings")
        tap(a, "Change password")
        Screen.type(a, "111111", "Old password")
        Screen.type(a, "222222", "New password")
        Screen.type(a, "222222", "Confirm new password")
        assertTrue(a.findViewById<View>(R.id.btnConfirm).isEnabled)
        Core.getInstance().disconnect()
        // Waits until the fields are disabled, then checks that Confirm was disabled with them.
        await { !a.findViewById<View>(R.id.oldPassword).isEnabled }
        assertFalse(a.findViewById<View>(R.id.btnConfirm).isEnabled)
    }

    @Test
    fun languageChoiceRestartsTheAppInThatLanguage() {
        val a = AppLauncher.start(EscSimulator.Settings())
        AppLauncher.run(1200)
        if (Screen.describe(a).contains("[Accept]")) tap(a, "Accept")
        tap(a, "Settings")
        tap(a, "Language")
        // The language picker lists ten languages.
        assertEquals(10, (Screen.find(topDialog()) { it is RecyclerView } as RecyclerView).adapter!!.itemCount)
        tap(a, "English"); Screen.back(a); AppLauncher.run(500)
        // Picking the language already in use starts no new activity.
        assertNull(shadowOf(a).nextStartedActivity)
        tap(a, "Language")
        tap(a, "Deutsch"); Screen.back(a); AppLauncher.run(500)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Builds the restarted activity from the intent the app sent, so its locale can be
        // checked.
        val b = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        AppLauncher.run(1200)
        assertEquals(Locale.GERMANY, b.resources.configuration.locales[0])
        tap(b, "Settings")
        assertEquals("Deutsch", row(b, "Language"))

        // Each of the ten list positions is stored as its own language and read back as that position.
        for (i in 0..9) {
            // Round trip: each list position's locale, once stored, must read back as that same
            // position.
            MultiLanguages.setAppLanguage(a, LanguagesHelper.instance.getLocale(i))
            assertEquals(i, LanguagesHelper.instance.getLocale(a))
        }
    }

    private fun connect(settings: EscSimulator.Settings): MainActivity {
        val a = AppLauncher.start(settings)
        AppLauncher.run(1200)
        // The consent and the last device are kept by the app's DataStore, which outlives a test.
        if (Screen.describe(a).contains("[Accept]")) tap(a, "Accept")
        tap(a, "Disconnected")
        await { dialogs(a).contains(settings.name) }
        tap(a, settings.name)
        // The password dialog appears only when the app holds no password for this device.
        if (Screen.describe(a).contains("Enter the Bluetooth password")) {
            Screen.type(a, settings.password)
            tap(a, "OK")
        }
        await { shows(a, "Connected") }
        // Extra time after the Connected label so the first status frames arrive before the test
        // goes on.
        AppLauncher.run(600)
        return a
    }

    /** Lets the app run until [done] holds, for at most 5 s. */
    private fun await(done: () -> Boolean) {
        // Polls 50 times at 100 ms, for 5 s in all. The last check fails the test if the condition
        // never held.
        repeat(50) { if (done()) return; AppLauncher.run(100) }
        assertTrue(done())
    }

    private fun tap(a: MainActivity, text: String, ms: Long = 300) {
        Screen.click(a, text)
        AppLauncher.run(ms)
    }

    private fun dialogs(a: MainActivity) = Screen.describe(a).substringAfter("== Dialog", "")

    /**
     * The most recently shown dialog still on screen. It throws when none is showing.
     */
    private fun topDialog() = ShadowDialog.getShownDialogs().last { it.isShowing }.window!!.decorView

    private fun edit(a: MainActivity) = Screen.find(topDialog()) { it is EditText } as EditText

    private fun error(a: MainActivity, id: Int) = a.findViewById<TextFieldBoxes>(id).errorText

    /**
     * The first TextView in the activity's view tree whose text equals the given text exactly.
     */
    private fun label(a: MainActivity, text: String) = Screen.find(a.window.decorView) { it is TextView && it.text.toString() == text }

    private fun shows(a: MainActivity, text: String) = label(a, text) != null

    /** The value a settings row shows beside its name, "" while there is no such row. */
    private fun row(a: MainActivity, name: String): String {
        val texts = ArrayList<String>()
        // The predicate always answers false, so find only visits the row's views while collecting
        // their non-blank texts.
        Screen.find(rowOf(a, name) ?: return "") { if (it is TextView && it.text.isNotBlank()) texts += it.text.toString(); false }
        // Removes the label itself. Example: a row with "Speed limit" and "20km/h" gives "20km/h".
        return (texts - name).joinToString(" ")
    }

    private fun rowOf(a: MainActivity, name: String) =
        label(a, name)?.let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }

    /** Drags the slider of the row [name] to [value] and lifts the finger there. */
    private fun slide(a: MainActivity, name: String, value: Int) {
        val bar = Screen.find(rowOf(a, name)!!) { it is BubbleSeekBar } as BubbleSeekBar
        // min and max are private floats of the slider's config builder, so they are read by
        // reflection.
        val range = bar.configBuilder.let { field(it, "min") to field(it, "max") }
        val thumb = 8 * a.resources.displayMetrics.density
        // Maps the value linearly onto the track between the two thumb margins. On the 6..20
        // slider, value 10 lands 4/14 ≈ 0.29 of the way along.
        val x = bar.paddingLeft + thumb + (value - range.first) / (range.second - range.first) *
                (bar.width - bar.paddingLeft - bar.paddingRight - 2 * thumb)
        val t = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        // Down and up at the same x, 50 ms apart, so the slider settles at that point and reports
        // it on release.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5f, 0))
    }

    /**
     * Reads a private Float field from the object's own class; it fails if that class does not
     * declare the field.
     */
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.getFloat(o)
}
