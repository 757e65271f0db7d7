/*
 * Holds the shared state of the app's main screen: two settings lists built from fixed tables, the
 * scanned Bluetooth devices, and LiveData fields for connection, device, monitor and firmware
 * data. Construction passes the stored "Running Mode" preference to setRunningMode, which rebuilds
 * advSettingsList and publishes developMode. settingsList stays empty until buildSettingsList or
 * init runs. init puts most fields back to a disconnected default through postValue, so observers
 * see the new values later on the main thread, not during the call.
 */
package com.torveren.epowerfun.viewmodel

import android.bluetooth.BluetoothDevice

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.torveren.core.bean.BatInfo
import com.torveren.core.bean.EscInfo
import com.torveren.core.bean.Monitor
import com.torveren.core.bean.Monitor2
import com.torveren.core.bean.NameAndPwd
import com.torveren.core.help.Common
import com.torveren.epowerfun.adapter.ParamsItem
import com.torveren.epowerfun.adapter.SettingsItem

class MainViewModel : ViewModel() {

    /**
     * Rebuilt wholesale by setRunningMode; init only rewrites itemNow on the items already
     * present.
     */
    val advSettingsList: MutableList<ParamsItem> = ArrayList()
    val settingsList: MutableList<SettingsItem> = ArrayList()

    /**
     * A plain list rather than LiveData, so adding or clearing devices notifies no observer.
     */
    var devices: MutableList<BluetoothDevice> = ArrayList()
    var firmwares = MutableLiveData<List<String>>()
    var mEscInfo = MutableLiveData<EscInfo>()
    var mBatInfo = MutableLiveData<BatInfo>()
    var mTarget = MutableLiveData<String>()

    var isConnected = MutableLiveData<Boolean>()
    var currentDevice = MutableLiveData<BluetoothDevice>()
    var monitor = MutableLiveData<Monitor>()
    var monitor2 = MutableLiveData<Monitor2>()
    var runningMode = MutableLiveData<Int>()
    var isImperia = MutableLiveData<Boolean>()
    var isNotFast = MutableLiveData<Boolean>()
    var gestureKey = MutableLiveData<String>()
    var developMode = MutableLiveData<Int>()

    var lastConnect = NameAndPwd()

    /**
     * Uses the stored value, or 0 when none is stored, so advSettingsList is filled before any
     * screen reads it.
     */
    init {
        setRunningMode(Common.getSpByInt("Running Mode", 0))
    }

    fun buildSettingsList() {
        // true when the stored running mode is 2
        val hide = Common.getSpByInt("Running Mode", 0) == 2
        // Cleared first so repeated calls replace the entries instead of appending duplicates;
        // only entries given the hide argument follow the stored mode.
        settingsList.apply {
            clear()
            add(SettingsItem(SettingsItem.SWITCH_INFO, 0, 2131820619, 2131820620, 2130903046, 0, hide))
            add(SettingsItem(SettingsItem.SEEKBAR1, 1, 2131820623, 3, 30, 1, 3, hide))
            add(SettingsItem(SettingsItem.OTHER, 2, 2131820586, 2131820587, hide))
            add(SettingsItem(SettingsItem.OTHER, 3, 2131820636, 2131820577, hide))
            add(SettingsItem(SettingsItem.SELECT, 4, 2131820745, 2130903048, 1, hide))
            add(SettingsItem(SettingsItem.SEEKBAR2, 5, 2131820763, 6, 22, 1, 6))
            add(SettingsItem(SettingsItem.SWITCH, 6, 2131820666, 2130903046, 0, hide))
            add(SettingsItem(SettingsItem.SWITCH, 7, 2131820583, 2130903046, 0, hide))
            add(SettingsItem(SettingsItem.CHOICE, 8, 2131820626, 2130903044, 1))
            add(SettingsItem(SettingsItem.CHOICE, 9, 2131820594, 2130903042, 0))
            add(SettingsItem(SettingsItem.CHOICE, 10, 2131820625, 2130903043, 0))
            add(SettingsItem(SettingsItem.OTHER, 11, 2131820588))
            add(SettingsItem(SettingsItem.OTHER, 12, 2131820603))
            add(SettingsItem(SettingsItem.OTHER, 13, 2131820579, hide))
            add(SettingsItem(SettingsItem.OTHER, 14, 2131820650))
            add(SettingsItem(SettingsItem.EMPTY))
        }
    }

    fun init() {
        devices.apply {
            clear()
        }
        // Items whose itemNo is 3, 5, 6 or 14 go back to itemNow 1 and all others to 0.
        advSettingsList.forEach {
            when (it.itemNo) {
                3, 14, 5, 6 -> it.itemNow = 1
                else -> it.itemNow = 0
            }
        }
        buildSettingsList()

        monitor.postValue(Monitor())
        monitor2.postValue(Monitor2())

        // Reset to 1 regardless of the stored preference; isConnected, gestureKey, developMode and
        // lastConnect are not touched by init.
        runningMode.postValue(1)
        isNotFast.postValue(true)
        isImperia.postValue(false)

        currentDevice.postValue(null)
        firmwares.postValue(null)
        mEscInfo.postValue(null)
        mBatInfo.postValue(null)
        mTarget.postValue(null)
    }

    fun initDevices() {
        devices.apply {
            clear()
        }
    }

    /**
     * The mode argument only reaches developMode. The hide flag comes from the stored preference,
     * so passing 2 without storing it does not set the flag.
     */
    fun setRunningMode(mode: Int) {
        // true when the stored running mode is 2
        val hide = Common.getSpByInt("Running Mode", 0) == 2
        advSettingsList.apply {
            clear()
            add(ParamsItem(ParamsItem.SWITCH, 0, 0, 9, 2131820619, 2130903046, 0, hide))
            add(ParamsItem(ParamsItem.CHECK, 1, 0, 6, 2131820675, 2130903045, 0, hide))
            add(ParamsItem(ParamsItem.SWITCH, 2, 0, 5, 2131820783, 2130903046, 0, hide))
            add(ParamsItem(ParamsItem.SEEKBAR, 3, 2, 2131820673, 1, 50, 1, 21845, 1, hide))
            add(ParamsItem(ParamsItem.WHEEL4, 4, 4, 2131820680, 1, 30, 1, 0, hide))
            add(ParamsItem(ParamsItem.SEEKBAR, 5, 9, 2131820575, 1, 10, 1, 30000, 1))
            add(ParamsItem(ParamsItem.SEEKBAR, 6, 10, 2131820576, 1, 10, 1, 30000, 1))
            add(ParamsItem(ParamsItem.WHEEL2, 7, 11, 2131820672, 0.5f, 20f, 0.5f, 64f, 2131820547, 0, hide))
            add(ParamsItem(ParamsItem.WHEEL2, 8, 12, 2131820671, 0.5f, 30f, 0.5f, 64f, 2131820547, 0, hide))
            add(ParamsItem(ParamsItem.WHEEL2, 9, 19, 2131820782, 18f, 44f, 0.5f, 10f, 2131820778, 0, hide))
            add(ParamsItem(ParamsItem.WHEEL2, 10, 32, 2131820667, 0f, 60f, 1f, 10f, 2131820662, 0))
            add(ParamsItem(ParamsItem.WHEEL2, 11, 23, 2131820679, 0.5f, 15f, 0.5f, 25.4f, 2131820658, 0, hide))
            add(ParamsItem(ParamsItem.WHEEL3, 12, 33, 2131820739, 2130903047, 0, hide))
            add(ParamsItem(ParamsItem.OTHER, 13, 2131820588, hide))
            add(ParamsItem(ParamsItem.OTHER, 14, 2131820650, hide))
            add(ParamsItem(ParamsItem.OTHER, 15, 2131820741, hide))
            add(ParamsItem(ParamsItem.EMPTY, 16))
        }

        // Every rebuild of the parameter list also posts an empty gesture key.
        gestureKey.postValue("")
        developMode.postValue(mode)
    }

    companion object {
        /**
         * Created on first access; SYNCHRONIZED makes concurrent first accesses receive the same
         * object.
         */
        val instance: MainViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            MainViewModel()
        }
    }
}
