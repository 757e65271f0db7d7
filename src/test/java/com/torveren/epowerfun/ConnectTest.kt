/*
 * Robolectric tests that drive the app against a simulated ESC, from the consent, location and
 * permission checks through the scan list to a connection. Each test starts the app with an
 * EscSimulator.Settings and advances its clock with AppLauncher.run. It then checks the screen's
 * text, EscSimulator's link state, the shared MyViewModel and the LastConnect entry in the
 * DataStore. Both the six-digit password family and the families that use the fixed password are
 * covered, as are wrong and unanswered passwords and a reconnect after a restart.
 */
package com.torveren.epowerfun

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.widget.EditText
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.torveren.epowerfun.model.MyViewModel
import com.torveren.epowerfun.widget.DataUtils
import com.torveren.library.bean.ConnectInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import launch.AppLauncher
import launch.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import sim.EscSimulator

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The model is shared by every test in the JVM, so values such as lastConnect can carry over
     * from an earlier test.
     */
    private val model = MyViewModel.instance
    /**
     * The DataStore key under which the app keeps the last ConnectInfo; saved() reads it back.
     */
    private val lastConnect = stringPreferencesKey("LastConnect")

    // The DataStore and the model outlive a test in this JVM: each test uses its own device address, so a device
    // another test connected is not this test's last device.
    private fun esc(name: String, n: Int, password: String = "888888") =
        EscSimulator.Settings().also { it.name = name; it.address = "C8:47:8C:00:06:0$n"; it.password = password }

    /** From the app's start to Home, the consent accepted if it is asked. */
    private fun home(settings: EscSimulator.Settings): Activity {
        val a = AppLauncher.start(settings)
        // 1500 ms is enough for the splash to end and Home to show.
        AppLauncher.run(1500)
        // Accept is clicked only when it shows, since an earlier test in this JVM may already have
        // accepted it.
        if (shows(a, "[Accept]")) Screen.click(a, "Accept")
        return a
    }

    /**
     * The Disconnected button on Home opens the scan list; the 1500 ms wait lets the first scan
     * result arrive.
     */
    private fun deviceList(settings: EscSimulator.Settings) = home(settings).also { tap(it, "Disconnected", 1500) }

    private fun tap(a: Activity, text: String, millis: Long = 300) {
        Screen.click(a, text)
        AppLauncher.run(millis)
    }

    /**
     * Assertions match substrings of the described screen, so a label also matches inside longer
     * text.
     */
    private fun shows(a: Activity, text: String) = Screen.describe(a).contains(text)
    private fun assertShows(a: Activity, vararg texts: String) {
        // The screen is described once and put into the failure message, so a failing check shows
        // what was actually displayed.
        val screen = Screen.describe(a)
        for (t in texts) assertTrue("\"$t\" not on:\n$screen", screen.contains(t))
    }
    private fun assertNotShows(a: Activity, vararg texts: String) {
        val screen = Screen.describe(a)
        for (t in texts) assertFalse("\"$t\" on:\n$screen", screen.contains(t))
    }

    /**
     * runBlocking waits for the first value of the DataStore flow; callers compare it with a
     * ConnectInfo.
     */
    private fun saved() = runBlocking { DataUtils.readDataSerializable(lastConnect).first() }
    /**
     * Finds the pull-to-refresh layout inside the showing list dialog; firstNotNullOf throws,
     * failing the test, when no showing dialog contains one.
     */
    private fun srl() = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .firstNotNullOf { d -> d.window?.decorView?.let { Screen.find(it) { v -> v is SmartRefreshLayout } } } as SmartRefreshLayout

    @Test
    fun theConsentLocationAndPermissionsComeBeforeTheScan() {
        // A first install: nothing accepted yet.
        runBlocking { DataUtils.saveDataBool(booleanPreferencesKey("isShowPolicy"), true) }
        val a = AppLauncher.start(esc("hw_zyd01", 1))
        AppLauncher.run(1500)
        assertShows(a, "Privacy policy", "[Accept]")
        // Closed without accepting: the button asks for the consent again, and nothing is scanned.
        Screen.back(a)
        tap(a, "Disconnected")
        assertShows(a, "[Accept]")
        assertNotShows(a, "Available devices")
        tap(a, "Accept")
        // The second argument is the default; reading back false shows that the acceptance was
        // written, not defaulted.
        assertFalse(runBlocking { DataUtils.readDataBool(booleanPreferencesKey("isShowPolicy"), true).first() }!!)

        // Location off: a dialog leads to the location settings.
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // With location off, the scan button must show the location dialog instead of scanning.
        location.setLocationEnabled(false)
        tap(a, "Disconnected")
        assertShows(a, "Scanning for Bluetooth devices needs location")
        tap(a, "Yes")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        location.setLocationEnabled(true)

        // The Bluetooth permissions not yet allowed: the system asks, and the list opens once the person allows.
        val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Denied permissions make the app ask the system for both, and the list must stay closed
        // until the result comes.
        shadowOf(app).denyPermissions(*bluetooth)
        tap(a, "Disconnected")
        assertNotShows(a, "Available devices")
        val request = shadowOf(a).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(bluetooth.toList()))
        shadowOf(app).grantPermissions(*bluetooth)
        // The test grants the permissions and then delivers the result itself, as the system would
        // after the person allows.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        AppLauncher.run(1500)
        assertShows(a, "Available devices", "hw_zyd01")
        tap(a, "Cancel")
    }

    @Test
    fun theListShowsEachDeviceOnceRefreshesAndTheScanStopsByItself() {
        // The HW_EP02 device is listed under the name ePF-PULSE, as the assertions below expect.
        val a = home(esc("HW_EP02", 2))
        tap(a, "Disconnected", 1500)
        assertShows(a, "list of 1 rows:\n    - ePF-PULSE\n    - C8:47:8C:00:06:02\n    - -60 dBm")
        // The refresh indicator runs while the first scan is still going.
        assertTrue(srl().isRefreshing)
        // While the scan runs the radio hears another device, then the ESC again, nearer.
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // single() requires exactly one advertisement from the simulator; its record and timestamp
        // are reused for the injected reports.
        val esc = ReflectionHelpers.getField<Set<ScanResult>>(scanner, "scanResults").single()
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:47:8C:00:06:22")
        shadowOf(other).setName("hw_ef22")
        for ((device, rssi) in listOf(other to -80, esc.device to -50)) {
            // Both reports reuse the ESC's scan record and timestamp, so they differ only in
            // device and RSSI.
            val report = ScanResult(device, 0x11, 1, 0, 255, 127, rssi, 0, esc.scanRecord, esc.timestampNanos)
            // Every registered callback gets the report, as the radio would deliver it, and the
            // app then has 300 ms to update.
            scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, report) }
            AppLauncher.run(300)
        }
        // The second ESC report updates its own row to -50 dBm instead of adding a row, so only
        // two rows remain.
        assertShows(a, "list of 2 rows:", "- ePF-PULSE\n    - C8:47:8C:00:06:02\n    - -50 dBm",
            "- ePF-PULSE\n    - C8:47:8C:00:06:22\n    - -80 dBm")

        // 10 s after its start the scan stops by itself, and the indicator ends.
        AppLauncher.run(10000)
        // No active scan left shows that the app stopped the scan itself, without any tap.
        assertTrue(scanner.activeScans.isEmpty())
        assertEquals(RefreshState.None, srl().state)

        // Pulled down: the list empties and fills from a new scan, where only the ESC is heard.
        srl().autoRefresh()
        AppLauncher.run(1500)
        // The injected device is gone and the ESC is back at its simulated -60 dBm, so the list
        // was cleared and not merged.
        assertShows(a, "list of 1 rows:\n    - ePF-PULSE\n    - C8:47:8C:00:06:02\n    - -60 dBm")
        assertFalse(scanner.activeScans.isEmpty())
        tap(a, "Cancel")
    }

    @Test
    fun aHwUgDeviceAsksForSixDigitsAndAWrongPasswordAsksAgain() {
        val settings = esc("hw_ug03", 3, "246810")
        val a = deviceList(settings)
        tap(a, "hw_ug03")
        // An hw_ug name opens the password dialog before any connection, with OK disabled until
        // the entry is valid.
        assertShows(a, "Enter the Bluetooth password", "[OK] (disabled)")
        // Traced: five digits leave OK disabled with no error; seven digits also set the length
        // error; any six digits enable OK, even the wrong 135791.
        for ((typed, ok) in listOf("24681" to false, "2468101" to false, "135791" to true)) {
            Screen.type(a, typed)
            val field = Screen.find(ShadowDialog.getLatestDialog().window!!.decorView) { it is EditText } as EditText
            // The typed text is the assertion message, so a failure names the case.
            assertEquals(typed, if (typed.length > 6) "The password is 6 digits" else null, field.error?.toString())
            assertShows(a, if (ok) "[OK]\n" else "[OK] (disabled)")
        }
        // No wait, so the connecting dialog can be checked before the reply arrives.
        tap(a, "OK", 0)
        assertShows(a, "Connecting to the Bluetooth device")
        // The typed 135791 differs from the simulator's 246810, and within 3000 ms the device's
        // wrong-password reply has come back.
        AppLauncher.run(3000)
        // A wrong password: the stored one is cleared, and the retry leads to the password dialog.
        assertShows(a, "Wrong Bluetooth password")
        assertNotShows(a, "Connecting to the Bluetooth device")
        assertEquals("", model.lastConnect.pwd)
        // The simulator's link is dropped after the rejection.
        assertFalse(EscSimulator.connected)
        tap(a, "OK")
        assertShows(a, "Enter the Bluetooth password")
        Screen.type(a, "246810")
        tap(a, "OK", 4000)
        assertNotShows(a, "Connecting to the Bluetooth device", "Wrong Bluetooth password")
        assertShows(a, "Connected (button)", "hw_ug03")
        assertTrue(EscSimulator.authenticated)
        // Comparing with a full ConnectInfo also checks that needPwd keeps its default true for
        // this family.
        assertEquals(ConnectInfo("hw_ug03", settings.address, "246810"), saved())
    }

    @Test
    fun theOtherFamiliesConnectAtOnceWithTheFixedPassword() {
        // Numbers 4 and 5 give addresses that no other test uses.
        for ((n, name) in listOf(4 to "zyd04", 5 to "ePF-X05")) {
            val settings = esc(name, n)
            val a = deviceList(settings)
            tap(a, name, 0)
            assertShows(a, "Connecting to the Bluetooth device")
            // These names connect without asking for a password.
            assertNotShows(a, "Enter the Bluetooth password")
            AppLauncher.run(4000)
            assertShows(a, "Connected (button)")
            assertNotShows(a, "Connecting to the Bluetooth device")
            assertTrue(EscSimulator.authenticated)
            // Only name, address and password are compared, so needPwd is not checked for these
            // families.
            assertEquals(listOf(name, settings.address, "888888"), (saved() as ConnectInfo).let { listOf(it.name, it.address, it.pwd) })
            // Tapping Connected disconnects, so the next round starts from a dropped link.
            tap(a, "Connected", 1000)
        }
    }

    @Test
    fun noAnswerToThePasswordGivesTheTimeoutDialog() {
        // With answersAt off, the test expects the login to go unanswered and the timeout dialog
        // to follow.
        val settings = esc("hw_zyd07", 7).also { it.answersAt = false }
        val a = deviceList(settings)
        tap(a, "hw_zyd07", 0)
        assertShows(a, "Connecting to the Bluetooth device")
        // 6000 ms outlasts the password timeout that the next assertion depends on.
        AppLauncher.run(6000)
        assertShows(a, "Password check timed out")
        assertNotShows(a, "Connecting to the Bluetooth device")
        tap(a, "OK")
        // After the timeout, OK leads to the password dialog, even for an hw_zyd name that
        // otherwise connects with the fixed password.
        assertShows(a, "Enter the Bluetooth password")
    }

    @Test
    fun disconnectResetsTheStatusAndARestartConnectsToTheLastDeviceAtOnce() {
        val settings = esc("hw_ug08", 8, "112233")
        val a = deviceList(settings)
        tap(a, "hw_ug08")
        Screen.type(a, "112233")
        tap(a, "OK", 4000)
        EscSimulator.speed = 9f
        AppLauncher.run(1000)
        // The 9 km/h on the meter shows that status frames reach the screen; 80% is the
        // simulator's battery.
        assertShows(a, "Connected (button)", "meter: 9.0 km/h, battery 80%")

        // Disconnect by the same button: the link drops and the model goes back to its start values.
        tap(a, "Connected", 1000)
        assertShows(a, "Disconnected (button)", "meter: 0.0 km/h, battery 0%")
        assertFalse(EscSimulator.connected)
        // Both the connection flag and the monitor values in the model must be back at their start
        // values.
        assertFalse(model.isConnected.value)
        assertEquals(0f, model.monitor.value.speed)

        // A restart (a new process, its model empty) reads the last device back from the DataStore.
        val b = AppLauncher.start(settings)
        AppLauncher.run(1500)
        // The model's lastConnect is filled from the DataStore at start, password included.
        assertEquals(ConnectInfo("hw_ug08", settings.address, "112233"), model.lastConnect)
        tap(b, "Disconnected", 1500)
        tap(b, "hw_ug08", 0)
        // The saved password for this address is sent directly, so no dialog appears.
        assertNotShows(b, "Enter the Bluetooth password")
        AppLauncher.run(4000)
        assertShows(b, "Connected (button)", "hw_ug08")
        assertTrue(EscSimulator.authenticated)
    }
}
