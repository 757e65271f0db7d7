package com.torveren.epowerfun

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseBinderAdapter
import com.torveren.epowerfun.model.ModelNormal
import com.torveren.epowerfun.widget.DoubleMeter
import com.torveren.library.Core
import launch.AppLauncher
import launch.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import sim.EscSimulator

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    /** The app's singletons outlive a test as they would not outlive a process: leave each test disconnected. */
    @After
    fun disconnect() {
        Core.getInstance().disconnect()
        AppLauncher.run(1500)
    }

    /** From the app's start: accept the privacy policy, open the device list, tap the device. */
    private fun connect(settings: EscSimulator.Settings = EscSimulator.Settings(), speed: Float = 0f): Activity {
        val a = AppLauncher.start(settings)
        EscSimulator.speed = speed
        AppLauncher.run(1500)
        // The consent is kept in the process's DataStore, so it is asked only in the first test.
        if (dialogs().isNotEmpty()) Screen.click(a, "Accept")
        Screen.click(a, "Disconnected")
        AppLauncher.run(1500)
        Screen.click(a, if (settings.name.startsWith("HW_EP")) "ePF-PULSE" else settings.name)
        AppLauncher.run(4000)
        return a
    }

    private fun tap(a: Activity, text: String, millis: Long = 1500) {
        Screen.click(a, text)
        AppLauncher.run(millis)
    }

    private fun button(a: Activity, id: Int) = a.findViewById<TextView>(id)
    private fun meter(a: Activity) = Screen.find(a.window.decorView) { it is DoubleMeter } as DoubleMeter
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }
    private fun setImperial(on: Boolean) {
        EscSimulator.registers[0] = if (on) EscSimulator.registers[0] or 0x40 else EscSimulator.registers[0] and 0x40.inv()
    }

    @Test
    fun homeAndDetailsFollowTheStatusFramesAndTheUnitBit() {
        val a = connect(EscSimulator.Settings().apply { name = "HW_EP01" })
        assertEquals("ePF-PULSE", button(a, R.id.name_middle).text.toString())
        assertEquals("Connected", button(a, R.id.btnBle).text.toString())
        assertTrue(button(a, R.id.btnBle).isSelected)
        assertEquals("Eco", button(a, R.id.btnGear).text.toString())
        assertEquals("Lock", button(a, R.id.btnLock).text.toString())
        assertFalse(button(a, R.id.btnLock).isSelected)

        EscSimulator.speed = 18f
        EscSimulator.battery = 55
        AppLauncher.run(1000)
        assertEquals(18f, meter(a).value, 0.001f)
        assertEquals(55, meter(a).secondValue)
        assertEquals("km/h", meter(a).unit)

        // The ESC reports in mph while its unit bit is set, and the label follows the bit.
        setImperial(true)
        AppLauncher.run(1000)
        assertEquals(18 * 0.621371f, meter(a).value, 0.01f)
        assertEquals("mph", meter(a).unit)
        setImperial(false)
        AppLauncher.run(1500)
        assertEquals("km/h", meter(a).unit)

        // Details: every reading of the frame, in the unit the device reports in.
        EscSimulator.apply {
            battery = 64; speed = 10f; voltage = 40.5f; current = 3f; temperature = 31; trip = 4.2f; odometer = 123.4f
        }
        tap(a, "Details")
        val list = Screen.find(a.window.decorView) { it is RecyclerView } as RecyclerView
        fun rows() = (list.adapter as BaseBinderAdapter).data.map { (it as ModelNormal).value }
        assertEquals(listOf("64%", "10.0km/h", "40.5V", "3.0A", "121.5W", "31°C", "4.2km", "123.4km", "1.5.3"), rows())
        EscSimulator.current = 2f
        setImperial(true)
        AppLauncher.run(1000)
        assertEquals(listOf("64%", "6.2mph", "40.5V", "2.0A", "81.0W", "31°C", "2.6mi", "76.7mi", "1.5.3"), rows())
        // A unit change alone, the readings the same (all naught), relabels the rows too.
        EscSimulator.apply { speed = 0f; trip = 0f; odometer = 0f }
        AppLauncher.run(1000)
        setImperial(false)
        AppLauncher.run(1000)
        assertEquals(listOf("64%", "0.0km/h", "40.5V", "2.0A", "81.0W", "31°C", "0.0km", "0.0km", "1.5.3"), rows())
    }

    @Test
    fun gearAndLockButtonsSendAndShowWhatTheDeviceReports() {
        val a = connect()
        tap(a, "Eco")
        assertEquals(1, EscSimulator.gear)
        assertEquals("Slow", button(a, R.id.btnGear).text.toString())
        assertTrue(button(a, R.id.btnGear).isActivated)
        tap(a, "Slow")
        assertEquals(2, EscSimulator.gear)
        assertEquals("Sport", button(a, R.id.btnGear).text.toString())
        assertTrue(button(a, R.id.btnGear).isSelected)
        // After sports the button asks for gear 3, which the ESC takes as the first gear again.
        tap(a, "Sport")
        assertEquals(0, EscSimulator.gear)
        assertEquals("Eco", button(a, R.id.btnGear).text.toString())
        assertFalse(button(a, R.id.btnGear).isSelected || button(a, R.id.btnGear).isActivated)
        // A gear changed on the scooter itself shows too.
        EscSimulator.registers[0] = EscSimulator.registers[0] or 2
        AppLauncher.run(1500)
        assertEquals("Sport", button(a, R.id.btnGear).text.toString())

        // Lock and unlock: only at standstill, and the button follows the device's lock bit.
        tap(a, "Lock")
        assertTrue(EscSimulator.lock)
        assertEquals("Unlock", button(a, R.id.btnLock).text.toString())
        assertTrue(button(a, R.id.btnLock).isSelected)

        // Moving: the tap sends nothing and the button keeps the device's state.
        EscSimulator.speed = 5f
        AppLauncher.run(1500)
        tap(a, "Unlock")
        assertTrue(EscSimulator.lock)
        assertEquals("Unlock", button(a, R.id.btnLock).text.toString())

        EscSimulator.speed = 0f
        AppLauncher.run(1500)
        tap(a, "Unlock")
        assertFalse(EscSimulator.lock)
        assertEquals("Lock", button(a, R.id.btnLock).text.toString())
        assertFalse(button(a, R.id.btnLock).isSelected)
    }

    @Test
    fun connectingWhileRidingShowsTheTooFastDialogAndAReconnectAtRestWorks() {
        val a = connect(speed = 12f)
        assertFalse(EscSimulator.connected)
        assertEquals("Disconnected", button(a, R.id.btnBle).text.toString())
        val dialog = Screen.describe(a).substringAfter("== Dialog")
        assertTrue(dialog, dialog.contains("Operation too fast") && dialog.contains("Please try again."))
        tap(a, "OK", 500)
        assertTrue(dialogs().isEmpty())
        assertTrue(Screen.describe(a).startsWith("== Screen: HomeFragment"))

        // At 2 km/h or less the same connection goes through.
        EscSimulator.speed = 2f
        tap(a, "Disconnected")
        tap(a, "hw_zyd01", 4000)
        assertTrue(EscSimulator.connected)
        assertEquals("Connected", button(a, R.id.btnBle).text.toString())
    }
}
