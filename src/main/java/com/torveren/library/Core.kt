package com.torveren.library

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.torveren.core.R
import com.torveren.core.bean.Monitor2
import com.torveren.core.bean.NameAndPwd
import com.torveren.core.bean.ParamChange
import com.torveren.core.bean.Params
import com.torveren.core.bean.SetMonitor
import com.torveren.core.bean.SetParams
import com.torveren.core.bean.SetSettings
import com.torveren.library.bean.AdvParams
import com.torveren.library.bean.BaseParams
import com.torveren.library.bean.ConnectInfo
import com.torveren.library.bean.EscInfo
import com.torveren.library.bean.FullAdvParams
import com.torveren.library.bean.Monitor
import com.torveren.library.bean.MyBleDevice
import com.torveren.library.myenum.ClientMode
import com.torveren.library.myenum.ConnectStatus
import com.torveren.library.myenum.ScanStatus
import no.nordicsemi.android.support.v18.scanner.ScanResult
import com.torveren.core.bean.EscInfo as EngineEscInfo
import com.torveren.core.bean.Monitor as EngineMonitor

/**
 * The app's face of the BLE engine (com.torveren.core.MyService). Each call posts the engine's own
 * BusUtils tag; what the engine posts back arrives at the @BusUtils.Bus methods below (registered
 * in BusRegistry) and reaches the listener on the main thread.
 */
class Core private constructor() {

    companion object {
        @get:JvmName("instanceValue")
        val instance: Core by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Core() }

        @JvmStatic
        fun getInstance(): Core = instance

        // Numbers in parameter.json of the registers read and written here besides the advanced
        // parameters 5 (throttle response), 6 (brake response) and 10 (limited speed).
        private const val NFC_STATUS = 17
        private const val NFC_CARDS = 18
        private const val TURN_SIGNAL_SOUND = 19
        private const val TRIP_DISTANCE = 20

        private const val CONNECT_LIMIT = 20_000L
        private const val READ_LIMIT = 3_000L
        // Time for the engine to ping, write a register three times and take the ack.
        private const val WRITE_TIME = 700L
    }

    private val main = Handler(Looper.getMainLooper())
    private var listener: CoreListener? = null
    private lateinit var app: Application
    private var txTimeout = 10_000L

    private var params: List<Params.Parameter> = listOf()
    private val devices = HashMap<String, BluetoothDevice>()
    private var connected = false
    private var escInfo: EngineEscInfo? = null
    private var baseParams = BaseParams()
    private val advValues = HashMap<Int, Int>()

    // The engine is reading the parameter registers; advReading keeps it reading until
    // stopGetAdvParams, otherwise it stops once every number in wanted has been read.
    private var reading = false
    private var advReading = false
    private val wanted = HashSet<Int>()
    private var deleting = false

    private val scanEnd = Runnable { stopScan() }
    private val connectLimit = Runnable {
        listener?.onConnectStatusChanged(ConnectStatus.CONNECTION_TIMEOUT__MORE_20_SECONDS)
        BusUtils.postSticky("TagBleDisconnect", 0)
    }
    private val readLimit = Runnable { stopParamRead() }

    /**
     * The engine already does what bleDb, isPrintHex and clientMode name: it opens the firmware
     * database at that path (database/firmwares.db3), logs its frames in hex and is the one BLE
     * client (EasyBle).
     */
    fun init(app: Application, bleDb: String, txTimeout: Long, isPrintHex: Boolean, clientMode: ClientMode) {
        this.app = app
        this.txTimeout = txTimeout
        params = loadParameters()
        BusUtils.register(this)
    }

    /**
     * The engine finds its replies by their fixed header byte 0xAB (MyService.isValidHeader), the
     * first byte of the head given here.
     */
    fun setHead(isHead: Boolean, headIndex: Int, head: ByteArray) {}

    fun setListener(listener: CoreListener) {
        this.listener = listener
    }

    private fun loadParameters(): List<Params.Parameter> =
        try {
            app.resources.openRawResource(R.raw.parameter).bufferedReader().use {
                Gson().fromJson(it, Params::class.java).parameter
            }
        } catch (e: Exception) {
            LogUtils.e("Core parameters", e)
            listOf()
        }

    private fun emit(call: (CoreListener) -> Unit) {
        main.post { listener?.let(call) }
    }

    //region Scan and connection

    /**
     * Scans for txTimeout, then stops by itself.
     */
    fun startScan() {
        main.removeCallbacks(scanEnd)
        BusUtils.postSticky("TagBleScan", true)
        emit { it.onScanStatusChanged(ScanStatus.Scanning) }
        main.postDelayed(scanEnd, txTimeout)
    }

    fun stopScan() {
        main.removeCallbacks(scanEnd)
        BusUtils.postSticky("TagBleScan", false)
        emit { it.onScanStatusChanged(ScanStatus.Stopped) }
    }

    fun connect(info: ConnectInfo) {
        val device = devices[info.address]
            ?: (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.getRemoteDevice(info.address)
            ?: return
        BusUtils.postSticky("TagBleConnect", NameAndPwd(device, info.pwd))
    }

    fun disconnect() {
        BusUtils.postSticky("TagBleDisconnect", 4)
    }

    @BusUtils.Bus(tag = "TagBleFound")
    fun onBleFound(found: ScanResult) {
        val device = found.device
        val rssi = found.rssi
        val name = device.name ?: return
        val address = device.address
        main.post {
            devices[address] = device
            listener?.onDeviceFound(MyBleDevice(name, address, rssi))
        }
    }

    @BusUtils.Bus(tag = "TagBleConnecting")
    fun onBleConnecting() {
        main.post {
            main.removeCallbacks(connectLimit)
            main.postDelayed(connectLimit, CONNECT_LIMIT)
            listener?.onConnectStatusChanged(ConnectStatus.CONNECTING)
        }
    }

    @BusUtils.Bus(tag = "TagBleConnected")
    fun onBleConnected(detail: NameAndPwd) {
        main.post {
            main.removeCallbacks(connectLimit)
            if (!connected) {
                connected = true
                listener?.onConnectStatusChanged(ConnectStatus.CONNECTED)
            }
            // The engine reports this after every ESC info read; the device goes back to monitoring.
            BusUtils.postSticky("TagServiceStartMonitoring")
        }
    }

    /**
     * The engine's reasons to drop the link; the drop itself follows as TagBleDisconnected.
     */
    @BusUtils.Bus(tag = "TagBleDisconnect")
    fun onBleDisconnect(point: Int) {
        main.post {
            when (point) {
                7 -> listener?.onConnectStatusChanged(ConnectStatus.PWD_FAILED)
                8 -> listener?.onConnectStatusChanged(ConnectStatus.PWD_TIMEOUT)
                6 -> listener?.onConnectStatusChanged(ConnectStatus.CONNECTION_ERROR)
            }
        }
    }

    @BusUtils.Bus(tag = "TagBleDisconnected")
    fun onBleDisconnected(reason: String) {
        main.post {
            main.removeCallbacks(connectLimit)
            main.removeCallbacks(readLimit)
            connected = false
            escInfo = null
            reading = false
            advReading = false
            wanted.clear()
            advValues.clear()
            deleting = false
            listener?.onConnectStatusChanged(ConnectStatus.DISCONNECTED)
        }
    }

    @BusUtils.Bus(tag = "TagBleFailed")
    fun onBleFailed(reason: Int) {
        main.post {
            main.removeCallbacks(connectLimit)
            listener?.onConnectStatusChanged(ConnectStatus.CONNECTION_ERROR)
        }
    }

    @BusUtils.Bus(tag = "TagActivityTooFast")
    fun onTooFast() {
        emit { it.setMonitorWithOutData() }
    }

    fun setBlePwd(pwd: String) {
        BusUtils.postSticky("TagBleSetPwd", pwd)
    }

    @BusUtils.Bus(tag = "TagActivityBleSetPwd")
    fun onSetPwd(result: Boolean) {
        emit { it.onPwdChanged(result) }
    }

    fun setBleName(name: String) {
        BusUtils.postSticky("TagBleSetName", name)
    }

    @BusUtils.Bus(tag = "TagActivityBleSetName")
    fun onSetName(result: Boolean) {
        emit { it.onNameChanged(result) }
    }

    //endregion

    //region Monitoring: register 0 bits and the config bytes

    @BusUtils.Bus(tag = "TagActivityGetMonitoring")
    fun onGetMonitoring(m: EngineMonitor) {
        val monitor = Monitor(m.speed, m.battery, m.voltage, m.current, m.voltage * m.current, m.temperature, m.tripDistance, m.odometer)
        main.post {
            baseParams = baseParams.copy(
                gearPosition = m.gearPosition,
                headLightSw = m.headLightSw == 1,
                atmosphereLightSw = m.atmosphereLightSw == 1,
                cruiseControlSw = m.cruiseControlSw == 1,
                bootMode = m.bootMode == 1,
                metricInchSw = m.metricInchSw == 1,
                lockSw = m.lockSw == 1
            )
            listener?.onMonitorDataChanged(monitor)
            listener?.onBaseParamsChanged(baseParams)
        }
    }

    @BusUtils.Bus(tag = "TagActivityGetMonitoring2")
    fun onGetMonitoring2(m: Monitor2) {
        main.post {
            baseParams = baseParams.copy(limitMode1 = m.limitMode1, limitMode2 = m.limitMode2, limitMode3 = m.limitMode3)
            listener?.onBaseParamsChanged(baseParams)
        }
    }

    /**
     * pos 0: gear (0..2; the device wraps 3 to 0); 8, 9, 10: speed limit of gear 0, 1, 2.
     */
    fun setBaseParams(pos: Int, value: Int) {
        when (pos) {
            0 -> BusUtils.postSticky("TagServiceSetMonitor", SetMonitor(0, value))
            8, 9, 10 -> BusUtils.postSticky("TagServiceSetSettings", SetSettings(5, value, pos - 8))
        }
    }

    /**
     * pos 2: reset the trip distance; 4: boot mode; 5: unit (true = imperial).
     */
    fun setBaseParams(pos: Int, value: Boolean) {
        val v = if (value) 1 else 0
        when (pos) {
            2 -> if (value) writeParam(parameter(TRIP_DISTANCE), 0.0)
            4 -> BusUtils.postSticky("TagServiceSetSettings", SetSettings(9, v))
            5 -> BusUtils.postSticky("TagServiceSetSettings", SetSettings(8, v))
        }
    }

    fun setBaseParams(lockSw: Boolean) {
        BusUtils.postSticky("TagServiceSetMonitor", SetMonitor(7, if (lockSw) 1 else 0))
    }

    //endregion

    //region Parameter registers

    private fun parameter(no: Int) = params.firstOrNull { it.no == no }

    fun startGetAdvParams() {
        if (!connected) return
        main.removeCallbacks(readLimit)
        advReading = true
        startParamRead()
    }

    fun stopGetAdvParams() {
        if (reading) stopParamRead()
    }

    fun setAdvParams(data: AdvParams) {
        val p = parameter(data.pos) ?: return
        val value = (data.data as Number).toDouble()
        // Range parameters are stored scaled: the engine reads them back as raw * max / real.
        writeParam(p, if (p.mode == 2) value * p.real / p.max else value)
    }

    fun getNFCStatus() {
        readOnce(parameter(NFC_STATUS))
    }

    fun setNFCStatus(on: Boolean) {
        writeParam(parameter(NFC_STATUS), if (on) 1.0 else 0.0)
    }

    /**
     * Clears the card list (writes 0 cards); it succeeded if the device reads back 0.
     */
    fun setNFCDelete() {
        deleting = writeParam(parameter(NFC_CARDS), 0.0)
        if (!deleting) emit { it.onNFCDeleteChanged(0) }
    }

    fun getTLVoiceType() {
        readOnce(parameter(TURN_SIGNAL_SOUND))
    }

    fun setTLVoiceType(type: Int) {
        writeParam(parameter(TURN_SIGNAL_SOUND), type.toDouble())
    }

    private fun startParamRead() {
        if (reading) return
        reading = true
        BusUtils.postSticky("TagServiceStopMonitoring")
        BusUtils.postSticky("TagServiceStartGetParams")
    }

    private fun stopParamRead() {
        main.removeCallbacks(readLimit)
        reading = false
        advReading = false
        wanted.clear()
        if (deleting) {
            deleting = false
            listener?.onNFCDeleteChanged(0)
        }
        BusUtils.postSticky("TagServiceStopGetParams")
        BusUtils.postSticky("TagServiceStartMonitoring")
    }

    /**
     * Reads the registers until p has been read, then goes back to monitoring.
     */
    private fun readOnce(p: Params.Parameter?) {
        if (p == null || !connected) return
        wanted += p.no
        startParamRead()
        if (!advReading) {
            main.removeCallbacks(readLimit)
            main.postDelayed(readLimit, READ_LIMIT)
        }
    }

    /**
     * Writes p with 0x10. While the advanced parameters are read the engine's loop reads it back;
     * otherwise monitoring pauses for the write and p is read back once.
     */
    private fun writeParam(p: Params.Parameter?, value: Double): Boolean {
        if (p == null || !connected) return false
        val set = SetParams(p.mode, p.address, value, p.bit)
        if (advReading) {
            BusUtils.postSticky("TagServiceSetParams", set)
        } else {
            main.removeCallbacks(readLimit)
            reading = false
            BusUtils.postSticky("TagServiceStopMonitoring")
            BusUtils.postSticky("TagServiceSetParams", set)
            main.postDelayed({ readOnce(p) }, WRITE_TIME)
        }
        return true
    }

    @BusUtils.Bus(tag = "TagActivityParamChange")
    fun onParamChange(change: ParamChange) {
        main.post {
            val p = parameter(change.pos) ?: return@post
            val now = change.current
            when (p.no) {
                NFC_STATUS -> listener?.onNFCStateChanged(now)
                TURN_SIGNAL_SOUND -> listener?.onTLVoiceChanged(now)
                NFC_CARDS -> if (deleting && p.no in wanted) {
                    deleting = false
                    listener?.onNFCDeleteChanged(if (now == 0) 1 else 0)
                }
                5, 6, 10 -> {
                    advValues[p.no] = now
                    listener?.onAdvParamsChanged(AdvParams(p.no, now))
                    if (advValues.size == 3) {
                        listener?.onFullAdvParamsChanged(FullAdvParams(advValues[5]!!, advValues[6]!!, advValues[10]!!))
                    }
                }
            }
            if (wanted.remove(p.no) && wanted.isEmpty() && reading && !advReading) stopParamRead()
        }
    }

    //endregion

    //region ESC info and firmware

    fun getDevType() {
        val info = escInfo ?: return
        emit { it.onDeviceChanged(info.controller) }
    }

    /**
     * Reads the ESC info again; the firmware versions for it follow.
     */
    fun getEscInfo() {
        if (!connected) return
        BusUtils.postSticky("TagServiceStopMonitoring")
        BusUtils.postSticky("TagServiceGetEscInfo")
    }

    @BusUtils.Bus(tag = "TagActivityGetEscInfo")
    fun onGetEscInfo(info: EngineEscInfo) {
        val copy = info.copy()
        main.post {
            escInfo = copy
            listener?.onEscInfoChanged(EscInfo(copy.controller, copy.hardware, copy.boot, copy.firmware, copy.uniquecode))
        }
    }

    @BusUtils.Bus(tag = "TagActivityGetFirmwares")
    fun onGetFirmwares(list: List<*>) {
        val versions = list.map { it.toString() }
        emit { it.onFirmwareFound(versions) }
    }

    fun setFirmware(version: String) {
        BusUtils.postSticky("TagServiceStopMonitoring")
        BusUtils.postSticky("StartUpdateFirmware", version)
    }

    @BusUtils.Bus(tag = "UpdateFirmwarePercent")
    fun onFwPercent(percent: Int) {
        emit { it.onFirmwarePercentChanged(percent) }
    }

    /**
     * The ESC restarts on its new firmware, so the link is dropped as the engine's own screens did.
     */
    @BusUtils.Bus(tag = "UpdateFirmwareSuccessfully")
    fun onFwSuccess() {
        main.post {
            listener?.onFirmwarePercentChanged(100)
            listener?.onFirmwareStatusChanged(true)
            main.postDelayed({ BusUtils.postSticky("TagBleDisconnect", 3) }, 1000)
        }
    }

    @BusUtils.Bus(tag = "UpdateFirmwareFailed")
    fun onFwFail() {
        main.post {
            listener?.onFirmwareStatusChanged(false)
            BusUtils.postSticky("TagServiceStartMonitoring")
        }
    }

    @BusUtils.Bus(tag = "UpdateFirmwareUnzipFailed")
    fun onFwUnzipFail() {
        main.post {
            listener?.onCommandErrorChanged("No firmware image for this version")
            listener?.onFirmwareStatusChanged(false)
            BusUtils.postSticky("TagServiceStartMonitoring")
        }
    }

    //endregion
}
