/*
 * Runs as an Android bound service that owns one Bluetooth LE link to a controller and talks to
 * the rest of the app only through sticky BusUtils events. Incoming bus tags start scans,
 * connections, info queries, parameter polling, monitoring and firmware updates. Each of these
 * sets the shared mode and busy flags and sends frames through writeBytes or writeWithTimeout.
 * Notification bytes arrive through the HandlerParsing tag and collect in the shared DataBuffer;
 * parseFrame splits them into CRC-checked frames and handleResponse dispatches each one,
 * scheduling the next request on the HandlerThread-backed handler. A reply frame starting with
 * 0x01 cancels the pending timeout; otherwise onTimeout retries according to mode until
 * maxFailures, then drops the link or reports the update as failed.
 */
package com.torveren.core

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.ParcelUuid
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.torveren.core.bean.BatInfo
import com.torveren.core.bean.EscInfo
import com.torveren.core.bean.Monitor
import com.torveren.core.bean.Monitor2
import com.torveren.core.bean.NameAndPwd
import com.torveren.core.bean.ParamChange
import com.torveren.core.bean.Params
import com.torveren.core.bean.SetMonitor
import com.torveren.core.bean.SetParams
import com.torveren.core.bean.SetSettings
import com.torveren.core.ble.MyBleManager
import com.torveren.core.help.CRC16
import com.torveren.core.help.Common
import com.torveren.core.help.Convert
import com.torveren.core.help.DBUtils
import com.torveren.core.help.DataBuffer
import com.torveren.core.help.EventMode
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Stack

class MyService : Service() {
    /**
     * Set just before each timed send, but only read by the log lines of onTimeout and
     * handlePasswordTimeout, so its value changes no behaviour.
     */
    var timeoutId = 0
    /**
     * Counts consecutive timeouts; onTimeout gives up once it reaches maxFailures, and most good
     * replies in handleResponse reset it to 0.
     */
    var fail = 0
    private val maxFailures = 20
    /**
     * Holds the value decoded from bytes 21 and 22 of an 0xAB live-data frame, or from the first
     * register of a 0x03 read that starts at address 0; parseParamValues reads mode 0 and 1
     * parameters from its bits.
     */
    var registerZero = 0
    /**
     * configByte1 to configByte4 fill bytes 4 to 7 of every frame built by sendSettings. An 0xAB
     * reply whose byte 1 is 0x01 overwrites them from its bytes 3 to 6.
     */
    var configByte1 = 0
    var configByte2 = 0
    var configByte3 = 0
    var configByte4 = 0
    /**
     * Eight 0/1 flags. Because the array is reversed before being read as a binary string, bits[i]
     * ends up as bit i of the config byte; for example, bits[2] = 1 on its own gives 00000100,
     * which is 4.
     */
    var bits = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    /**
     * Milliseconds before timeoutRunnable fires when writeWithTimeout is given no other value.
     */
    private val defaultTimeout = 400L
    /**
     * Bound to the HandlerThread looper in onCreate, so every postDelayed step in this class runs
     * in order on that one thread; it is not usable before onCreate.
     */
    lateinit var handler: Handler
    lateinit var looper: Looper
    /**
     * Set when a firmware update starts and only read to log how long the update took.
     */
    var startTime = 0L
    /**
     * Every decoded live-data frame is appended here; onBleConnect clears the list, and no other
     * code removes entries.
     */
    val monitorList: MutableList<Monitor> = mutableListOf()
    lateinit var bleManager: MyBleManager
    /**
     * A Thread that has finished cannot be started again, so callers create a fresh ConnectThread
     * each time.
     */
    var connectThread: ConnectThread? = null

    /**
     * Remaining reconnect attempts: ConnectThread resets it to Int.MAX_VALUE and each reconnect
     * call decrements it.
     */
    var reconnectCount = Int.MAX_VALUE
    /**
     * reconnectDelay is the wait before reconnect calls connectServer again; connectTimeout is
     * passed to every connect request.
     */
    var reconnectDelay = 1000L
    var connectTimeout = 10 * 1000L
    /**
     * Cleared by disconnectBle so that pending reconnect steps stop; each ConnectThread run sets
     * it again.
     */
    var autoReconnect = true

    /**
     * Device and password of the current target. connectServer connects to its device, and the
     * object itself is posted with TagBleConnected and TagBlePwdFailed.
     */
    var lastConnect: NameAndPwd = NameAndPwd()//device, pwd

    // Binder given to clients
    private val binder = LocalBinder()
    /**
     * Nordic compat scanner; the same scanCallback instance must be passed to stopScan for that
     * scan to end.
     */
    private val scanner = BluetoothLeScannerCompat.getScanner()
    private val scanCallback = BleScanCallback()

    val gattCallbacks = BleCallbacks()
    /**
     * Position of the next chunk in subPackets that firmwareRunnable will write; it also appears
     * in every write log line.
     */
    var subIndex = 0
    val subPackets = mutableListOf<ByteArray>() //固件升级的时候，分包

    /**
     * Writes one chunk of the current firmware packet every 15 ms. The first chunk cancels any
     * pending timeoutRunnable. After the last chunk, sendInitDelayed sends short command 1 with a
     * 500 ms timeout, and the device's 0x50 ack drives the next packet. Example: a 520-byte packet
     * at 20 bytes per chunk is 26 writes, about 390 ms.
     */
    private val firmwareRunnable = object : Runnable {
        override fun run() {
            if (subIndex == 0) handler.removeCallbacks(timeoutRunnable)
            if (subIndex < subPackets.size) {
                writeBytes(false, subPackets[subIndex])
                subIndex++
                handler.postDelayed(this, 15)
            } else {
                // Moves subIndex past any chunk count, so a run of firmwareRunnable that is
                // already queued takes this branch again instead of rewriting chunks.
                subIndex = 99
                handler.postDelayed({ sendInitDelayed() }, 15)
            }
        }
    }

    /**
     * Replaced in init by twenty 20-byte arrays, each filled with a single byte value from 0x01 to
     * 0x14; onBusTestStart writes them in turn.
     */
    var testPackets = mutableListOf<ByteArray>() //测试数据列表
    var testIndex = 0

    init {
        //测试包
        testPackets = mutableListOf<ByteArray>(
            ByteArray(20) { 0x01 },
            ByteArray(20) { 0x02 },
            ByteArray(20) { 0x03 },
            ByteArray(20) { 0x04 },
            ByteArray(20) { 0x05 },
            ByteArray(20) { 0x06 },
            ByteArray(20) { 0x07 },
            ByteArray(20) { 0x08 },
            ByteArray(20) { 0x09 },
            ByteArray(20) { 0x0A },
            ByteArray(20) { 0x0B },
            ByteArray(20) { 0x0C },
            ByteArray(20) { 0x0D },
            ByteArray(20) { 0x0E },
            ByteArray(20) { 0x0F },
            ByteArray(20) { 0x10 },
            ByteArray(20) { 0x11 },
            ByteArray(20) { 0x12 },
            ByteArray(20) { 0x13 },
            ByteArray(20) { 0x14 },
        )
    }

    /**
     * Builds an 8-byte read request: target, command, then a 16-bit start address and a 16-bit
     * count, both high byte first, then CRC16.MODBUS over the first six bytes, stored low byte
     * first. Example: target 1, command 0x03, address 0x0102, count 3 gives 01 03 01 02 00 03
     * followed by the two CRC bytes. With timeout true the write also arms timeoutRunnable;
     * nothing is sent while the link is down.
     */
    fun sendReadFrame(
        targetId: Byte,
        cmd: Byte,
        beginAddr: Int,
        readSize: Int,
        timeout: Boolean,
    ) {
        if (bleManager.isConnected) {
            val data = ByteArray(8)
            data[0] = targetId
            data[1] = cmd
            data[2] = (beginAddr shr 8).toByte()
            data[3] = (beginAddr and 0xFF).toByte()
            data[4] = (readSize shr 8).toByte()
            data[5] = (readSize and 0xFF).toByte()
            val crc = CRC16.MODBUS(data, 0, data.size - 2)
            data[6] = crc.toByte()
            data[7] = (crc shr 8).toByte()
            try {
                if (timeout) writeWithTimeout(false, data) else writeBytes(false, data)
            } catch (e: Exception) {
                LogUtils.e("sendCommand error.")
                e.printStackTrace()
            }
        } else {
            LogUtils.e("Ble Device isn't connected")
        }
    }


    //region Connection

    @BusUtils.Bus(sticky = true, tag = "TagBleScan")
    fun onBleScan(isStart: Boolean) {
        // Removing the sticky event first stops BusUtils from delivering it again to a later
        // registration; every bus handler in this class does the same.
        BusUtils.removeSticky("TagBleScan")
        if (isStart) {
            LogUtils.d("ACT_BLE_SCAN start")
            // A running scan is stopped first because startScan returns early while scanning is
            // true, which would otherwise keep the old scan.
            if (scanning) {
                stopScan()
            }
            startScan()
        } else {
            LogUtils.d("ACT_BLE_SCAN stop")
            stopScan()
        }
    }

    @BusUtils.Bus(sticky = true, tag = "TagBleConnect")
    fun onBleConnect(detail: NameAndPwd) {
        BusUtils.removeSticky("TagBleConnect")
        // Resets retry and drops the collected live-data frames so a new device starts with empty
        // state, and hands the password to the BLE manager before connecting.
        this.retry = 0
        monitorList.clear()
        bleManager.pwd = detail.pwd
        lastConnect = detail
        connectBle()
    }

    /**
     * Clears the per-device state and the scan at once. Then, 100 ms later on the handler thread,
     * it posts TagBleConnecting and starts a new ConnectThread, but only when lastConnect names a
     * device.
     */
    private fun connectBle() {
        LogUtils.d("ACT_BLE_CONNECT")
        hasInfo = false
        busy = false
        escInfo = EscInfo()
        batInfo = BatInfo()
        mode = EventMode.DEFAULT
        stopScan()
        handler.postDelayed({
            if (lastConnect.device != null) {
                //开启连接流程
                BusUtils.postSticky("TagBleConnecting")
                // escInfo and batInfo are reset a second time here, so anything written into them
                // during the 100 ms delay is discarded.
                escInfo = EscInfo()
                batInfo = BatInfo()
                connectThread = ConnectThread()
                connectThread?.start()
            }
        }, 100)
    }


    @BusUtils.Bus(sticky = true, tag = "TagBleSetPwd")
    fun onBleSetPwd(pwd: String) {
        BusUtils.removeSticky("TagBleSetPwd")
        sendPassword(pwd)
    }

    @BusUtils.Bus(sticky = true, tag = "TagBleSetName")
    fun onBleSetName(name: String) {
        BusUtils.removeSticky("TagBleSetName")
        // The name command goes out 150 ms later on the handler thread; the result comes back as
        // OK+NAME through handleBleResult, or as an atTimeoutRunnable timeout after 1000 ms.
        handler.postDelayed({ setName(name) }, 150)
    }

    @BusUtils.Bus(sticky = true, tag = "TagBleDisconnect")
    fun onBleDisconnect(point: Int = 0) {
        BusUtils.removeSticky("TagBleDisconnect")
        LogUtils.d("bleDisconnect: point: $point")
        disconnectBle(1, false)
    }

    @BusUtils.Bus(sticky = true, tag = "HandlerAtTimeout")
    fun onAtTimeout() {
        BusUtils.removeSticky("HandlerAtTimeout")
        // Reached when atTimeoutRunnable fires, meaning no OK reply to a setting write arrived
        // within its timeout.
        handlePasswordTimeout()
    }

    //endregion


    //region Bus handlers
    @BusUtils.Bus(sticky = true, tag = "HandlerParsing")
    fun onParsing(data: Data) {
        BusUtils.removeSticky("HandlerParsing")
        // Notification payloads from the BLE manager reach the frame parser through this tag.
        appendData(data)
    }


    @BusUtils.Bus(sticky = true, tag = "HandlerBle")
    fun onParsingBle(data: Data) {
        BusUtils.removeSticky("HandlerBle")
        // Text replies to setting commands (password, name) arrive on this tag, separate from
        // binary frames.
        handleBleResult(data)
    }

    @BusUtils.Bus(sticky = true, tag = "HandlerMonitor")
    fun onBusMonitor() {
        BusUtils.removeSticky("HandlerMonitor")
        // Monitoring polls by sending command 2 every 500 ms. The loop stops by itself once mode
        // leaves GET_MONITORING or busy is set, because the repost is then skipped.
        if (!busy && mode == EventMode.GET_MONITORING) {
            sendStopCommand()
            handler.postDelayed(monitorRunnable, 500)
        }
    }

    /**
     * These runnables are shared fixed objects that only post bus tags back to this service;
     * because they are the same instances, handler.removeCallbacks can cancel a pending post of
     * each.
     */
    companion object {
        val waitRunnable = object : Runnable {
            override fun run() {
                BusUtils.post("HandlerWait")
            }
        }
        val monitorRunnable = object : Runnable {
            override fun run() {
                BusUtils.post("HandlerMonitor")
            }
        }
        val timeoutRunnable = object : Runnable {
            override fun run() {
                BusUtils.post("HandlerTimeout")
            }
        }
        val atTimeoutRunnable = object : Runnable {
            override fun run() {
                BusUtils.post("HandlerAtTimeout")
            }
        }
        val testRunnable = object : Runnable {
            override fun run() {
                BusUtils.post("HandlerTestStart")
            }
        }
    }

    @BusUtils.Bus(sticky = true, tag = "HandlerWait")
    fun onBusWait() {
        BusUtils.removeSticky("HandlerWait")
        // While busy is false and mode is not 0, it pings every 500 ms; the chain ends once either
        // check fails or waitRunnable is removed.
        if (!busy && mode != 0) {
            sendPing()
            handler.postDelayed(waitRunnable, 500)
        }
    }

    @BusUtils.Bus(sticky = true, tag = "HandlerTimeout")
    fun onBusTimeout() {
        BusUtils.removeSticky("HandlerTimeout")
        onTimeout()
    }

    @BusUtils.Bus(sticky = true, tag = "HandlerTestStart")
    fun onBusTestStart() {
        BusUtils.removeSticky("HandlerTestStart")
        LogUtils.e("onBusTestStart")
        // Wraps back to the first packet, so the test cycles through all twenty packets, one every
        // 20 ms, until HandlerTestStop removes testRunnable.
        if (testIndex >= testPackets.size) {
            testIndex = 0
        }
        val data = testPackets[testIndex]

        writeBytes(false, data)
        testIndex++
        handler.postDelayed(testRunnable, 20)
    }

    @BusUtils.Bus(sticky = true, tag = "HandlerTestStop")
    fun onBusTestStop() {
        BusUtils.removeSticky("HandlerTestStop")
        handler.removeCallbacks(testRunnable)
    }
    //endregion


    //region Esc info


    @BusUtils.Bus(sticky = true, tag = "TagServiceGetEscInfo")
    fun onGetEscInfo() {
        BusUtils.removeSticky("TagServiceGetEscInfo")
        // Does nothing without a link, leaving mode unchanged; otherwise ESC_INFO mode starts the
        // 0x07 read chain through startInfoQuery.
        if (!bleManager.isConnected) {
            return
        }
        mode = EventMode.ESC_INFO
        startInfoQuery(7)
    }

    @BusUtils.Bus(sticky = true, tag = "TagServiceSetParams")
    fun onSetParams(data: SetParams) {
        BusUtils.removeSticky("TagServiceSetParams")
        // busy is raised at once so that requestNextParams and the 0x03 reply path stop issuing
        // reads while SetParamsRunnable runs 150 ms later; a 0x10 write reply clears it again.
        busy = true
        handler.postDelayed(SetParamsRunnable(this, data), 150)
    }

    /**
     * Repeats lastCommand, which writeBytes records only for frames starting with 0x01, and
     * re-arms the default timeout.
     */
    private fun resendLast() {
        timeoutId = 11
        writeWithTimeout(false, lastCommand)
    }

    private fun appendData(detail: Data) {
        val value = detail.value
        // Each payload is appended to the shared buffer, and parseFrame runs until it returns
        // false. One notification can therefore yield several frames, and a partial frame stays
        // buffered until the next one arrives.
        if (value != null) {
            dataBuffer.append(value)
            //检查指令合法性
            while (parseFrame()) {
            }
        }
    }

    /**
     * Shared DataBuffer instance: parseFrame reads and consumes it, and writeBytes calls init on
     * it before every write.
     */
    private var dataBuffer = DataBuffer.getInstance()

    /**
     * Address groups built by parseEscInfo; one read covers the lowest to the highest address of a
     * group. idleIndex indexes this list during parameter reads, the firmware packet list during
     * updates, and is reset by info queries. retry counts timeout retries and is only logged.
     */
    var paramsList: List<Stack<Int>> = ArrayList()
    var idleIndex = 0
    var retry = 0

    //endregion

    //region Fireware
    @BusUtils.Bus(sticky = true, tag = "TagServiceGetFirmwares")
    fun onGetFirmwares() {
        BusUtils.removeSticky("TagServiceGetFirmwares")
        // When the stored firmware text is non-empty but Common.isMessyCode flags it, the boot
        // string is used as the version key instead. parseEscInfo applies the same rule.
        BusUtils.postSticky(
            "TagActivityGetFirmwares",
            if (escInfo.firmware.isNotEmpty() && Common.isMessyCode(escInfo.firmware)) {
                DBUtils.instance(this@MyService).getFirmwareVersion("", escInfo.controller, escInfo.hardware, escInfo.boot)
            } else {
                DBUtils.instance(this@MyService).getFirmwareVersion("", escInfo.controller, escInfo.hardware, escInfo.firmware)
            }
        )
    }

    @BusUtils.Bus(sticky = true, tag = "StartUpdateFirmware")
    fun onStartFwUpdate(version: String) {
        BusUtils.removeSticky("StartUpdateFirmware")
        // Stops the ping loop and holds busy for 100 ms, then enters SET_FIRMWARE. The update runs
        // as a chain: command 0x51 with a timeout; the first 0x51 reply resends it and the second
        // sends 0x52 with a 3000 ms timeout; a 0x52 reply starts sendFirmwarePackets after 1000
        // ms; each 0x50 ack sends the next packet.
        startTime = System.currentTimeMillis()

        busy = true
        handler.removeCallbacks(waitRunnable)
        handler.postDelayed({
            busy = false
            idleIndex = 0
            fail = 0
            retry = 0
            mode = EventMode.SET_FIRMWARE

            var binData: Array<ByteArray>? = null
            // An empty version selects a fixed controller, hardware and version triple instead of
            // the connected device's own identifiers.
            if (version.isEmpty()) {
                binData = DBUtils.instance(this@MyService)
                    .getFirmware("", "SC_FOC_DRIVER", "HW9026_V1.1", "B-01.0.00")
            } else {
                binData =
                    DBUtils.instance(this@MyService).getFirmware("", escInfo.controller, escInfo.hardware, version)
            }
            if (binData != null) {
                // Element 1 of the array returned by getFirmware is the image that gets split into
                // packets; a null result is reported as UpdateFirmwareUnzipFailed and nothing is
                // sent.
                buildFirmwarePackets(binData[1])
                timeoutId = 9
                sendCommandWithTimeout(0x01, 0x51)
            } else {
                BusUtils.postSticky("UpdateFirmwareUnzipFailed")
            }
        }, 100)
    }


    @BusUtils.Bus(sticky = true, tag = "TagServiceStopFirmware")
    fun onStopFirmware() {
        BusUtils.removeSticky("TagServiceStopFirmware")

    }
    //endregion


    //region parameters
    @BusUtils.Bus(sticky = true, tag = "TagServiceStartGetParams")
    fun onStartGetParams() {
        BusUtils.removeSticky("TagServiceStartGetParams")
        // Same start pattern as the firmware update: busy blocks the reply-driven steps for 100 ms
        // while the ping loop is removed, then parameter mode begins with group 0.
        if (bleManager.isConnected) {
            busy = true
            handler.removeCallbacks(waitRunnable)
            handler.postDelayed({
                busy = false
                idleIndex = 0
                fail = 0
                mode = EventMode.GET_PARAMETER
                requestNextParams()
            }, 100)
        }
    }


    @BusUtils.Bus(sticky = true, tag = "TagServiceStopGetParams")
    fun onStopGetParams() {
        BusUtils.removeSticky("TagServiceStopGetParams")
        handler.removeCallbacks(waitRunnable)
        // busy together with DEFAULT stops requestNextParams and the 0x03 read path. Then the
        // abort short command is sent five times, 10 ms apart, which blocks the calling thread for
        // about 50 ms.
        busy = true
        mode = EventMode.DEFAULT
        if (bleManager.isConnected) {
            for (i in 0..4) {
                sendAbort()
                Thread.sleep(10)
            }
        }
    }

    /**
     * Starts a read pass at the first group. It does nothing when busy is set or when mode is 0 or
     * 6; otherwise it pings and, 50 ms later, reads the whole address span of paramsList[0].
     * Example: a group holding 3, 4 and 5 reads 5 - 3 + 1 = 3 registers from address 3. The 0x03
     * reply path calls this again after the last group, so reads keep cycling while the mode
     * allows.
     */
    private fun requestNextParams() {
        if (!busy) {
            if (mode != 0 && mode != 6) {
                idleIndex = 0
                sendPing()
                handler.postDelayed({
                    if (paramsList.size > 0) {
                        val readAddr = paramsList[idleIndex].minOrNull() ?: 0
                        val lastAddr = paramsList[idleIndex].maxOrNull()
                        if (lastAddr != null) {
                            timeoutId = 5
                            sendReadFrame(1, 0x03, readAddr, lastAddr - readAddr + 1, true)
                        }
                    } else {
                        LogUtils.d("没参数列表了，赶紧看看。。")
                    }
                }, 50)
            }
        }
    }

    /**
     * Reads the parameter JSON raw resource into params with Gson, then fills the choice lists of
     * mode 3 and 5 parameters by stepping in tenths from min to max. Example: min 0.5, max 3, step
     * 0.5 walks 5, 10 … 30, giving "0.5" to "3.0" for mode 3 and "5" to "30" for mode 5. Only
     * IOException is caught here. It runs on the handler thread 1000 ms after onCreate.
     */
    private fun loadParameters() {
        try {
            val stream = resources.openRawResource(R.raw.parameter)
            val bytes = ByteArray(stream.available())
            val read = stream.read(bytes)
            val json = String(bytes, StandardCharsets.UTF_8)
            stream.close()
            params = Gson().fromJson(json, Params::class.java)
            LogUtils.d("Parameter length:$read")
            for (parameter in params.parameter) {
                when (parameter.mode) {
                    3 -> {
                        // 浮点数列表，以十分之一为单位
                        val d = 10.0
                        // step times 10 must come out as at least 1, because Kotlin's step rejects
                        // values that are not positive.
                        val progression = IntRange((parameter.min * d).toInt(), parameter.max * 10) step (parameter.step * d).toInt()
                        for (value in progression) {
                            parameter.values.add(String.format("%.1f", value / 10.0f))
                        }
                    }

                    5 -> {
                        // 整数列表，以十分之一为单位
                        val d = 10.0
                        val progression = IntRange((parameter.min * d).toInt(), parameter.max * 10) step (parameter.step * d).toInt()
                        for (value in progression) {
                            parameter.values.add(value.toString())
                        }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    //endregion


    //region Monitoring
    @BusUtils.Bus(sticky = true, tag = "TagServiceSetMonitor")
    fun onSetMonitor(data: SetMonitor) {
        BusUtils.removeSticky("TagServiceSetMonitor")
        // Applies one flag change to bits and sends the full settings frame. Bit 0 sets bits[0]
        // and bits[1] from bits 0 and 1 of the value as read by Convert.getBit; bits 1 to 7 store
        // the value directly; any other bit number sends nothing.
        when (data.bit) {
            0 -> {
                bits[0] = Convert.getBit(data.value, 0)
                bits[1] = Convert.getBit(data.value, 1)
                val config = bits.reversedArray().joinToString("")
                // BigInteger parses the eight digits in base 2, and toByte keeps the low 8 bits.
                // For example, bits[7] = 1 on its own gives 10000000 = 128, which is sent as byte
                // 0x80.
                sendSettings(java.math.BigInteger(config, 2).toByte())
            }

            1, 2, 3, 4, 5, 6, 7 -> {
                bits[data.bit] = data.value
                val config = bits.reversedArray().joinToString("")
                sendSettings(java.math.BigInteger(config, 2).toByte())
            }
        }
    }
    @BusUtils.Bus(sticky = true, tag = "TagServiceSetSettings")
    fun onSetSettings(data: SetSettings) {
        BusUtils.removeSticky("TagServiceSetSettings")
        // Maps a settings address to its place in the frame: 0, 6, 7, 8 and 9 go to bits[4],
        // bits[2], bits[3], bits[6] and bits[5]; 4 splits into bits[0] and bits[1]; 1 and 5 go to
        // the config bytes. Any other address sends nothing.
        when (data.address) {
            0 -> {
                bits[4] = data.value
                val config = bits.reversedArray().joinToString("")
                sendSettings(java.math.BigInteger(config, 2).toByte())
            }

            // Addresses 1 and 5 change a config byte instead of bits, but the config byte is still
            // rebuilt from bits, so the frame also carries the current flags.
            1 -> {
                configByte1 = data.value
                val config = bits.reversedArray().joinToString("")
                sendSettings(java.math.BigInteger(config, 2).toByte())
            }

            4 -> {
                bits[0] = Convert.getBit(data.value, 0)
                bits[1] = Convert.getBit(data.value, 1)
                val config = bits.reversedArray().joinToString("")
                sendSettings(java.math.BigInteger(config, 2).toByte())
            }

            5 -> {
                when (data.bit) {
                    1 -> {
                        configByte3 = data.value
                        val config = bits.reversedArray().joinToString("")
                        sendSettings(java.math.BigInteger(config, 2).toByte())
                    }

                    2 -> {
                        configByte4 = data.value
                        val config = bits.reversedArray().joinToString("")
                        sendSettings(java.math.BigInteger(config, 2).toByte())
                    }

                    else -> {
                        configByte2 = data.value
                        val config = bits.reversedArray().joinToString("")
                        sendSettings(java.math.BigInteger(config, 2).toByte())
                    }
                }
            }

            6 -> {
                bits[2] = data.value
                val config = bits.reversedArray().joinToString("")
                sendSettings(java.math.BigInteger(config, 2).toByte())
            }

            7 -> {
                bits[3] = data.value
                val config = bits.reversedArray().joinToString("")
                sendSettings(java.math.BigInteger(config, 2).toByte())
            }

            8 -> {
                bits[6] = data.value
                val config = bits.reversedArray().joinToString("")
                sendSettings(java.math.BigInteger(config, 2).toByte())
            }

            9 -> {
                bits[5] = data.value
                val config = bits.reversedArray().joinToString("")
                sendSettings(java.math.BigInteger(config, 2).toByte())
            }
        }
    }

    @BusUtils.Bus(sticky = true, tag = "TagServiceStartMonitoring")
    fun onStartMonitoring() {
        BusUtils.removeSticky("TagServiceStartMonitoring")
        // Skipped while mode is 7; otherwise it starts the 500 ms polling chain that onBusMonitor
        // keeps alive.
        if (mode != 7) {
            busy = false
            mode = EventMode.GET_MONITORING
            handler.post(monitorRunnable)
        }
    }

    @BusUtils.Bus(sticky = true, tag = "TagServiceStopMonitoring")
    fun onStopMonitoring() {
        BusUtils.removeSticky("TagServiceStopMonitoring")
        // Leaving GET_MONITORING also makes a monitor post that is already running skip its
        // repost.
        mode = EventMode.DEFAULT
        handler.removeCallbacks(monitorRunnable)
    }

    @BusUtils.Bus(sticky = true, tag = "WaitFirmware")
    fun onWaitFw() {
        BusUtils.removeSticky("WaitFirmware")
        // Skipped while mode is 6; otherwise it starts the 500 ms ping chain of onBusWait.
        if (mode != 6) {
            busy = false
            mode = EventMode.WAIT_COMMAND
            handler.post(waitRunnable)
        }
    }

    @BusUtils.Bus(sticky = true, tag = "TagServiceSetMtu")
    fun onSetMtu(isSuperMtu: Boolean) {
        BusUtils.removeSticky("TagServiceSetMtu")
        // Decides the firmware chunk size in sendFirmwarePackets: 130 bytes when true, 20 bytes
        // when false.
        superMtu = isSuperMtu
    }


    @BusUtils.Bus(sticky = true, tag = "TagServiceSeekbarChange")
    fun onSeekbarEnabled(isDragging: Boolean) {
        BusUtils.removeSticky("TagServiceSeekbarChange")
        // While true, parseParamValues leaves mode 2 values unchanged.
        seekbarDragging = isDragging
    }
    //endregion


    //region Battery
    @BusUtils.Bus(sticky = true, tag = "TagServiceGetBatInfo")
    fun onGetBatInfo() {
        BusUtils.removeSticky("TagServiceGetBatInfo")
        // Without a link nothing happens; otherwise BAT_INFO mode starts the 0x08 read chain
        // through startInfoQuery.
        if (!bleManager.isConnected) {
            return
        }
        mode = EventMode.BAT_INFO
        startInfoQuery(8)
    }

    //endregion


    //region Service lifecycle

    override fun onCreate() {
        // Sets up the BLE manager and its callbacks and registers for bus events. It then creates
        // a HandlerThread at priority 5, so all delayed protocol steps run away from the main
        // thread.
        bleManager = MyBleManager(this)
        bleManager.setGattCallbacks(gattCallbacks)
        BusUtils.register(this)
        //创建新的线程，而不是用ui线程
        val thread = HandlerThread("ControlService", 5)
        thread.start()

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.looper
        handler = ServiceHandler(looper)
        val filter = IntentFilter()
        handler.postDelayed({ loadParameters() }, 1000)

    }

    override fun onDestroy() {
        LogUtils.d("Service onDestroy")
        // A running scan would keep its callback registered after the service is gone.
        stopScan()
        // Dropping every pending runnable before quitting the looper keeps timeout, polling and
        // firmware chains from firing after destruction.
        handler.removeCallbacksAndMessages(null)
        looper.quit()
        BusUtils.unregister(this)
        bleManager.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val what = msg.what
        }
    }

    /**
     * Returned by onBind; it declares no members of its own.
     */
    inner class LocalBinder : Binder()

    //endregion


    //region Ble
    private var scanning = false
    /**
     * Returns early when a scan is already running and drops any current link first. It then scans
     * in low-latency mode with hardware batching where supported, and results go to scanCallback.
     * Exceptions are only logged.
     */
    fun startScan() {
        try {
            if (scanning) return
            bleManager.disconnect().enqueue()
            scanning = true
            val scanSettings = ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(true).build()
            val filters = listOf<ScanFilter>(
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString("0000F1F0-0000-1000-8000-00805F9B34FB")).build(),
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString("0000F2F0-0000-1000-8000-00805F9B34FB")).build()
            )
            //不使用过滤条件，搜索所有设备
            scanner.startScan(null, scanSettings, scanCallback)
        } catch (e: Exception) {
            LogUtils.e("Ble startScan", e)
        }
    }

    /**
     * Returns at once when no scan is running, so it can be called freely from connectBle and
     * onDestroy.
     */
    fun stopScan() {
        try {
            if (!scanning) return
            scanning = false
            scanner.stopScan(scanCallback)
        } catch (e: Exception) {
            LogUtils.e("Ble stopScan", e)
        }
    }


    //endregion

    //region Comminication

    var superMtu = false //是否支持超大MTU
    /**
     * Set by a 0x50 firmware ack and cleared when a packet starts; a 0x81 reply triggers a packet
     * resend only while it is false.
     */
    private var ackReceived = false //Ack收到应答
    private var seekbarDragging = false//是否正在拖动seekbar
    /**
     * Pauses the ping, monitor and parameter-read chains while a setting write or a mode switch is
     * in progress.
     */
    private var busy = false
    /**
     * True once parseEscInfo has run for this connection; it decides whether a password OK leads
     * to an ESC info query or straight to TagBleConnected.
     */
    private var hasInfo = false
    /**
     * True while a settings or data frame is being sent three times; 0xAB live-data replies are
     * ignored in that time.
     */
    private var writing = false //设置指令发送中
    /**
     * Updated from each live-data frame as speed at most 2. A password reply that arrives while it
     * is false reports TagActivityTooFast and disconnects.
     */
    private var notFast = true
    var escInfo = EscInfo()
    var batInfo = BatInfo()
    var params = Params()
    var mode = EventMode.DEFAULT //1 电调 2电池 3 参数 5 固件 6 值守  7 监控
    var lastCommand = byteArrayOf() //上一条指令
    var lastSetCommand = byteArrayOf() //上一条设置指令
    /**
     * escData and batData are byte images filled 8 bytes at a time by 0x07 and 0x08 replies, at
     * the address each reply carries.
     */
    var escData = ByteArray(80)
    var batData = ByteArray(16)
    /**
     * Complete framed packets from buildFirmwarePackets; idleIndex selects the one being sent.
     */
    var firmwarePackets: MutableList<ByteArray> = ArrayList()

    /**
     * Looks at the head of the buffer and returns true when it consumed a frame or dropped bytes,
     * so appendData tries again; it returns false when more bytes are needed. Frame lengths: 0xAB
     * replies are 25 bytes with the CRC over the first 23. For 0x01 replies the function code
     * decides: 5 bytes for 0x83, 0x90, 0x97, 0x87 and 0x88; 8 for 0x10 and 0x50; byte 4 plus 7 for
     * read replies; 4 otherwise. A bad CRC releases one byte, so the next call starts one position
     * further on.
     */
    private fun parseFrame(): Boolean {
        val data = dataBuffer.getAll()
        // Nothing is examined until at least 4 bytes are buffered, which is also the length of the
        // shortest frame.
        if (dataBuffer.getSize() >= 4) {
            val targetId = data[0]
            val frameLength = when (targetId) {
                0xAB.toByte() -> {
                    //短指令回复，固定25字节
                    if (dataBuffer.getSize() >= 25) {
                        val crc = CRC16.MODBUS(data, 0, 23)
                        if (data[23] == crc.toByte() && data[24] == (crc shr 8).toByte()) {
                            25
                        } else {
                            dataBuffer.release(1) //验收不对，前移一位
                            -1
                        }
                    } else {
                        -1
                    }
                }
                0x01.toByte() -> {
                    //长指令
                    val functionCode = data[1]
                    when (functionCode) {
                        0x83.toByte(), 0x90.toByte(), 0x97.toByte(), 0x87.toByte(), 0x88.toByte() -> {
                            if (dataBuffer.getSize() >= 5) {
                                val crc = CRC16.MODBUS(data, 0, 3)
                                if (data[3] == crc.toByte() && data[4] == (crc shr 8).toByte()) {
                                    5
                                } else {
                                    dataBuffer.release(1) //验收不对，前移一位
                                    -1
                                }
                            } else {
                                -1
                            }
                        }
                        0x10.toByte(), 0x50.toByte() -> {
                            if (dataBuffer.getSize() >= 8) {
                                val crc = CRC16.MODBUS(data, 0, 6)
                                if (data[6] == crc.toByte() && data[7] == (crc shr 8).toByte()) {
                                    8
                                } else {
                                    dataBuffer.release(1) //验收不对，前移一位
                                    -1
                                }
                            } else {
                                -1
                            }
                        }
                        0x03.toByte(), 0x17.toByte(), 0x07.toByte(), 0x08.toByte() -> {
                            // 第5字节为数据字节数
                            val dataCount = Convert.toUnSign(0x00, data[4])
                            if (dataBuffer.getSize() >= dataCount + 7) {
                                val crc = CRC16.MODBUS(data, 0, dataCount + 5) // CRC16 计算
                                if (data[dataCount + 5] == crc.toByte() &&
                                    data[dataCount + 6] == (crc shr 8).toByte()
                                ) {
                                    dataCount + 7 // CRC 校验通过，返回指令长度
                                } else {
                                    dataBuffer.release(1) //验收不对，前移一位
                                    -1
                                }
                            } else {
                                -1
                            }
                        }
                        else -> {
                            // Here a bad CRC returns true directly instead of producing -1, which
                            // also makes appendData call again.
                            val crc = CRC16.MODBUS(data, 0, 2) // CRC16 计算
                            if (data[2] == crc.toByte() && data[3] == (crc shr 8).toByte()) {
                                4 // CRC 校验通过，返回指令长度
                            } else {
                                dataBuffer.release(1) //验收不对，前移一位
                                return true
                            }
                        }
                    }
                }
                else -> {
                    // Bytes that start no known frame are only skipped once 25 are buffered; then
                    // everything before the first 0xAB or 0x01 is released.
                    if (dataBuffer.getSize() >= 25) {
                        for (i in 0 until dataBuffer.getSize() - 1) {
                            if (isValidHeader(data[i])) {
                                // 如果找到有效的头部，保留从 i 开始的数据
                                dataBuffer.release(if (i == 0) 1 else i)  // 移除头部之前的数据
                                return true
                            }
                        }
                    }
                    -1
                }
            }
            // take removes exactly one frame from the buffer and passes it on; the second check
            // keeps a length larger than what is buffered from being taken.
            if (frameLength > 0 && frameLength <= dataBuffer.getSize()) {
                handleResponse(dataBuffer.take(frameLength))
                return true// 继续尝试解析
            }
        }
        return false
    }

    private fun isValidHeader(byte: Byte): Boolean {
        // 有效的头部为 0xAB 或 0x01
        return byte == 0xAB.toByte() || byte == 0x01.toByte()
    }

    /**
     * Builds a write frame, 9 bytes longer than data: target, function code, then start address
     * and register count (data.size / 2) high byte first, one byte count, the data, and the CRC
     * low byte first. Example: 4 data bytes at address 0x0010 with code 0x10 give 01 10 00 10 00
     * 02 04, the data and the CRC, 13 bytes in all. It is written three times at 0, 50 and 100 ms,
     * and writing stays true until the last write.
     */
    fun sendDataFrame(
        targetId: Byte,
        functionCode: Byte,
        beginAddr: Int,
        data: ByteArray,
        timeout: Boolean,
    ) {
        if (bleManager.isConnected) {
            // 创建用于存储最终数据的 ByteArray
            val finalData = ByteArray(data.size + 9)
            // 填充基础部分
            finalData[0] = targetId                              // 目标ID
            finalData[1] = functionCode                          // 功能码
            finalData[2] = (beginAddr shr 8).toByte()                         // 起始地址高字节
            finalData[3] = (beginAddr and 0xFF).toByte()         // 起始地址低字节
            finalData[4] = ((data.size / 2) shr 8).toByte()      // 数据长度高字节
            finalData[5] = ((data.size / 2) and 0xFF).toByte()   // 数据长度低字节
            // Only the low 8 bits of data.size fit in the byte count, so data longer than 255
            // bytes makes this field wrap.
            finalData[6] = (data.size and 0xFF).toByte()         // 字节数
            // 将 data 的内容复制到 finalArray 中
            System.arraycopy(data, 0, finalData, 7, data.size) // 数据内容
            // 计算 CRC 校验码
            val crc =
                CRC16.MODBUS(finalData, 0, finalData.size - 2)  //crc 16冗余循环校验
            // 添加 CRC 校验码到 finalData
            finalData[finalData.size - 2] =
                crc.toByte()          // CRC低字节
            finalData[finalData.size - 1] = (crc shr 8).toByte() // CRC高字节
            try {
                writing = true
                if (timeout) {
                    writeWithTimeout(false, finalData)
                    // With timeout, only the first write arms timeoutRunnable; the two repeats are
                    // plain writes.
                    handler.postDelayed({ writeBytes(false, finalData) }, 50)
                    handler.postDelayed({
                        writeBytes(false, finalData)
                        writing = false
                    }, 100)
                } else {
                    writeBytes(false, finalData)
                    handler.postDelayed({ writeBytes(false, finalData) }, 50)
                    handler.postDelayed({
                        writeBytes(false, finalData)
                        writing = false
                    }, 100)
                }
            } catch (e: Exception) {
                LogUtils.e("sendCommand error.")
                e.printStackTrace()
            }
        } else {
            LogUtils.e("Ble Device isn't connected")
        }
    }


    /**
     * Dispatches one CRC-checked frame by its first byte. Short 0xAB replies feed the
     * parameter-read chain, or, while monitoring or in DEFAULT and not writing, are decoded as
     * live data. Every 0x01 reply first cancels the pending timeout, then its function code
     * selects the next step of the parameter, info or firmware chain.
     */
    private fun handleResponse(data: ByteArray) {
        LogUtils.i("Time : ${System.currentTimeMillis()} Size:${data.size} Parsing:${Convert.toHexString(data)}")
        when (data[0]) {
            //短指令回复
            0xAB.toByte() -> {
                // In parameter mode an 0xAB reply only releases busy and restarts reading from
                // group 0, 50 ms later.
                if (mode == EventMode.GET_PARAMETER) {
                    handler.postDelayed({
                        busy = false
                        requestNextParams()
                    }, 50)
                } else if ((mode == EventMode.GET_MONITORING || mode == EventMode.DEFAULT) && !writing) {
                    // Type 0x00 is live data. Example: speed values 1800 and 2500 give the larger
                    // one, 2500, divided by 1000 = 2.5, which sets notFast to false. Voltage is
                    // divided by 10, current by 64, trip distance by 10, and the three-byte
                    // odometer by 10.
                    if (data[1] == 0x00.toByte()) {
                        val rawByte3 = data[3].toInt() and 0xFF
                        val gear = data[4].toInt() and 0xFF
                        val battery = data[5].toInt() and 0xFF
                        val speed1 = Convert.toUnSign(data[6], data[7])
                        val speed2 = Convert.toUnSign(data[8], data[9])
                        val speed = (if (speed1 > speed2) speed1 else speed2).toFloat() / 1000
                        val voltage = Convert.toSign(data[10], data[11]).toFloat() / 10
                        val current = Convert.toSign(data[12], data[13]).toFloat() / 64
                        val temperature = data[14]
                        val rawByte15 = data[15]
                        val tripDistance = Convert.toUnSign(data[16], data[17]).toFloat() / 10
                        val odometer = Convert.toUnSign(0x00.toByte(), data[18], data[19], data[20]).toFloat() / 10
                        val registerZeroHex = Convert.toHexString(byteArrayOf(data[21], data[22]))
                        registerZero = Convert.toUnSign(data[21], data[22])

                        bits[0] = Convert.getBit(registerZero, 0)
                        bits[1] = Convert.getBit(registerZero, 1)
                        bits[2] = Convert.getBit(registerZero, 2)
                        bits[3] = Convert.getBit(registerZero, 15)
                        bits[4] = Convert.getBit(registerZero, 9)
                        bits[5] = Convert.getBit(registerZero, 5)
                        bits[6] = Convert.getBit(registerZero, 6)
                        bits[7] = Convert.getBit(registerZero, 11)

                        LogUtils.w("bit4: ${bits[4]}")
                        // The two lowest flags are passed combined as bits[1] * 2 + bits[0]; for
                        // example, 1 and 0 give 2.
                        val monitor = Monitor(
                            rawByte3,
                            gear,
                            battery,
                            speed,
                            voltage,
                            current,
                            temperature.toInt() and 0xFF,
                            rawByte15.toInt() and 0xFF,
                            tripDistance,
                            odometer,
                            registerZeroHex,
                            bits[1] * 2 + bits[0], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]
                        )
                        // The list grows in both GET_MONITORING and DEFAULT mode, but only
                        // GET_MONITORING posts the frame to the UI.
                        monitorList.add(monitor)
                        notFast = speed <= 2
                        if (mode == EventMode.GET_MONITORING) {
                            BusUtils.postSticky("TagActivityGetMonitoring", monitor)
                        }
                    } else if (data[1] == 0x01.toByte()) {
                        configByte1 = data[3].toInt() and 0xFF
                        configByte2 = data[4].toInt() and 0xFF
                        configByte3 = data[5].toInt() and 0xFF
                        configByte4 = data[6].toInt() and 0xFF
                        val remaining = 300 - Convert.toUnSign(data[7], data[8]) / 100f
                        val value = if (remaining < 0) 0f else remaining
                        if (mode == EventMode.GET_MONITORING) {
                            val monitor = Monitor2(configByte1, configByte2, configByte3, configByte4, value)
                            BusUtils.postSticky("TagActivityGetMonitoring2", monitor)
                        }
                    }
                }

            }

            0x01.toByte() -> {
                // Any 0x01 reply counts as an answer, so the pending timeout is cancelled before
                // the function code is even checked.
                handler.removeCallbacks(timeoutRunnable)
                when (data[1]) {
                    0x81.toByte() -> {
                        // In firmware mode, and only before that packet's 0x50 ack, it stops the
                        // chunk writer and resends the whole packet after 50 ms. Outside firmware
                        // mode and mode 6 it repeats the last 0x01 command after 100 ms.
                        if (mode == EventMode.SET_FIRMWARE) {
                            if (!ackReceived) {
                                handler.removeCallbacks(firmwareRunnable)
                                handler.postDelayed({ sendFirmwarePackets() }, 50)
                            }
                        } else if (mode != 6) {
                            handler.postDelayed({ resendLast() }, 100)
                        }
                    }

                    0x90.toByte() -> {
                        // Address 73 in the reply decides the flag posted with
                        // TagActivityResetNextService: false for a 0x90 reply and true for a 0x10
                        // reply.
                        if (Convert.toUnSign(data[2], data[3]) == 73) {
                            BusUtils.postSticky("TagActivityResetNextService", false)
                        }
                    }

                    // Goes straight to command 0x52 with a 3000 ms timeout, the same step the
                    // second 0x51 reply takes.
                    0xD2.toByte() -> {
                        fail = 0
                        handler.postDelayed({
                            timeoutId = 7
                            sendCommandWithTimeout(0x01, 0x52, 3000)
                        }, 100)
                    }

                    0x03.toByte() -> {
                        fail = 0
                        // After storing the values it moves to the next group. The read goes out
                        // 30 ms later only if busy is clear and the mode is still GET_PARAMETER;
                        // after the last group, requestNextParams starts again from group 0.
                        parseParamValues(data)
                        idleIndex++
                        if (idleIndex < paramsList.size) {
                            if (!busy) {
                                handler.postDelayed({
                                    if (idleIndex < paramsList.size) {
                                        val readAddr = paramsList[idleIndex].minOrNull() ?: 0
                                        val lastAddr = paramsList[idleIndex].maxOrNull()
                                        if (lastAddr != null) {
                                            if (mode == EventMode.GET_PARAMETER) {
                                                timeoutId = 2
                                                //最后一个数字减第一个数字，确定连续数量，再加上第一个本身
                                                sendReadFrame(1, 0x03, readAddr, lastAddr - readAddr + 1, true)
                                            }
                                        }
                                    }
                                }, 30)
                            }
                        } else {
                            requestNextParams()
                        }

                    }

                    0x10.toByte() -> {
                        if (Convert.toUnSign(data[2], data[3]) == 73) {
                            BusUtils.postSticky("TagActivityResetNextService", true)
                        }
                        // 100 ms after a write ack, busy is released and the read pass restarts
                        // from the first group.
                        handler.postDelayed({
                            fail = 0
                            busy = false //设置完成，恢复空闲状态
                            //返回一条设置数据成功，继续下一条
                            requestNextParams()
                        }, 100)
                    }

                    0x07.toByte() -> {
                        fail = 0
                        // Copies the 8 data bytes at offset 5 into escData at the address the
                        // reply carries, then reads the next 8 bytes until address 64 arrives;
                        // starting from 0 that takes nine reads: 0, 8, … 64. The range check
                        // rejects addresses that would write past escData and frames too short to
                        // hold 8 data bytes.
                        val addr = Convert.toUnSign(data[2], data[3]) // 起始地址
                        if (addr < 0 || addr + 8 > escData.size || data.size < 13) {
                            LogUtils.e("Esc info frame out of range, addr: $addr size: ${data.size}")
                            return
                        }
                        System.arraycopy(data, 5, escData, addr, 8)
                        if (addr == 64) {
                            parseEscInfo()
                            LogUtils.i("Time : ${System.currentTimeMillis()} 电调信息已解析完毕")
                        } else {
                            if (mode == EventMode.ESC_INFO) {
                                timeoutId = 3
                                sendReadFrame(1, 0x07, addr + 8, 4, true)
                            }
                        }

                    }

                    0x08.toByte() -> {
                        fail = 0
                        // The same pattern for the battery image: two reads, at 0 and 8, fill the
                        // 16 bytes, and the reply for address 8 triggers parseBatInfo.
                        val addr = Convert.toUnSign(data[2], data[3]) // 起始地址
                        if (addr < 0 || addr + 8 > batData.size || data.size < 13) {
                            LogUtils.e("Bat info frame out of range, addr: $addr size: ${data.size}")
                            return
                        }
                        System.arraycopy(data.copyOfRange(5, 13), 0, batData, addr, 8)
                        if (addr == 8) {
                            parseBatInfo()
                        } else {
                            if (mode == EventMode.BAT_INFO) {
                                timeoutId = 4
                                sendReadFrame(1, 0x08, addr + 8, 4, true)
                            }
                        }
                    }


                    0x50.toByte() -> {
                        fail = 0
                        ackReceived = true
                        // The ack carries a packet number, and the next packet is that number + 1.
                        // Example: with 3 packets, an ack for packet 0 gives idleIndex 1 and
                        // progress (1 / 3) * 100 = 33. After the last ack the mode returns to
                        // DEFAULT and command 0x53 is sent with the default timeout.
                        val index = Convert.toUnSign(data[2], data[3]) // 包序号
                        idleIndex = index + 1
                        if (idleIndex < firmwarePackets.size) {
                            BusUtils.postSticky("UpdateFirmwarePercent", (idleIndex.toFloat() / firmwarePackets.size * 100).toInt())
                            handler.postDelayed({ sendFirmwarePackets() }, 50)
                        } else {
                            LogUtils.w("固件升级完成 耗时 : ${System.currentTimeMillis() - startTime} 毫秒 retry: $retry")
                            mode = EventMode.DEFAULT
                            timeoutId = 8
                            sendCommandWithTimeout(0x01, 0x53)
                            BusUtils.postSticky("UpdateFirmwareSuccessfully")
                        }
                    }

                    0x51.toByte() -> {
                        // The first 0x51 reply (fail still 0) resends 0x51 and sets fail to 1; the
                        // next one clears fail and sends 0x52.
                        if (fail == 0) {
                            fail++
                            handler.postDelayed({
                                timeoutId = 6
                                sendCommandWithTimeout( 0x01, 0x51)
                            }, 100) //第一帧重发
                        } else {
                            fail = 0
                            handler.postDelayed({
                                timeoutId = 7
                                sendCommandWithTimeout( 0x01, 0x52, 3000)
                            }, 100)
                        }
                    }

                    0x52.toByte() -> {
                        // Starts sending packets one second later with whatever idleIndex holds;
                        // onStartFwUpdate set it to 0.
                        handler.postDelayed({
                            sendFirmwarePackets()
                        }, 1000)
                    }

                    else -> {}
                }
            }

            else -> {
                LogUtils.e("未知数据，未定义")
            }
        }
    }

    /**
     * Runs when timeoutRunnable fires, meaning no 0x01 reply arrived in time. Firmware mode
     * resends the current packet through sendFirmwarePackets; wait and monitoring modes ignore the
     * timeout; SERVICE_MILEAGE falls back to DEFAULT and reports the device as connected. After
     * maxFailures (20) consecutive misses, the firmware update is reported as failed.
     */
    fun onTimeout() {
        LogUtils.w("Time : ${System.currentTimeMillis()} 超时， 没读取到数据 timeoutId: $timeoutId mode: $mode last: ${Convert.toHexString(lastCommand)}")
        when (mode) {
            EventMode.SET_FIRMWARE -> {
                if (fail < maxFailures) {
                    fail++
                    retry++
                    sendFirmwarePackets()
                } else {
                    LogUtils.e("超时次数过多 fail: $fail Rule: $maxFailures retry: $retry")
                    BusUtils.postSticky("UpdateFirmwareFailed")
                }
            }

            EventMode.WAIT_COMMAND, EventMode.GET_MONITORING -> {
            }

            EventMode.SERVICE_MILEAGE -> {
                mode = EventMode.DEFAULT
                BusUtils.postSticky("TagBleConnected", lastConnect)
            }

            // The ESC info (ESC_INFO) and the other queries: resent until maxFailures, then the link drops.
            else -> {
                if (fail < maxFailures) {
                    fail++
                    retry++
                    sendPing()
                    handler.postDelayed({
                        resendLast()
                    }, 50)
                } else {
                    LogUtils.e("超时次数过多 fail: $fail Rule: $maxFailures retry: $retry")
                    BusUtils.postSticky("TagBleDisconnect", 6)
                }
            }
        }
    }

    /**
     * Sends a 4-byte command: id, command, and the CRC of those two bytes, low byte first, then
     * arms timeoutRunnable. For example, id 1 with command 0x51 gives 01 51 plus the CRC. Because
     * the first byte is 0x01, writeBytes records it as lastCommand.
     */
    private fun sendCommandWithTimeout(id: Byte, cmd: Byte, timeout: Long = defaultTimeout) {
        if (bleManager.isConnected) {
            val data = ByteArray(4)
            data[0] = id
            data[1] = cmd
            val crc = CRC16.MODBUS(data, 0, data.size - 2)
            data[2] = crc.toByte()
            data[3] = (crc shr 8).toByte()
            try {
                writeWithTimeout(false, data, timeout)
            } catch (e: Exception) {
                LogUtils.e("sendCommand error.")
                e.printStackTrace()
            }
        } else {
            LogUtils.e("Ble Device isn't connected")
        }
    }

    /**
     * Sends an 8-byte frame: A5, id, the bitwise complement of id, four zero bytes, 5A. For
     * example, id 1 gives A5 01 FE 00 00 00 00 5A and id -1 gives A5 FF 00 00 00 00 00 5A. With
     * timeout the wait is 500 ms. Without a link it starts a new ConnectThread, but only when an
     * earlier one exists and has finished.
     */
    fun sendShortCommand(id: Byte, timeout: Boolean = false) {
        if (bleManager.isConnected) {
            val data =
                byteArrayOf(0xA5.toByte(), id, id.toInt().inv().toByte(), 0, 0, 0, 0, 0x5A.toByte())
            try {
                if (!timeout) writeBytes(false, data) else writeWithTimeout(false, data, 500)
            } catch (e: Exception) {
                LogUtils.e("sendCommand error.")
                e.printStackTrace()
            }
        } else {
            LogUtils.e("Ble Device isn't connected")
            val thread = connectThread
            if (thread != null && !thread.isAlive) {
                // 已结束的线程不能再次启动，重新创建
                connectThread = ConnectThread()
                connectThread?.start()
            }
        }
    }

    fun sendPing() {
        sendShortCommand(0)
    }

    /**
     * Byte -1 goes out as id 0xFF, whose complement is 0x00.
     */
    fun sendAbort() {
        sendShortCommand(-1)
    }

    fun sendPacketStart() {
        sendShortCommand(1)
    }

    fun sendInitDelayed() {
        timeoutId = 10
        sendShortCommand(1, true)
    }

    fun sendStopCommand() {
        sendCommand(2)
    }


    //endregion

    //region Connect thread
    @SuppressLint("MissingPermission")
    inner class ConnectThread : Thread() {
        /**
         * Each connection attempt starts with a zero failure count, auto-reconnect switched on and
         * an unlimited reconnect budget.
         */
        override fun run() {
            super.run()
            fail = 0
            autoReconnect = true
            reconnectCount = Int.MAX_VALUE
            connectServer()
        }
    }


    /**
     * The class-wide lock serializes callers from ConnectThread and the handler thread. The
     * request times out after connectTimeout, uses auto-connect, retries 20 times 500 ms apart
     * inside the library, and after the last failure schedules reconnect 30 ms later. Without a
     * device it only logs.
     */
    fun connectServer() {
        synchronized(MyService::class.java) {
            if (!bleManager.isConnected) {
                try {
                    val device = lastConnect.device
                    if (device != null) {
                        bleManager.connect(device)
                            .timeout(connectTimeout)
                            .useAutoConnect(true)
                            .invalid(ConnectInvalidCallback(device))
                            .retry(20, 500)
                            .fail { _, status ->
                                LogUtils.e(Common.now() + " Ble Connect Fail, status: " + status)
                                handler.postDelayed({ reconnect(0) }, 30)
                            }
                            .enqueue()
                    } else {
                        LogUtils.e("On ConnectThread : Device not found")
                    }
                } catch (e: java.lang.Exception) {
                    LogUtils.e(Common.now() + " ConnectThread", e)
                }
            }
        }
    }


    /**
     * Each call spends one attempt and checks again after reconnectDelay; if reconnection is off,
     * the count is used up or the link is up by then, it posts TagBleFailed with reason instead of
     * calling connectServer. When none of these checks pass at call time, it posts
     * TagBleDisconnected with "Retry Max".
     */
    fun reconnect(reason: Int = 0) {
        LogUtils.e(Common.now() + " reconnect")
        if (autoReconnect && reconnectCount > 0) {
            if (!bleManager.isConnected) {
                reconnectCount--
                handler.postDelayed({
                    if (autoReconnect && reconnectCount > 0 && !bleManager.isConnected) {
                        LogUtils.e(Common.now() + " 重新连接")
                        connectServer()
                    } else {
                        BusUtils.postSticky("TagBleFailed", reason)
                    }
                }, reconnectDelay)
                return
            }
        }
        BusUtils.postSticky("TagBleDisconnected", "Retry Max")
    }

    //endregion


    //region Ble Abstract
    private fun writeWithTimeout(setting: Boolean, data: ByteArray, timeout: Long = defaultTimeout) {
        // Setting writes arm atTimeoutRunnable, which only OK+PWDM or OK+NAME replies remove.
        // Other writes arm timeoutRunnable, which any 0x01 reply or the first firmware chunk
        // removes. A later post does not replace an earlier one, so each timed write adds its own
        // pending timeout.
        writeBytes(setting, data)
        if (setting) {
            handler.postDelayed(atTimeoutRunnable, timeout)
        } else {
            handler.postDelayed(timeoutRunnable, timeout)
        }
    }

    /**
     * Setting writes go through applySet and are logged as *** instead of hex. dataBuffer.init
     * runs before every write. Only frames starting with 0x01 become lastCommand for resendLast,
     * and only setting writes become lastSetCommand for handlePasswordTimeout; both are stored as
     * copies. It always returns true.
     */
    private fun writeBytes(setting: Boolean, data: ByteArray): Boolean {
        // 设置指令含密码，不打印内容
        val content = if (setting) "***" else Convert.toHexString(data)
        LogUtils.d("Time : ${System.currentTimeMillis()}    subIndex: $subIndex    Size: ${data.size}    Write: $content")
        dataBuffer.init()
        if (setting) bleManager.applySet(data) else {
            bleManager.write(data)
        }
        if (data[0] == 0x01.toByte()) {
            lastCommand = data.clone()
        }
        if (setting) {
            lastSetCommand = data.clone()
        }
        return true
    }


    /**
     * Index 7 clears the ESC image and any other index clears the battery image. It then pings
     * and, 50 ms later, reads 4 registers at address 0 using the index as the command, which
     * starts the 0x07 or 0x08 chain in handleResponse.
     */
    private fun startInfoQuery(index: Byte) {
        busy = false
        idleIndex = 0
        fail = 0
        if (index.toInt() == 7) {
            escInfo = EscInfo()
            escData = ByteArray(80)
        } else {
            batInfo = BatInfo()
            batData = ByteArray(16)
        }
        sendPing()
        handler.postDelayed({
            timeoutId = 1
            sendReadFrame(0x01, index, 0, 4, true)
        }, 50)
    }

    @SuppressLint("MissingPermission")
    private fun disconnectBle(point: Int, isPwd: Boolean) {
        // Stops the wait and monitor loops and switches off auto-reconnect, so that a reconnect
        // step already posted ends in TagBleFailed instead of reconnecting. It then reports either
        // a password failure or a plain disconnect.
        LogUtils.d("bleDisconnect: point: $point isPwd: $isPwd")
        handler.removeCallbacks(waitRunnable)
        handler.removeCallbacks(monitorRunnable)
        autoReconnect = false
        bleManager.disconnect().enqueue()
        if (isPwd) {
            BusUtils.postSticky("TagBlePwdFailed", lastConnect)
        } else {
            BusUtils.postSticky("TagBleDisconnected", "")
        }
    }

    /**
     * Splits the image into 512-byte payloads, with the remainder as the last one, and frames each
     * as 01 50, the packet index and the length (high byte first), the payload, and the CRC low
     * byte first, 8 bytes longer than the payload. Example: a 1300-byte image gives payloads of
     * 512, 512 and 276 bytes, that is packets of 520, 520 and 284 bytes.
     */
    private fun buildFirmwarePackets(bin: ByteArray) {
        val remainder = bin.size % 512
        var count = bin.size / 512
        if (remainder > 0) {
            count++
        }
        firmwarePackets.clear()
        var offset = 0
        for (index in 0 until count) {
            // 每包512字节，最后一包为余数
            val length = if (remainder > 0 && index == count - 1) remainder else 512
            val packet = ByteArray(length + 8)
            packet[0] = 1
            packet[1] = 0x50
            packet[2] = (index shr 8).toByte()
            packet[3] = (index and 0xFF).toByte()
            packet[4] = (length shr 8).toByte()
            packet[5] = (length and 0xFF).toByte()
            System.arraycopy(bin, offset, packet, 6, length)
            val crc = CRC16.MODBUS(packet, 0, packet.size - 2)
            packet[length + 6] = crc.toByte()
            packet[length + 7] = (crc shr 8).toByte()
            firmwarePackets.add(packet)
            offset += length
        }
    }

    /**
     * Sends short command 1 and, 10 ms later, cuts firmwarePackets[idleIndex] into write-sized
     * chunks, then hands them to firmwareRunnable 30 ms after that. Example: a 284-byte packet at
     * 20 bytes per chunk is 14 full chunks and a final 4-byte chunk, 15 in all; at 130 bytes a
     * 520-byte packet is exactly 4 chunks. idleIndex must point at an existing packet.
     */
    private fun sendFirmwarePackets() {
        sendPacketStart()
        ackReceived = false
        handler.postDelayed({
            var chunk = if (superMtu) 130 else 20
            subIndex = 0
            subPackets.clear()
            val packet = firmwarePackets[idleIndex]
            val mod = packet.size % chunk
            if (mod == 0) {
                val count = packet.size / chunk
                LogUtils.d("idleIndex: $idleIndex    ListCount: ${firmwarePackets.size}    total size: ${packet.size}    count: $count    mod: $mod")
                var start = 0
                for (i in 0 until count) {
                    val end = start + chunk
                    subPackets.add(packet.copyOfRange(start, end))
                    start = end
                }
            } else {
                val count = packet.size / chunk + 1
                LogUtils.d("idleIndex: $idleIndex    ListCount: ${firmwarePackets.size}    total size: ${packet.size}    count: $count    mod: $mod")
                var start = 0
                for (i in 0 until count) {
                    if (i == count - 1) {
                        chunk = mod
                    }
                    val end = start + chunk
                    subPackets.add(packet.copyOfRange(start, end))
                    start = end
                }
            }
            handler.postDelayed(firmwareRunnable, 30)
        }, 10)
    }

    //endregion


    //region Bluetooth Receive
    private fun handlePasswordTimeout() {
        // Reads the last setting write as text to decide what timed out: a password change reports
        // failure, a password check disconnects with the password flag set, and a name change
        // reports failure. Any other text is ignored.
        LogUtils.w("Time : ${System.currentTimeMillis()} 超时， 没读取到数据 timeoutId: $timeoutId mode: $mode last: ***")
        val dataString = String(lastSetCommand, Charsets.UTF_8)
        if (dataString.contains("AT+PWDM")) {
            BusUtils.postSticky("TagActivityBleSetPwd", false)
        } else if (dataString.contains("AT+PWD[")) {
            disconnectBle(0, true)
        } else if (dataString.contains("AT+NAME[")) {
            BusUtils.postSticky("TagActivityBleSetName", false)
        }
    }


    /**
     * OK+PWD:Y and ERR+AT both continue 500 ms later: if the last speed was at most 2, the flow
     * queries ESC info when none is held yet, otherwise it reports connected; at higher speed it
     * reports TagActivityTooFast and disconnects. OK+PWD:N disconnects through the
     * TagBleDisconnect tag. OK+PWDM and OK+NAME cancel the setting timeout and report success.
     */
    private fun handleBleResult(detail: Data) {
        val value = detail.value
        if (value != null) {
            val dataString = String(value, Charsets.UTF_8)
            if (dataString.contains("OK+PWD:Y")) {
                handler.postDelayed({
                    if (notFast) {
                        if (!hasInfo) {
                            BusUtils.postSticky("TagServiceGetEscInfo")
                        } else {
                            BusUtils.postSticky("TagBleConnected", lastConnect)
                        }
                    } else {
                        BusUtils.postSticky("TagActivityTooFast")
                        disconnectBle(2, false)
                    }
                }, 500)
            } else if (dataString.contains("OK+PWD:N")) {
                BusUtils.postSticky("TagBleDisconnect", 7)
            } else if (dataString.contains("OK+PWDM")) {
                handler.removeCallbacks(atTimeoutRunnable)
                BusUtils.postSticky("TagActivityBleSetPwd", true)
            } else if (dataString.contains("OK+NAME")) {
                handler.removeCallbacks(atTimeoutRunnable)
                BusUtils.postSticky("TagActivityBleSetName", true)
            } else if (dataString.contains("ERR+AT")) {
                handler.postDelayed({
                    if (notFast) {
                        if (!hasInfo) {
                            BusUtils.postSticky("TagServiceGetEscInfo")
                        } else {
                            BusUtils.postSticky("TagBleConnected", lastConnect)
                        }
                    } else {
                        BusUtils.postSticky("TagActivityTooFast")
                        disconnectBle(3, false)
                    }
                }, 500)
            } else {
                LogUtils.w("Ble result : $dataString")
            }
        }
    }

    private fun parseBatInfo() {
        val bytes = ByteArray(16)
        System.arraycopy(batData, 0, bytes, 0, 16)
        // trim with it <= ' ' strips spaces, NUL bytes and other control characters at both ends,
        // so zero padding in the image does not reach batInfo.
        batInfo.info = String(bytes, Charsets.UTF_8).trim { it <= ' ' }
        BusUtils.postSticky("TagActivityGetBatInfo", batInfo)
    }

    /**
     * Cuts escData into five 16-byte text fields at offsets 0, 16, 32, 48 and 64, trimmed the same
     * way as the battery text. It then posts the matching firmware versions, builds paramsList
     * from the parameter addresses, marks the info as held, and reports both the info and the
     * connection.
     */
    private fun parseEscInfo() {
        val bytes = ByteArray(16)
        System.arraycopy(escData, 0, bytes, 0, 16)
        escInfo.controller = String(bytes, Charsets.UTF_8).trim { it <= ' ' }
        System.arraycopy(escData, 16, bytes, 0, 16)
        escInfo.hardware = String(bytes, Charsets.UTF_8).trim { it <= ' ' }
        System.arraycopy(escData, 32, bytes, 0, 16)
        escInfo.boot = String(bytes, Charsets.UTF_8).trim { it <= ' ' }
        System.arraycopy(escData, 48, bytes, 0, 16)
        escInfo.firmware = String(bytes, Charsets.UTF_8).trim { it <= ' ' }
        System.arraycopy(escData, 64, bytes, 0, 16)
        escInfo.uniquecode = String(bytes, Charsets.UTF_8).trim { it <= ' ' }
        // 收集所有参数的寄存器地址，255 表示不读取
        val addresses = mutableListOf<Int>()
        for (i in 0 until params.parameter.size) {
            if (params.parameter[i].address != 255) {
                addresses.add(params.parameter[i].address)
            }
        }
        addresses.sort()
        BusUtils.postSticky(
            "TagActivityGetFirmwares",
            if (escInfo.firmware.isNotEmpty() && Common.isMessyCode(escInfo.firmware)) {
                DBUtils.instance(this@MyService).getFirmwareVersion("", escInfo.controller, escInfo.hardware, escInfo.boot)
            } else {
                DBUtils.instance(this@MyService).getFirmwareVersion("", escInfo.controller, escInfo.hardware, escInfo.firmware)
            }
        )
        // The addresses were sorted first; toMutableSet keeps insertion order, so the deduplicated
        // array stays ascending before Common.groupConsecutive builds paramsList from it.
        paramsList = Common.groupConsecutive(addresses.toMutableSet().toIntArray())
        hasInfo = true
        BusUtils.postSticky("TagActivityGetEscInfo", escInfo)
        BusUtils.postSticky("TagBleConnected", lastConnect)
    }

    //endregion

    //region Subscribe messages
    private fun sendPassword(pwd: String) {
        // Sent as a setting write, so it is masked in the log, stored as lastSetCommand and
        // guarded by a 1000 ms atTimeoutRunnable.
        writeWithTimeout(true, "AT+PWDM[$pwd]".toByteArray(), 1000)
    }

    private fun setName(name: String) {
        writeWithTimeout(true, "AT+NAME[$name]".toByteArray(), 1000)
    }


    /**
     * Sends a 4-byte frame: A5, id, the complement of id, 5A; for example, id 2 gives A5 02 FD 5A.
     * There is no timeout, and because it does not start with 0x01 it never becomes lastCommand.
     * Without a link, id 2 also ends monitoring so that the 500 ms loop stops.
     */
    fun sendCommand(id: Byte) {
        if (bleManager.isConnected) {
            val data = byteArrayOf(0xA5.toByte(), id, id.toInt().inv().toByte(), 0x5A.toByte())
            try {
                writeBytes( false, data)
            } catch (e: Exception) {
                LogUtils.e("sendCommand error.")
                e.printStackTrace()
            }
        } else {
            LogUtils.e("Ble Device isn't connected, lastCommand: $id")
            if (id.toInt() == 0x02) {
                mode = EventMode.DEFAULT
                handler.removeCallbacks(monitorRunnable)
            }
        }
    }



    /**
     * Builds a 10-byte frame: AB 00 0A, the config byte, configByte1 to configByte4, and the CRC
     * of the first 8 bytes, low byte first. The frame is written three times at 0, 50 and 100 ms,
     * with writing held true so that live-data replies are ignored until the third write.
     */
    fun sendSettings(config: Byte) {
        if (bleManager.isConnected) {
            val data = ByteArray(10)
            data[0] = 0xAB.toByte()
            data[1] = 0x00.toByte()
            data[2] = 0x0A.toByte()
            data[3] = config
            data[4] = configByte1.toByte()
            data[5] = configByte2.toByte()
            data[6] = configByte3.toByte()
            data[7] = configByte4.toByte()
            val crc = CRC16.MODBUS(data, 0, data.size - 2)
            data[8] = crc.toByte()
            data[9] = (crc shr 8).toByte()
            writing = true
            try {
                writeBytes( false, data)
                handler.postDelayed({ writeBytes( false, data) }, 50)
                handler.postDelayed({
                    writeBytes( false, data)
                    writing = false
                }, 100)
            } catch (e: Exception) {
                LogUtils.e("sendCommand error.")
                e.printStackTrace()
            }
        } else {
            LogUtils.e("Ble Device isn't connected")
        }
    }


    /**
     * Decodes a 0x03 read reply: for each register, the two bytes at 5 + 2 × index and 6 + 2 ×
     * index belong to address + index. Every parameter at that address is updated according to its
     * mode and posted as a ParamChange.
     */
    private fun parseParamValues(data: ByteArray) {
        fail = 0
        val address = Convert.toUnSign(data[2], data[3])
        // Byte 4 counts data bytes, so shifting right by one gives the register count; for
        // example, 6 gives 3.
        val registers = data[4].toInt() shr 1// 获取寄存器数量
        // 如果是读寄存器0的结果
        if (address == 0) {
            registerZero = Convert.toUnSign(data[5], data[6])
        }
        for (count in 0 until registers) {
            val paramList = params.parameter.filter { it.address == address + count } // 获取当前数据对应的参数列表
            if (paramList.isNotEmpty()) {
                for (parameter in paramList) {
                    when (parameter.mode) {
                        0, 1 -> {
                            // Bit-type parameters read registerZero, which was refreshed above
                            // only when the reply starts at address 0.
                            parameter.now = Convert.getBit(registerZero, parameter.bit)
                            BusUtils.postSticky("TagActivityParamChange", ParamChange(parameter.no, parameter.now))
                        }

                        2 -> {
                            //范围
                            if (!seekbarDragging) {
                                // Scales the raw value by max / real; for example, raw 500 with
                                // max 100 and real 1000 gives 50.
                                parameter.now = (Convert.toUnSign(data[5 + count * 2], data[6 + count * 2]).toFloat() * parameter.max / parameter.real).toInt()
                                BusUtils.postSticky("TagActivityParamChange", ParamChange(parameter.no, parameter.now))
                            }
                        }

                        3, 5 -> {
                            // The decoded value is formatted the same way as the entries built by
                            // loadParameters and looked up in values, so now becomes a list
                            // position; a value missing from the list gives -1 from indexOf.
                            parameter.now = if (parameter.mode == 3) {//浮点数列表
                                val d = (Convert.toUnSign(data[5 + count * 2], data[6 + count * 2]).toFloat() / parameter.opv).toDouble()
                                val valueText = String.format("%.1f", Convert.addHalf(d))
                                parameter.values.indexOf(valueText)
                            } else {//列表取整数
                                val d = (Convert.toUnSign(data[5 + count * 2], data[6 + count * 2]) * 10.0f).toDouble()
                                val opv = parameter.opv.toDouble()
                                val valueText = (Convert.addHalf(d / (opv * 10.0f)) * 10).toInt().toString()
                                parameter.values.indexOf(valueText)
                            }
                            BusUtils.postSticky("TagActivityParamChange", ParamChange(parameter.no, parameter.now))
                        }

                        4 -> {
                            // Modes 4 and 6 store the raw register value unchanged.
                            parameter.now = Convert.toUnSign(data[5 + count * 2], data[6 + count * 2])
                            BusUtils.postSticky("TagActivityParamChange", ParamChange(parameter.no, parameter.now))
                        }

                        6 -> {
                            parameter.now = Convert.toUnSign(data[5 + count * 2], data[6 + count * 2])
                            BusUtils.postSticky("TagActivityParamChange", ParamChange(parameter.no, parameter.now))
                        }
                    }
                }
            }
        }
    }
    //endregion


}
