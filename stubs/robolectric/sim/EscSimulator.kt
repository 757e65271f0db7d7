// The simulated device for running the app under Robolectric: a stand-in scooter motor controller (ESC).
@file:Suppress("DEPRECATION")

package sim

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.util.ReflectionHelpers

/*
 * Usage, inside a Robolectric test or the launcher, before MainActivity starts:
 *   EscSimulator.install()                                  // default settings
 *   EscSimulator.install(EscSimulator.Settings().apply { name = "HW_EP01"; type = "EPF_3" })
 *   EscSimulator.speed = 12f                                // live state, read by the next status frame
 * install() turns Bluetooth on, advertises the device (scan results carry name, address and RSSI),
 * makes it connectable through Robolectric's Bluetooth shadows (no custom shadow is needed) and
 * resets all state from the settings. Call it again in each test: the object outlives a test.
 *
 * Settings (defaults):
 *   name "hw_zyd01"           advertised name; the app picks its password rule by it (hw_ug, HW_EP, hw_z, zyd, others)
 *   address "C8:47:8C:00:00:01", rssi -60
 *   password "888888"         the password that AT+PWD[..] must match
 *   type "ZYD012L10_C1"       controller string of the ESC info block = device type (EPF_3, DE029A, ES1DE, ...)
 *   hardware "HW9026_V1.1", boot "B-01.0.00", firmware "F-01.0.02-1460", uniqueCode "00000001"   the rest of the ESC info
 *   battery "BAT-00000001"    battery info text (fc 0x08)
 *   mtu 158                   largest MTU granted; 100 or less makes the app send 20-byte firmware chunks
 *   answersAt true            false: AT commands get no answer at all (password timeout)
 *   hasPassword true          false: every AT command is answered ERR+AT (firmware without a password)
 *   answersModbus true        false: the 0x01 frames (ESC info, register reads and writes) get no answer
 * Register 43 holds the trip in 0.1 km (a write of 0 resets the trip the status frame reports); register 41 counts
 * the NFC cards learnt (3 at the start; a write of 0 clears the list, other writes are ignored).
 * After a firmware update the ESC reports, as its firmware, the text that opens the image it received (up to
 * 16 bytes, NUL-ended, as the images in assets/firmwares.db3 begin); an image that opens otherwise leaves the
 * version as it was.
 */
object EscSimulator {

    class Settings {
        var name = "hw_zyd01"
        var address = "C8:47:8C:00:00:01"
        var rssi = -60
        var password = "888888"
        var type = "ZYD012L10_C1"
        var hardware = "HW9026_V1.1"
        var boot = "B-01.0.00"
        var firmware = "F-01.0.02-1460"
        var uniqueCode = "00000001"
        var battery = "BAT-00000001"
        var mtu = 158
        var answersAt = true
        var hasPassword = true
        var answersModbus = true
    }

    var settings = Settings()
        private set

    // Device state: what the app writes is what it reads back.
    var name = ""
        private set
    var password = ""
        private set
    var firmware = ""
        private set
    var speed = 0f          // km/h
    var battery = 80        // %
    var voltage = 42f       // V
    var current = 0f        // A
    var temperature = 25    // °C
    /** km; register 43 holds it in 0.1 km, so a write there (0 = reset) changes the trip reported. */
    var trip: Float
        get() = registers[43] / 10f
        set(value) { registers[43] = Math.round(value * 10) and 0xFFFF }
    var odometer = 0f       // km
    /** Parameter registers (fc 0x03 / 0x10); register 0 holds the gear, light, cruise, lock and unit bits. */
    val registers = IntArray(256)
    /** Config bytes cb1..cb4 of the AB 01 frame, written by AB 00 0A. */
    val config = IntArray(4)
    /** The last complete firmware image received (0x50 packets in index order), or null. */
    var firmwareImage: ByteArray? = null
        private set
    var authenticated = false
        private set

    val connected: Boolean get() = link?.connected == true
    val gear: Int get() = registers[0] and 3
    val light: Boolean get() = bit(2)
    val imperial: Boolean get() = bit(6)
    val cruise: Boolean get() = bit(9)
    val lock: Boolean get() = bit(11)
    fun bit(n: Int) = registers[0] shr n and 1 == 1

    internal var link: SimLink? = null
    private var lastWrite = byteArrayOf()
    private var lastWriteAt = 0L
    private var fwPacket: ByteArrayOutputStream? = null
    private var fwDone: ByteArray? = null
    private val fwPackets = sortedMapOf<Int, ByteArray>()

    fun install(settings: Settings = Settings()) {
        this.settings = settings
        link = null
        val adapter = BluetoothAdapter.getDefaultAdapter()
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(settings.address)
        val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowDevice.setGattConnectionInterceptor { gatt -> link = SimLink(gatt, settings) }
        reset()
    }

    /** Restores the device state from the settings (keeps the Bluetooth wiring) and advertises the name. */
    @Synchronized
    fun reset() {
        name = settings.name
        password = settings.password
        firmware = settings.firmware
        speed = 0f; battery = 80; voltage = 42f; current = 0f; temperature = 25; trip = 0f; odometer = 0f
        registers.fill(0)
        // Start values, within their ranges, for the parameter registers the app shows.
        for ((addr, value) in listOf(2 to 21845, 4 to 15, 9 to 15000, 10 to 15000, 11 to 640, 12 to 960,
                19 to 360, 23 to 254, 32 to 250, 41 to 3)) registers[addr] = value
        config[0] = 25; config[1] = 15; config[2] = 20; config[3] = 25
        firmwareImage = null
        authenticated = false
        fwPacket = null; fwDone = null; fwPackets.clear()
        advertise()
    }

    /** Puts the current name in the device and in the scan result that the next scan reports. */
    private fun advertise() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(settings.address)
        Shadow.extract<ShadowBluetoothDevice>(device).setName(name)
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        ReflectionHelpers.getField<MutableSet<ScanResult>>(scanner, "scanResults")
            .removeIf { it.device.address == settings.address }
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes +
                byteArrayOf(5, 0x03, 0xF0.toByte(), 0xF1.toByte(), 0xF0.toByte(), 0xF2.toByte())
        val scanRecord = ReflectionHelpers.callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes",
            ReflectionHelpers.ClassParameter.from(ByteArray::class.java, record))
        scanner.addScanResult(ScanResult(device, 0x11, 1, 0, 255, 127, settings.rssi, 0, scanRecord,
            SystemClock.elapsedRealtimeNanos()))
    }

    internal fun disconnected() {
        authenticated = false
        fwPacket = null; fwDone = null
    }

    /** AT text on the CMD channel (F2F1); the answer goes to F2F2. */
    @Synchronized
    internal fun onCommand(link: SimLink, bytes: ByteArray) {
        if (!settings.answersAt) return
        val text = String(bytes, Charsets.UTF_8)
        val reply = when {
            !settings.hasPassword -> "ERR+AT"
            text.startsWith("AT+PWDM") -> {
                val pwd = argument(text, "AT+PWDM")
                if (!authenticated || pwd.isEmpty()) return
                password = pwd
                "OK+PWDM"
            }
            text.startsWith("AT+PWD") -> {
                authenticated = argument(text, "AT+PWD") == password
                if (authenticated) "OK+PWD:Y" else "OK+PWD:N"
            }
            text.startsWith("AT+NAME") -> {
                val newName = argument(text, "AT+NAME")
                if (!authenticated || newName.isEmpty()) return
                name = newName
                advertise()
                "OK+NAME"
            }
            else -> "ERR+AT"
        }
        link.notify(SimLink.CMD_RX, reply.toByteArray())
        // Once the link is open the ESC reports its status once, unasked: the app checks the speed before it goes on.
        if (text.startsWith("AT+PWD") && !text.startsWith("AT+PWDM") && (authenticated || !settings.hasPassword))
            link.notify(SimLink.DATA_RX, statusFrame())
    }

    private fun argument(text: String, command: String) =
        text.removePrefix(command).removePrefix("=").removeSurrounding("[", "]")

    /** Binary frames on the DATA channel (F1F1); answers go to F1F2. */
    @Synchronized
    internal fun onData(link: SimLink, b: ByteArray) {
        if (settings.hasPassword && !authenticated) return
        val collecting = fwPacket
        if (collecting != null && (collecting.size() > 0 || !isMarker(b))) {
            collecting.write(b)
            val p = collecting.toByteArray()
            if (p.size >= 6 && p.size >= u16(p, 4) + 8) {
                fwPacket = null
                if (p[1] == 0x50.toByte() && p.size == u16(p, 4) + 8 && crcOk(p)) fwDone = p
            }
            return
        }
        when {
            isMarker(b) -> {
                val done = fwDone
                if (done != null) {
                    fwPackets[u16(done, 2)] = done.copyOfRange(6, done.size - 2)
                    fwDone = null
                    link.notify(SimLink.DATA_RX, withCrc(done.copyOfRange(0, 6)))
                } else {
                    fwPacket = ByteArrayOutputStream()
                }
            }
            b.size == 4 && b[0] == 0xA5.toByte() && b[1] == 0x02.toByte() && b[3] == 0x5A.toByte() ->
                link.notify(SimLink.DATA_RX, statusFrame() + configFrame())
            b.size == 10 && b[0] == 0xAB.toByte() && b[1] == 0.toByte() && b[2] == 0x0A.toByte() && crcOk(b) ->
                applySettings(b)
            b.size >= 4 && b[0] == 0x01.toByte() && crcOk(b) -> if (settings.answersModbus) modbus(link, b)
        }
    }

    private fun isMarker(b: ByteArray) =
        b.size == 8 && b[0] == 0xA5.toByte() && b[1] == 0x01.toByte() && b[2] == 0xFE.toByte() && b[7] == 0x5A.toByte()

    /** AB 00 0A [config][cb1..cb4]: config bit i → register-0 bit 0, 1, 2, 15, 9, 5, 6, 11. */
    private fun applySettings(b: ByteArray) {
        val cfg = b[3].toInt()
        var reg0 = registers[0]
        intArrayOf(0, 1, 2, 15, 9, 5, 6, 11).forEachIndexed { i, bit ->
            reg0 = if (cfg shr i and 1 == 1) reg0 or (1 shl bit) else reg0 and (1 shl bit).inv()
        }
        setRegister(0, reg0)
        for (i in 0..3) config[i] = b[4 + i].toInt() and 0xFF
    }

    /** Register 0 has three gears (0..2): the app's gear button sends gear + 1, so 3 wraps to 0. */
    private fun setRegister(addr: Int, value: Int) {
        // Register 41 counts the NFC cards the scooter has learnt: writing 0 clears the list, other writes are ignored.
        if (addr == 41 && value != 0) return
        registers[addr] = if (addr == 0 && value and 3 == 3) value and 0xFFFC else value and 0xFFFF
    }

    private fun modbus(link: SimLink, b: ByteArray) {
        val fc = b[1].toInt() and 0xFF
        val reply: ByteArray? = when (fc) {
            0x03, 0x07, 0x08 -> if (b.size != 8) null else {
                val addr = u16(b, 2)
                val count = u16(b, 4)
                val data: ByteArray? = when (fc) {
                    0x03 -> if (addr + count > registers.size) null
                            else ByteArray(count * 2) { i -> (registers[addr + i / 2] shr (if (i % 2 == 0) 8 else 0)).toByte() }
                    0x07 -> slice(escInfo(), addr, count * 2)
                    else -> slice(text(settings.battery, 16), addr, count * 2)
                }
                if (data == null) exception(fc) else withCrc(b.copyOfRange(0, 4) + data.size.toByte() + data)
            }
            0x10 -> {
                val addr = u16(b, 2)
                val qty = u16(b, 4)
                if (b.size != 9 + qty * 2 || b[6].toInt() and 0xFF != qty * 2) null
                else if (addr + qty > registers.size) exception(fc)
                else {
                    for (i in 0 until qty) setRegister(addr + i, u16(b, 7 + i * 2))
                    val now = SystemClock.uptimeMillis()
                    val repeat = b.contentEquals(lastWrite) && now - lastWriteAt < 150
                    lastWrite = b.clone()
                    lastWriteAt = now
                    if (repeat) null else withCrc(b.copyOfRange(0, 6))
                }
            }
            0x51 -> { fwPackets.clear(); withCrc(b.copyOfRange(0, 2)) }
            0x52 -> { link.notify(SimLink.DATA_RX, withCrc(b.copyOfRange(0, 2)), 100); null }
            0x53 -> { finishFirmware(); withCrc(b.copyOfRange(0, 2)) }
            else -> null
        }
        if (reply != null) link.notify(SimLink.DATA_RX, reply)
    }

    private fun finishFirmware() {
        if (fwPackets.isEmpty() || fwPackets.lastKey() != fwPackets.size - 1) return
        val image = ByteArrayOutputStream().apply { fwPackets.values.forEach { write(it) } }.toByteArray()
        firmwareImage = image
        val head = String(image.copyOf(minOf(16, image.size)), Charsets.ISO_8859_1).substringBefore('\u0000').trimEnd()
        if (head.length >= 3 && head.all { it in '!'..'~' }) firmware = head
        fwPackets.clear()
    }

    /** The 80-byte ESC info block: controller, hardware, boot, firmware, unique code, 16 bytes each. */
    private fun escInfo() = text(settings.type, 16) + text(settings.hardware, 16) + text(settings.boot, 16) +
            text(firmware, 16) + text(settings.uniqueCode, 16)

    private fun text(s: String, size: Int) = s.toByteArray().copyOf(size)

    private fun slice(block: ByteArray, addr: Int, size: Int) =
        if (addr + size > block.size) null else block.copyOfRange(addr, addr + size)

    private fun exception(fc: Int) = withCrc(byteArrayOf(1, (fc or 0x80).toByte(), 2))

    /** AB 00: the status frame the app decodes in its monitor (25 bytes); speed and distances in mph and miles while imperial. */
    private fun statusFrame(): ByteArray {
        val k = if (imperial) 0.621371f else 1f
        val f = ByteArray(25)
        f[0] = 0xAB.toByte(); f[2] = 0x19
        f[4] = gear.toByte()
        f[5] = battery.toByte()
        put(f, 6, (speed * k * 1000).toInt(), 2); put(f, 8, (speed * k * 1000).toInt(), 2)
        put(f, 10, Math.round(voltage * 10), 2)
        put(f, 12, Math.round(current * 64), 2)
        f[14] = temperature.toByte()
        put(f, 16, Math.round(trip * k * 10), 2)
        put(f, 18, Math.round(odometer * k * 10), 3)
        put(f, 21, registers[0], 2)
        return withCrc(f.copyOf(23))
    }

    /** AB 01: config bytes cb1..cb4 and the distance since the last service (register 73, in 10 m). */
    private fun configFrame(): ByteArray {
        val f = ByteArray(23)
        f[0] = 0xAB.toByte(); f[1] = 0x01
        for (i in 0..3) f[3 + i] = config[i].toByte()
        put(f, 7, registers[73], 2)
        return withCrc(f)
    }

    private fun put(f: ByteArray, at: Int, value: Int, size: Int) {
        for (i in 0 until size) f[at + i] = (value shr (8 * (size - 1 - i))).toByte()
    }

    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF shl 8) or (b[at + 1].toInt() and 0xFF)

    private fun crcOk(b: ByteArray): Boolean {
        val crc = crc16(b, b.size - 2)
        return b[b.size - 2] == crc.toByte() && b[b.size - 1] == (crc shr 8).toByte()
    }

    private fun withCrc(b: ByteArray): ByteArray {
        val crc = crc16(b, b.size)
        return b + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    /** CRC-16/MODBUS (init 0xFFFF, reflected polynomial 0xA001), sent low byte first. */
    fun crc16(b: ByteArray, length: Int): Int {
        var crc = 0xFFFF
        for (i in 0 until length) {
            crc = crc xor (b[i].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) crc shr 1 xor 0xA001 else crc shr 1 }
        }
        return crc
    }
}
