// The simulated device for running the app under Robolectric: its GATT side on Robolectric's BluetoothGatt shadow.
@file:Suppress("DEPRECATION")

package sim

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * One connection to the simulated ESC. It gives the new BluetoothGatt the two services, stands between
 * the shadow and the app's callback, and delivers every callback on the main looper, as Android does
 * with the handler that Nordic passes to connectGatt. Writes the shadow reports are handed to
 * EscSimulator; its answers come back as notifications, split to the negotiated MTU.
 */
internal class SimLink(val gatt: BluetoothGatt, private val settings: EscSimulator.Settings) : BluetoothGattCallback() {

    companion object {
        private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")
        val DATA_TX: UUID = uuid("F1F1")
        val DATA_RX: UUID = uuid("F1F2")
        val CMD_TX: UUID = uuid("F2F1")
        val CMD_RX: UUID = uuid("F2F2")
        private val CCCD: UUID = uuid("2902")
    }

    private val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
    private val app: BluetoothGattCallback = shadow.gattCallback
    private val main = Handler(Looper.getMainLooper())
    private val characteristics = HashMap<UUID, BluetoothGattCharacteristic>()
    private val notifying = HashSet<UUID>()
    private var mtu = 23
    @Volatile var connected = false

    init {
        for ((service, tx, rx) in listOf(Triple(uuid("F1F0"), DATA_TX, DATA_RX), Triple(uuid("F2F0"), CMD_TX, CMD_RX))) {
            val s = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val write = BluetoothGattCharacteristic(tx, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE)
            val notify = BluetoothGattCharacteristic(rx, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            notify.addDescriptor(BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            s.addCharacteristic(write)
            s.addCharacteristic(notify)
            characteristics[tx] = write
            characteristics[rx] = notify
            shadow.addDiscoverableService(s)
            shadow.allowCharacteristicNotification(notify)
        }
        shadow.setGattCallback(this)
        main.post { if (!shadow.isClosed) shadow.notifyConnection(gatt.device.address) }
    }

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        connected = newState == BluetoothProfile.STATE_CONNECTED
        if (!connected && EscSimulator.link === this) EscSimulator.disconnected()
        main.post { app.onConnectionStateChange(g, status, newState) }
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        main.post { app.onServicesDiscovered(g, status) }
    }

    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
        val granted = minOf(mtu, settings.mtu)
        this.mtu = granted
        main.post { app.onMtuChanged(g, granted, status) }
    }

    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
        if (d.uuid == CCCD) {
            val on = (d.value?.firstOrNull()?.toInt() ?: 0) and 3 != 0
            if (on) notifying += d.characteristic.uuid else notifying -= d.characteristic.uuid
        }
        main.post { app.onDescriptorWrite(g, d, status) }
    }

    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        val bytes = c.value?.clone() ?: ByteArray(0)
        main.post { app.onCharacteristicWrite(g, c, status) }
        when (c.uuid) {
            CMD_TX -> EscSimulator.onCommand(this, bytes)
            DATA_TX -> EscSimulator.onData(this, bytes)
        }
    }

    /** Sends bytes on a notify characteristic, if the app enabled it, in pieces of at most MTU - 3. */
    fun notify(uuid: UUID, bytes: ByteArray, delayMs: Long = 0) {
        main.postDelayed({
            val c = characteristics.getValue(uuid)
            if (connected && uuid in notifying) {
                for (piece in bytes.toList().chunked(mtu - 3)) {
                    val value = piece.toByteArray()
                    c.value = value
                    app.onCharacteristicChanged(gatt, c, value)
                }
            }
        }, delayMs)
    }
}
