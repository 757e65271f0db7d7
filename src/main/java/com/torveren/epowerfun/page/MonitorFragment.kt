/*
 * Shows live readings from the connected device on a double-needle dashboard and sends control
 * commands for lock, light, cruise and gear. LiveData observers on the shared MainViewModel copy
 * each update into the fragment's cached flags and into the button states and labels. Click
 * handlers read those cached flags to choose the value to send, and post sticky BusUtils events
 * carrying a SetMonitor command code and value. The isConnected observer also replaces the btnBle
 * click listener set in initView, so the same button either opens the device list or disconnects.
 */
package com.torveren.epowerfun.page

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.BusUtils
import com.torveren.core.bean.SetMonitor
import com.torveren.epowerfun.R
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.viewmodel.MainViewModel
import com.torveren.epowerfun.widget.DialogManager
import com.torveren.epowerfun.widget.DoubleMeter
import com.torveren.epowerfun.widget.TextViewDrawable

class MonitorFragment : BaseFragment() {
    private lateinit var ctx: Context
    /**
     * Mirrors the last isConnected value; every control click handler does nothing while it is
     * false.
     */
    var connected = false
    /**
     * locked, lightOn, cruiseOn and gear hold the last monitor snapshot; before any snapshot
     * arrives they are false or 0, so a first click sends 1 for the toggles and 1 for the gear.
     */
    var locked = false
    var lightOn = false
    var cruiseOn = false
    var gear = 0

    val viewModel = MainViewModel.getInstance()
    /**
     * Starts true and is only set from isNotFast; a null report also keeps it true, so the lock
     * command is allowed by default.
     */
    var notFast = true

    companion object {
        /**
         * The arguments Bundle is empty; nothing in this class reads it.
         */
        fun newInstance(): MonitorFragment {
            val args = Bundle()
            val fragment = MonitorFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_monitor;
    }

    /**
     * Uses requireView, so calling this when the fragment has no view throws
     * IllegalStateException.
     */
    fun setDeviceName(name: String) {
        requireView().findViewById<TextView>(R.id.name_middle).text = name
    }

    override fun initView(savedInstanceState: Bundle?, v: View) {
        ctx = v.context

        // Only the first listener; the isConnected observer swaps it for a disconnect or
        // show-device listener on each change.
        requireView().findViewById<TextViewDrawable>(R.id.btnBle).setOnClickListener {
            BusUtils.postSticky("TagActivityShowDevice")
        }

        requireView().findViewById<TextViewDrawable>(R.id.btnDetails).setOnClickListener {
            BusUtils.postSticky("TagActivityPageChange", "Info")
        }

        requireView().findViewById<TextViewDrawable>(R.id.btnSettings).setOnClickListener {
            BusUtils.postSticky("TagActivityPageChange", "Settings")
        }

        requireView().findViewById<TextView>(R.id.name_middle).setOnClickListener {
            BusUtils.postSticky("TagActivityShowDevice")
        }

        // Lock toggle uses command code 7 and sends 0 when currently locked, else 1; when notFast
        // is false a dialog is shown and no command is posted.
        requireView().findViewById<TextViewDrawable>(R.id.btnLock).setOnClickListener {
            if (connected) {
                if (notFast) {
                    BusUtils.postSticky("TagServiceSetMonitor", SetMonitor(7, if (locked) 0 else 1))
                } else {
                    DialogManager.showDialog(ctx, R.string.interruptService, positiveRes = R.string.confirm)
                }
            }
        }
        // Headlight toggle uses command code 2: sends 0 if lightOn, else 1.
        requireView().findViewById<TextViewDrawable>(R.id.btnLight).setOnClickListener {
            if (connected) {
                BusUtils.postSticky(
                    "TagServiceSetMonitor",
                    SetMonitor(2, if (lightOn) 0 else 1)
                )
            }
        }
        // Cruise toggle uses command code 4: sends 0 if cruiseOn, else 1.
        requireView().findViewById<TextViewDrawable>(R.id.btnCruise).setOnClickListener {
            if (connected) {
                BusUtils.postSticky(
                    "TagServiceSetMonitor",
                    SetMonitor(4, if (cruiseOn) 0 else 1)
                )
            }
        }
        requireView().findViewById<TextViewDrawable>(R.id.btnGear).setOnClickListener {
            if (connected) {
                // Sends the next value after the last reported gear. For example, gear = 1 sends 2.
                // No upper bound is applied here.
                BusUtils.postSticky("TagServiceSetMonitor", SetMonitor(0, gear + 1))
            }
        }


    }

    override fun doBusiness() {
        // A null connection value counts as disconnected, which disables all four control buttons
        // and clears btnBle's selected state.
        viewModel.isConnected.observe(this) {
            connected = it ?: false
            requireView().findViewById<TextViewDrawable>(R.id.btnGear).isEnabled = connected
            requireView().findViewById<TextViewDrawable>(R.id.btnLight).isEnabled = connected
            requireView().findViewById<TextViewDrawable>(R.id.btnCruise).isEnabled = connected
            requireView().findViewById<TextViewDrawable>(R.id.btnLock).isEnabled = connected
            requireView().findViewById<TextViewDrawable>(R.id.btnBle).isSelected = connected
            if (connected) {
                requireView().findViewById<TextViewDrawable>(R.id.btnBle).setOnClickListener {
                    BusUtils.postSticky("TagBleDisconnect", 4)
                }
                requireView().findViewById<TextViewDrawable>(R.id.btnBle).setText(R.string.disconnect)
                // On each connect, the stop events for parameter reading and firmware are posted
                // before monitoring is started.
                BusUtils.postSticky("TagServiceStopGetParams")
                BusUtils.postSticky("TagServiceStopFirmware")
                BusUtils.postSticky("TagServiceStartMonitoring")
            } else {
                requireView().findViewById<TextViewDrawable>(R.id.btnBle).setOnClickListener {
                    BusUtils.postSticky("TagActivityShowDevice")
                }
                requireView().findViewById<TextViewDrawable>(R.id.btnBle).setText(R.string.connect)
            }

        }
        // Null snapshots are skipped, so the dashboard and flags keep their previous values.
        viewModel.monitor.observe(this) { data ->
            data?.let {
                // The main needle shows speed and the second needle shows battery.
                requireView().findViewById<DoubleMeter>(R.id.dashboard).value = it.speed
                requireView().findViewById<DoubleMeter>(R.id.dashboard).secondValue = it.battery
                requireView().findViewById<TextViewDrawable>(R.id.btnLight)
                    .setText(if (it.headLightSw == 1) R.string.lightOff else R.string.lightOn)
                requireView().findViewById<TextViewDrawable>(R.id.btnCruise)
                    .setText(if (it.cruiseControlSw == 1) R.string.cruiseOff else R.string.cruiseOn)
                // Gear label mapping: gear 2 shows gear_3, gear 1 shows gear_6, and any other
                // value, including 0, shows gear_12.
                requireView().findViewById<TextViewDrawable>(R.id.btnGear)
                    .setText(if (it.gear == 2) R.string.gear_3 else (if (it.gear == 1) R.string.gear_6 else R.string.gear_12))
                requireView().findViewById<TextViewDrawable>(R.id.btnLock)
                    .setText(if (it.lockSw == 1) R.string.unlock else R.string.lock)
                // These cached values feed the click handlers above, so a toggle always inverts
                // the most recently reported state.
                lightOn = it.headLightSw == 1
                cruiseOn = it.cruiseControlSw == 1
                locked = it.lockSw == 1
                gear = it.gear
                // Gear 1 marks the button activated, gear 2 marks it selected, and any other value
                // clears both.
                when (it.gear) {
                    1 -> {
                        requireView().findViewById<TextViewDrawable>(R.id.btnGear).isSelected =
                            false; requireView().findViewById<TextViewDrawable>(
                        R.id.btnGear
                    ).isActivated = true
                    }
                    2 -> {
                        requireView().findViewById<TextViewDrawable>(R.id.btnGear).isSelected =
                            true; requireView().findViewById<TextViewDrawable>(
                        R.id.btnGear
                    ).isActivated = false
                    }
                    else -> {
                        requireView().findViewById<TextViewDrawable>(R.id.btnGear).isSelected =
                            false; requireView().findViewById<TextViewDrawable>(
                        R.id.btnGear
                    ).isActivated = false
                    }
                }
                // Highlights are only refreshed while connected; after a disconnect the last
                // selected states stay as they were.
                if (connected) {
                    requireView().findViewById<TextViewDrawable>(R.id.btnLight).isSelected =
                        it.headLightSw == 1
                    requireView().findViewById<TextViewDrawable>(R.id.btnCruise).isSelected =
                        it.cruiseControlSw == 1
                    // Lock is highlighted when lockSw is not 1, which is the inverse of light and
                    // cruise.
                    requireView().findViewById<TextViewDrawable>(R.id.btnLock).isSelected =
                        it.lockSw != 1
                }
            }
        }
        // monitor2 is observed but its updates change nothing here.
        viewModel.monitor2.observe(this) {
        }
        // A true value selects the iceUnit string for the dashboard unit, otherwise km_h.
        viewModel.isImperia.observe(this) {
            requireView().findViewById<DoubleMeter>(R.id.dashboard)
                .setUnit(getString(if (it) R.string.iceUnit else R.string.km_h))
        }
        viewModel.currentDevice.observe(this) {
            if (it != null) {
                // unnamed devices report a null name
                setDeviceName(it.name ?: "")
            } else {
                setDeviceName("")
            }
        }
        // A null value resets notFast to true rather than leaving it unchanged.
        viewModel.isNotFast.observe(this) { isNotFast ->
            notFast = isNotFast ?: true
        }
    }

    /**
     * No bundle data is read here; all state comes from the view model observers.
     */
    override fun initData(bundle: Bundle?) {
    }

    override fun onWidgetClick(v: View) {
    }

    /**
     * Only delegates to the superclass; the observers are registered with the fragment as owner.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
