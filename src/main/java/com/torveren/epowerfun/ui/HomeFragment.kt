/*
 * Runs the main dashboard screen for a Bluetooth-connected device. It copies the connection,
 * monitor and base-parameter flows from the shared view model into fields, and setStatus redraws
 * the connect, gear and lock buttons from those fields. Button taps read the same fields to decide
 * whether to send commands through Core, navigate, or start the connect flow. No permission is
 * requested until the stored privacy-consent flag has been read and is false. The flag observer in
 * initData and onResume share isPolicyRead, so the first prompt comes from whichever of them runs
 * after the flag arrives.
 */
package com.torveren.epowerfun.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.permissionx.guolindev.PermissionX
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.databinding.FragmentMonitorBinding
import com.torveren.epowerfun.model.MyViewModel
import com.torveren.epowerfun.widget.DataUtils
import com.torveren.epowerfun.widget.DialogManager
import com.torveren.library.Core
import com.torveren.library.bean.BaseParams

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeFragment : BaseFragment<FragmentMonitorBinding>() {

    /**
     * Mirrors model.isConnected; every button handler checks it before acting on the device.
     */
    var isConnected = false
    /**
     * Reported device type string; it is cleared on each new connection and stays empty until
     * model.deviceTypeStr emits the device's answer to getDevType.
     */
    var deviceType = ""

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.btnBle.setOnClickListener {
            if (isConnected) {
                Core.getInstance().disconnect()
            } else {
                // Both the GPS provider and the overall location setting must be on; a phone with
                // only network location gets the settings dialog instead of a scan.
                if (isGpsEnabled() && isLocationEnabled()) {
                    // While the policy is unaccepted the tap only shows it; accepting then
                    // requests permissions without the device list, so a second tap is needed to
                    // pick a device.
                    if (isShowPolicy) {
                        showPrivacyPolicy()
                    } else {
                        // Passing true makes a full grant open the device list.
                        checkPermissions(true)
                    }
                } else {
                    // 定位未打開
                    DialogManager.instance.showMsgDialog(
                        ctx, com.torveren.epowerfun.R.string.permission_denied, messageId = com.torveren.epowerfun.R.string.location_not_enabled,
                        pbId = com.torveren.epowerfun.R.string.yes, pbCallback = {
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        ActivityUtils.startActivity(intent)
                    }, nbId = com.torveren.epowerfun.R.string.no
                    )
                }
            }
        }
        binding.btnGear.setOnClickListener {
            if (isConnected) {
                // nowGear is not changed here, so the label only moves when new base params arrive
                // through model.baseParams; from gear 2 this sends 3.
                Core.getInstance().setBaseParams(0, nowGear + 1)
            }
        }
        binding.btnLock.setOnClickListener {
            if (isConnected && speed == 0) {
                // isUnlocked is the inverse of the device's lockSw, so sending it as lockSw flips
                // the lock; this is only done while connected and at speed 0.
                Core.getInstance().setBaseParams(lockSw = isUnlocked)
            }
        }
        binding.btnSettings.setOnClickListener {
            // Only these device types block settings while moving: for them a speed of 0 or 1
            // opens settings, and 2 or more shows a note.
            if (deviceType.contains("ZYD012L10_C1") || deviceType.contains("L10_C1EPULSE") || deviceType.contains(
                    "ES1DE"
                )
            ) {
                if (speed < 2) {
                    navController.navigate(com.torveren.epowerfun.R.id.action_navHome_to_navSettings)
                } else {
                    DialogManager.instance.showMsgDialog(
                        ctx, com.torveren.epowerfun.R.string.note,
                        messageId = com.torveren.epowerfun.R.string.speed_smaller_than_2, nbId = com.torveren.epowerfun.R.string.ok
                    )
                }
            } else {
                navController.navigate(com.torveren.epowerfun.R.id.action_navHome_to_navSettings)
            }
        }
        binding.btnDetails.setOnClickListener {
            navController.navigate(com.torveren.epowerfun.R.id.action_navHome_to_navDetails)
        }
    }

    /**
     * Set once a PermissionX rationale or go-to-settings dialog has appeared and never cleared,
     * which stops onResume from requesting permissions again.
     */
    private var isShowDialog = false
    /**
     * In-memory copy of the stored consent flag; true means the policy must still be shown.
     */
    private var isShowPolicy = false
    /**
     * False until the first stored value arrives; before that, onResume leaves the policy and
     * permissions alone.
     */
    private var isPolicyRead = false
    /**
     * Whole-number speed from the latest monitor sample, used to gate the lock and settings
     * buttons.
     */
    var speed = 0
    var nowGear = 0
    var isLightOn = false
    var isCruiseOn = false
    var isUnlocked = false
    var baseParams = BaseParams()

    override fun initData() {
        DataUtils.readDataBool(booleanPreferencesKey("isShowPolicy"), true)
            .asLiveData().observe(this) {
                // A null stored value is treated as not yet accepted.
                isShowPolicy = it ?: true
                // Only the first value can trigger a prompt; later values, such as the false
                // written on acceptance, just update isShowPolicy.
                if (!isPolicyRead) {
                    isPolicyRead = true
                    // onResume came first and left this to the first value read.
                    if (isResumed) {
                        if (isShowPolicy) showPrivacyPolicy() else if (!isConnected && !isShowDialog) checkPermissions()
                    }
                }
            }
        lifecycleScope.launch(Dispatchers.Main) {
            model.isConnected.collect {
                isConnected = it
                // On connecting, advanced-parameter polling is stopped unless the view model is in
                // Monitor status.
                if (isConnected) {
                    if (model.comStatus != MyViewModel.ComStatus.Monitor) {
                        Core.getInstance().stopGetAdvParams()
                    }
                }
                if (isConnected) {
                    // Clearing first keeps the previous device's type from gating the settings
                    // button until this device reports its own.
                    deviceType = ""
                    Core.getInstance().getDevType()
                    var name: String = model.lastConnect.name
                    // The replace ignores case, and taking the first nine characters keeps just
                    // the replacement text when the tag starts the name: HW_EP1234 becomes
                    // ePF-PULSE1234, then ePF-PULSE.
                    if (name.contains("hw_ep") || name.contains("HW_EP")) {
                        name = model.lastConnect.name.replace("HW_EP", "ePF-PULSE", ignoreCase = true).substring(0..8)
                    } else if (name.contains("hw_ef") || name.contains("HW_EF")) {
                        name = model.lastConnect.name.replace("HW_EF", "ePF-PULSE", ignoreCase = true).substring(0..8)
                    }
                    binding.nameMiddle.setText(name)
                } else {
                    binding.nameMiddle.setText("")
                }
                setStatus()
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            model.deviceTypeStr.collect {
                deviceType = it
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            model.monitor.collect {
                binding.dashboard.setValue(it.speed)
                binding.dashboard.setSecondValue(it.electricity)
                // toInt drops any fractional part, so a reading such as 1.9 becomes 1 for the
                // settings and lock checks.
                speed = it.speed.toInt()
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            model.baseParams.collect {
                baseParams = it
                nowGear = it.gearPosition
                var unit = ctx.getString(
                    if (it.metricInchSw) {
                        com.torveren.epowerfun.R.string.mph
                    } else {
                        com.torveren.epowerfun.R.string.km_h
                    }
                )
                binding.dashboard.setUnit(unit)
                isLightOn = it.headLightSw
                isCruiseOn = it.cruiseControlSw
                // lockSw true from the device means locked, so it is stored inverted here.
                isUnlocked = !it.lockSw
                setStatus()
            }
        }
    }

    /**
     * Redraws button text and selected or activated states from the fields alone, so it must run
     * after each connection or base-parameter update.
     */
    fun setStatus() {
        binding.btnBle.setText(
            if (isConnected) com.torveren.epowerfun.R.string.connected else com.torveren.epowerfun.R.string.disconnected
        )
        binding.btnBle.setSelected(isConnected)
        binding.btnGear.setText(
            when {
                nowGear == 2 -> com.torveren.epowerfun.R.string.sports_mode_1
                nowGear == 1 -> com.torveren.epowerfun.R.string.slow_mode
                else -> com.torveren.epowerfun.R.string.eco_mode
            }
        )
        // Gear 2 is shown as selected and gear 1 as activated; any other value, such as 0 or 3, is
        // neither and gets the eco label.
        when (nowGear) {
            2 -> {
                binding.btnGear.setSelected(true)
                binding.btnGear.setActivated(false)
            }
            1 -> {
                binding.btnGear.setSelected(false)
                binding.btnGear.setActivated(true)
            }
            else -> {
                binding.btnGear.setSelected(false)
                binding.btnGear.setActivated(false)
            }
        }
        // The lock button is selected only when connected and the device reports lockSw true; that
        // same state picks the R.string.unlocked text, and every other state picks
        // R.string.locked.
        binding.btnLock.setSelected(
            if (isUnlocked) false else isConnected
        )
        binding.btnLock.setText(
            if (!isUnlocked && isConnected) com.torveren.epowerfun.R.string.unlocked else com.torveren.epowerfun.R.string.locked
        )
    }

    override fun onResume() {
        super.onResume()
        // The privacy policy takes priority; permissions are requested only after it is accepted.
        // Until the stored consent is read, the observer in initData does this instead.
        if (!isPolicyRead) return
        if (isShowPolicy) {
            showPrivacyPolicy()
        } else if (!isConnected && !isShowDialog) {
            checkPermissions()
        }
    }

    /**
     * 判斷GPS定位是否開啟
     *
     * @return true 表示開啟
     */
    private fun isGpsEnabled(): Boolean {
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * 判斷定位是否開啟
     *
     * @return true 表示開啟
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Stays 0 if the setting cannot be read; 0 equals LOCATION_MODE_OFF, so that term then
        // counts as off.
        var locationMode = 0
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            try {
                locationMode = Settings.Secure.getInt(
                    Utils.getApp().contentResolver,
                    Settings.Secure.LOCATION_MODE
                )
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }
            // Below Android P, the network provider, the GPS provider or a location mode other
            // than off each count as enabled.
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationMode != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * The parameter shadows the isShowDialog field: the callbacks below set the field through
     * this@HomeFragment, while the grant result reads the parameter to decide whether to open the
     * device list.
     */
    private fun checkPermissions(isShowDialog: Boolean = false) {
        val permissionList: MutableList<String> = ArrayList()
        // Android Q and later ask for fine as well as coarse location; Android S and later also
        // need the Bluetooth scan and connect permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN)
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        PermissionX.init(this)
            .permissions(permissionList)
            .onExplainRequestReason { scope, deniedList ->
                this@HomeFragment.isShowDialog = true
                scope.showRequestReasonDialog(
                    deniedList,
                    getString(com.torveren.epowerfun.R.string.location_not_enabled),
                    getString(com.torveren.epowerfun.R.string.ok)
                )
            }
            .onForwardToSettings { scope, deniedList ->
                this@HomeFragment.isShowDialog = true
                scope.showForwardToSettingsDialog(
                    deniedList,
                    getString(com.torveren.epowerfun.R.string.location_not_enabled),
                    getString(com.torveren.epowerfun.R.string.ok)
                )
            }
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    if (isShowDialog) {
                        DialogManager.instance.showDeviceList(ctx)
                    }
                } else {
                    // The toast appends the denied permission names in list form after the
                    // message.
                    ToastUtils.showLong(getString(com.torveren.epowerfun.R.string.permission_denied) + "：" + deniedList.toString())
                }
            }
    }

    /**
     * Created on the first call to showPrivacyPolicy and reused afterwards.
     */
    private var privacyDialog: MaterialDialog? = null

    private fun showPrivacyPolicy() {
        if (privacyDialog == null) {
            privacyDialog = DialogManager.instance.showMsgDialog(
                ctx,
                com.torveren.epowerfun.R.string.privacy_policy,
                custom = com.torveren.epowerfun.R.layout.dialog_privacy
            )
            // Builds the subtitle with the policy title as a red clickable span that closes the
            // dialog and opens the privacy screen.
            SpanUtils.with(privacyDialog?.findViewById<TextView>(com.torveren.epowerfun.R.id.tvSub))
                .append(getString(com.torveren.epowerfun.R.string.sub_privacy_start)).append(getString(com.torveren.epowerfun.R.string.privacy_policy))
                .setClickSpan(Color.RED, true, View.OnClickListener {
                    privacyDialog?.dismiss()
                    navController.navigate(com.torveren.epowerfun.R.id.action_navHome_to_navPrivacy)
                }).append(getString(com.torveren.epowerfun.R.string.sub_privacy_end)).create()
            privacyDialog?.findViewById<TextView>(com.torveren.epowerfun.R.id.btnAccept)
                ?.setOnClickListener {
                    // The flag is cleared in memory before the asynchronous save, so an onResume
                    // that runs before the write ends does not show the policy again; the saved
                    // value reaches the initData observer, which ignores it because isPolicyRead
                    // is already true.
                    privacyDialog?.dismiss()
                    isShowPolicy = false
                    lifecycleScope.launch {
                        DataUtils.saveDataBool(booleanPreferencesKey("isShowPolicy"), false)
                    }
                    // Requests permissions without opening the device list.
                    checkPermissions()
                }
        } else {
            // Reopens the existing dialog only if it is hidden, so repeated resumes do not stack
            // copies.
            if (!privacyDialog!!.isShowing) {
                privacyDialog?.show()
            }
        }
    }
}
