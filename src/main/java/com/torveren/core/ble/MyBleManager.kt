/*
 * Manages a BLE link, on top of the Nordic LegacyBleManager, to a device with a command service
 * and a data service, each having a write (TX) and a notify (RX) characteristic. After service
 * discovery the four characteristics are cached in fields. initialize then queues an MTU request,
 * enables both notification channels and, once the data channel is ready, sends a password command
 * on the command TX characteristic. Command-channel replies go to the "HandlerBle" bus tag and can
 * cancel a Handler-driven password timeout that resends and finally posts "TagBleDisconnect".
 * Data-channel notifications go to "HandlerParsing", and callers send bytes through write (data
 * channel) or applySet (command channel).
 */
package com.torveren.core.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LogUtils
import com.torveren.core.help.Convert
import java.nio.charset.StandardCharsets
import java.util.UUID
import no.nordicsemi.android.ble.BleManager.BleManagerGattCallback
import no.nordicsemi.android.ble.BleManagerCallbacks
import no.nordicsemi.android.ble.LegacyBleManager
import no.nordicsemi.android.ble.data.Data

/**
 * pwd must be set before data notifications finish enabling during initialize, because that is
 * when it is read into the password command.
 */
@SuppressLint("WrongConstant")
class MyBleManager(context: Context) : LegacyBleManager<BleManagerCallbacks>(context) {

    /**
     * Data Service characteristics
     */
    var dataTxCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Each characteristic field is filled by isRequiredServiceSupported only while null and
     * cleared by onServicesInvalidated.
     */
    var dataRxCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * 自定义 Cmd 服务相关参数
     */
    var cmdTxCharacteristic: BluetoothGattCharacteristic? = null
    var cmdRxCharacteristic: BluetoothGattCharacteristic? = null
    companion object {
        /**
         * Requested ATT MTU; one write carries at most MTU minus 3 bytes, so 155 bytes if the
         * device grants all of it.
         */
        const val MTU = 158
        val DATA_SERVICE_UUID: UUID =
            UUID.fromString("0000F1F0-0000-1000-8000-00805F9B34FB")
        val DATA_TX_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("0000F1F1-0000-1000-8000-00805F9B34FB")
        val DATA_RX_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("0000F1F2-0000-1000-8000-00805F9B34FB")
        /**
         * 自定义 Cmd 服务相关参数
         */
        val CMD_SERVICE_UUID: UUID =
            UUID.fromString("0000F2F0-0000-1000-8000-00805F9B34FB")
        val CMD_TX_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("0000F2F1-0000-1000-8000-00805F9B34FB")
        val CMD_RX_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("0000F2F2-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Timeouts counted in the current password handshake; set to 0 when the handshake starts and
     * again when retries run out.
     */
    private var failCount = 0
    /**
     * Assigned in init, which runs after the property initializers; timeoutRunnable is posted to
     * and removed from it.
     */
    var mHandler: Handler
    /**
     * Inserted into the "AT+PWD[...]" command; read only when data-channel notifications finish
     * enabling.
     */
    var pwd:String = ""

    /**
     * Last password command sent; timeoutRunnable resends it and checks it for "AT+PWD[" before
     * each retry.
     */
    var lastBuf : ByteArray = byteArrayOf()
    /**
     * The library calls isRequiredServiceSupported after discovery, initialize when that returns
     * true, and onServicesInvalidated when the services go away.
     */
    private inner class GattCallback : BleManagerGattCallback() {
            /**
             * Initialize after connection
             */
            public override fun initialize() {
                LogUtils.i("Ble Initialising...")

                // Requests run in queue order: MTU, then command RX notifications, then data RX
                // notifications. "TagServiceSetMtu" carries true only when the granted MTU exceeds
                // 100; a granted 23 posts false, as does a failed request.
                requestMtu(MTU)
                    .with { _, mtu ->
                        if (mtu > 100) {
                            BusUtils.post("TagServiceSetMtu", true)
                        } else {
                            BusUtils.post("TagServiceSetMtu", false)
                        }
                    }
                    .fail { _, status ->
                        LogUtils.w("Failed to set Mtu, status: $status")
                        BusUtils.post("TagServiceSetMtu", false)
                    }
                    .enqueue()
                /**
                 *  执行 cmd-RxCharacteristic 告知连接设备需要数据接收通道
                 */
                enableNotifications(cmdRxCharacteristic)
                    .done { _ ->
                        LogUtils.i("Successfully enabled CmdRxCharacteristic notifications")
                    }
                    .fail { _, status ->
                        LogUtils.w("Failed to enable CmdRxCharacteristic notifications, status: $status")
                    }
                    .enqueue()
                // Every non-null command notification is logged as hex and UTF-8 text and
                // forwarded to "HandlerBle"; null payloads are dropped.
                setNotificationCallback(cmdRxCharacteristic)
                    .with { device: BluetoothDevice, data: Data ->
                        val buf = data.value
                        if (buf != null) {
                            LogUtils.i("Time : ${System.currentTimeMillis()} Data received from ${device.address}, data: ${Convert.toHexString(
                                    buf
                                )}, string: ${String(buf, StandardCharsets.UTF_8)}")
                            val res = String(buf, StandardCharsets.UTF_8)

                            // Substring match: a reply containing "OK+PWD" or "ERR+AT" stops the
                            // password retries, whether the password was accepted or rejected;
                            // other replies leave the timeout pending.
                            if(res.contains("OK+PWD") || res.contains("ERR+AT")) {
                                mHandler.removeCallbacks(timeoutRunnable)
                            }
                            // A sticky post, so a subscriber that registers later still receives
                            // the latest reply.
                            BusUtils.postSticky("HandlerBle", data)
                        }
                    }

                /**
                 *  执行 DataRxCharacteristic 告知连接设备需要数据接收通道
                 */
                enableNotifications(dataRxCharacteristic)
                    .done { _ ->
                        LogUtils.i("Successfully enabled DataRxCharacteristic notifications")
                        // Starts the handshake: the counter is cleared, the command is kept for
                        // retries, it is sent on the command channel, and the first timeout check
                        // is set for 1000 ms later.
                        failCount = 0
                        lastBuf = "AT+PWD[$pwd]".toByteArray()
                        applySet(lastBuf)
                        mHandler.postDelayed(timeoutRunnable, 1000)
                    }
                    .fail { _, status ->
                        LogUtils.w("Failed to enable DataRxCharacteristic notifications    status: $status")
                    }
                    .enqueue()

                // Data notifications are forwarded without inspection and never cancel the
                // password timeout.
                setNotificationCallback(dataRxCharacteristic)
                    .with { _, data ->
                        val buf = data.value
                        if (buf != null) {
                            /**
                             * 交给 BusUtils 中标签为 HandlerParsing 的订阅者处理
                             */
                            BusUtils.postSticky("HandlerParsing", data)
                        }
                    }
            }
            /**
             * Called when the device gets disconnected. Reset the characteristics here
             */
            public override fun onServicesInvalidated() {
                // Reset all reference to characteristics
                dataTxCharacteristic = null
                dataRxCharacteristic = null
                cmdTxCharacteristic = null
                cmdRxCharacteristic = null
            }

            /**
             * @param gatt 包含连接设置后从机提供的uuid
             * @return true: 满足连接的特征
             */
            public override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {

                // Either service may be absent; the safe calls then leave the matching
                // characteristics null, so the method returns false.
                val cmdService = gatt.getService(CMD_SERVICE_UUID)
                val dataService = gatt.getService(DATA_SERVICE_UUID)
                /**
                 * Cmd Service
                 */
                if (cmdTxCharacteristic == null) {
                    // Write-without-response is set on the characteristic object before it is
                    // cached, and later writes through it use that type.
                    cmdService
                        ?.getCharacteristic(CMD_TX_CHARACTERISTIC_UUID)?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    cmdTxCharacteristic = cmdService?.getCharacteristic(CMD_TX_CHARACTERISTIC_UUID)
                }

                // Fields are filled only while null, so references found earlier are kept until
                // onServicesInvalidated clears them.
                if (cmdRxCharacteristic == null) {
                    cmdRxCharacteristic = cmdService?.getCharacteristic(CMD_RX_CHARACTERISTIC_UUID)
                }

                /**
                 * Data Service
                 */
                if (dataTxCharacteristic == null) {
                    dataService
                        ?.getCharacteristic(DATA_TX_CHARACTERISTIC_UUID)?.writeType =
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    dataTxCharacteristic = dataService?.getCharacteristic(DATA_TX_CHARACTERISTIC_UUID)
                }

                if (dataRxCharacteristic == null) {
                    dataRxCharacteristic = dataService?.getCharacteristic(DATA_RX_CHARACTERISTIC_UUID)
                }

                // True only when both services and all four characteristics were found; otherwise
                // the library treats the device as unsupported and initialize is not reached.
                return cmdService != null && dataService != null &&
                        cmdTxCharacteristic != null && cmdRxCharacteristic != null &&
                        dataTxCharacteristic != null && dataRxCharacteristic != null
            }
        }

    /**
     * Called once, by the BleManager constructor, before this class's properties are set. The
     * characteristic fields live in the manager and persist across reconnects until
     * onServicesInvalidated() clears them.
     */
    override fun getGattCallback(): BleManagerGattCallback = GattCallback()

    /**
     * 是否开启自动连接
     */
    override fun shouldAutoConnect() = true

    /**
     * Runs only if no matching reply removed it. Trace: the run at 1000 ms sets failCount to 1 and
     * resends. Runs every 500 ms raise it to 2, 3 and 4, each with a resend. The run at about 3000
     * ms reaches 5, which is not below failMax, so it gives up after five sends in all.
     */
    private val timeoutRunnable = object : Runnable {
        override fun run() {
            LogUtils.w("Time : ${System.currentTimeMillis()} 超时, fail: ${failCount}， 没读取到数据, last: ${hexForLog(
                lastBuf
            )}")
            // Retries happen only while lastBuf holds a password command; for any other content
            // the run ends without rescheduling.
            val res = String(lastBuf, StandardCharsets.UTF_8)
            if(res.contains("AT+PWD[")) {
                failCount+=1
                if(failCount < failMax) {
                    applySet(lastBuf)
                    mHandler.postDelayed(this, 500)
                }
                else {
                    failCount = 0
                    // Clears the counter for the next handshake and posts the value 8 to
                    // "TagBleDisconnect" subscribers, with no further reschedule.
                    BusUtils.postSticky("TagBleDisconnect", 8)
                }
            }
        }
    }
    /**
     * Read only when timeoutRunnable runs, so declaring it after the runnable does not affect its
     * value.
     */
    private var failMax = 5

    /**
     * 日志中不输出密码指令的内容
     */
    private fun hexForLog(buf: ByteArray): String =
        if (String(buf, StandardCharsets.UTF_8).contains("AT+PWD[")) "AT+PWD[***]" else Convert.toHexString(buf)

    /**
     *    Signature        Params              Content
     *   ---------       ---------            ----------
     *      TX             Data               Send data using control mode
     *   ---------       ---------            ----------
     *      RX             Data                     无数据
     */
    /**
     * 单次数据的传输量不能超过 mtu-3
     * 相当于在发送数据时，每次打包发送data.length < mtu-3
     */
    fun write(data: ByteArray): Boolean {
        // Returns true once the write is queued, not when it completes; a later failure shows only
        // in the log.
        if (isConnected && dataTxCharacteristic != null) {
            writeCharacteristic(
                dataTxCharacteristic, data
            )
                .done { _ -> }
                .fail { _, status ->
                    LogUtils.w("Time : ${System.currentTimeMillis()}    write fail    status:$status")//Failed to write to characteristic
                }
                .enqueue()
            return true
        }
        return false
    }

    /**
     *    Signature        Params              Content
     *   ---------       ---------            ----------
     *      TX             Data               Sends cmd in a controlled manner
     *   ---------       ---------            ----------
     *      RX             Data               Parsing cmd response results
     */
    /**
     * 单次数据的传输量不能超过 mtu-3
     * 相当于在发送数据时，每次打包发送data.length < mtu-3
     */
    fun applySet(data: ByteArray): Boolean {
        // Logged on every call, so a false return can be traced to a missing connection or a
        // missing characteristic.
        LogUtils.d("write {connected=$isConnected,hasCharacteristic=${cmdTxCharacteristic != null}}")
        // Used both by callers and by the password handshake; hexForLog keeps the password out of
        // the success log.
        if (isConnected && cmdTxCharacteristic != null) {
            writeCharacteristic(
                cmdTxCharacteristic, data
            )
                .done { _ ->
                    LogUtils.d("Time : ${System.currentTimeMillis()} write successful data=${hexForLog(
                            data
                        )}")
                }
                .fail { _, status ->
                    LogUtils.w(
                        "Time : ${System.currentTimeMillis()} write fail status:$status"
                    )
                }
                .enqueue()
            // As in write, true means only that the request was queued.
            return true
        }
        return false
    }

    init {
        // Handler() binds to the Looper of the thread that constructs the manager, so timeout
        // checks and retries run on that thread.
        mHandler = Handler()
    }
}
