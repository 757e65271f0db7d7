/*
 * Shows a settings screen whose list holds two response sliders, throttle and brake, which send
 * changed values to the device through Core. Several view-model flows feed the stored fields and
 * flags: the connection state, the device type string, single parameter updates and full parameter
 * snapshots. Each emission stores what it carries, and most of them then call refreshData, which
 * rebuilds the slider rows from those fields. The slider rows appear only after a matching device
 * type has arrived. A null parameter emission resets the fields to their defaults instead.
 */
package com.torveren.epowerfun.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.chad.library.adapter.base.BaseBinderAdapter
import com.torveren.epowerfun.R
import com.torveren.epowerfun.adapter.BinderParamsNormal
import com.torveren.epowerfun.adapter.BinderParamsSb
import com.torveren.epowerfun.adapter.BinderParamsSw
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.base.SeekListener
import com.torveren.epowerfun.databinding.FragmentAdvSettingsBinding
import com.torveren.epowerfun.model.ModelParamsNormal
import com.torveren.epowerfun.model.ModelParamsSb
import com.torveren.epowerfun.model.ModelParamsSw
import com.torveren.epowerfun.model.MyViewModel
import com.torveren.library.Core
import com.torveren.library.bean.AdvParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdvSettingsFragment : BaseFragment<FragmentAdvSettingsBinding>() {

    private lateinit var adapter: BaseBinderAdapter

    /**
     * Kept in step with model.isConnected; while false, slider moves are dropped instead of being
     * sent.
     */
    var isConnected = false
    /**
     * Set once deviceTypeStr contains any of the four markers; nothing here sets it back to false.
     */
    var isShowResponseView=false

    /**
     * Defaults 1, 1 and 20, restored by initDataAndRv whenever either parameter flow emits null.
     */
    var atr = 1
    var abr = 1
    var lsv = 20

    /**
     * The position is picked from the row's nameRes: the throttle row sends 5 and any other row
     * sends 6. For example, moving the brake slider to 7 sends AdvParams(6, 7), which the
     * advParams collector later reads back into abr.
     */
    private val seekListener: SeekListener = object : SeekListener {
        override fun onChanged(data: ModelParamsSb, progress: Int) {
            if (!isConnected) {
                return
            }
            when (data.nameRes) {
                R.string.accelerated_throttle_response -> {
                    Core.getInstance().setAdvParams(AdvParams(5, progress))
                }
                else -> {
                    Core.getInstance().setAdvParams(AdvParams(6, progress))
                }
            }

        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        adapter = BaseBinderAdapter()
        adapter.addItemBinder(ModelParamsSb::class.java, BinderParamsSb(), BinderParamsSb.Differ())
        adapter.addItemBinder(ModelParamsSw::class.java, BinderParamsSw(), BinderParamsSw.Differ())
        adapter.addItemBinder(ModelParamsNormal::class.java, BinderParamsNormal(), BinderParamsNormal.Differ())
        // Starts from an empty list, so the first setDiffNewData call in refreshData diffs against
        // no rows.
        adapter.setList(ArrayList())
        binding.rvAdvSettings.adapter = adapter

        binding.toolbar.setNavigationOnClickListener {
            navController.popBackStack()
        }
    }

    override fun initData() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Each true emission asks for parameters unless the model's comStatus is already
            // Params.
            model.isConnected.collect {
                isConnected = it
                if (isConnected){
                    if(model.comStatus!= MyViewModel.ComStatus.Params){
                        Core.getInstance().startGetAdvParams()
                    }
                }
            }
        }


        lifecycleScope.launch(Dispatchers.Main) {
            model.deviceTypeStr.collect{
                System.out.print("高级设置界面设备类型")
                if (it.contains("ZYD012L10_C1")){
                    isShowResponseView=true;
                }
                if (it.contains("L10_C1EPULSE")){
                    isShowResponseView=true;
                }
                if (it.contains("EPF_3")){
                    isShowResponseView=true;
                }
                if (it.contains("ES1DE")) {
                    isShowResponseView=true;
                }
                // The type may come after the rows were built: they are built again for it.
                refreshData()

            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            // Positions 5, 6 and 10 update their fields; any other position leaves them unchanged
            // but still rebuilds the rows.
            model.advParams.collect {
                if (it == null) {
                    initDataAndRv()
                } else {
                    when (it.pos) {
                        5 -> {
                            atr = it.data as Int
                        }
                        6 -> {
                            abr = it.data as Int
                        }
                        10 -> {
                            lsv = it.data as Int
                        }
                    }
                    refreshData()
                }
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            // A full snapshot replaces all three fields at once and then rebuilds the rows a
            // single time.
            model.fullAdvParams.collect {
                if (it == null) {
                    initDataAndRv()
                } else {
                    atr = it.acceleratedThrottleResponse
                    abr = it.acceleratorBrakeResponse
                    lsv = it.limitedSpeedValue
                    refreshData()
                }
            }
        }

        // Requests parameters right away, without the connection or comStatus checks that the
        // collector above applies.
        Core.getInstance().startGetAdvParams()
    }

    /**
     * Reached when either parameter flow emits null.
     */
    fun initDataAndRv() {
        atr = 1
        abr = 1
        lsv = 20
        refreshData()
    }

    fun refreshData() {
        // Speed labels from 10 to 50 km/h; built but not shown in the list
        val list = ArrayList<String>()
        for (i in 10..50) {
            list.add(i.toString() + ctx.getString(R.string.km_h))
        }
        val sliderList = ArrayList<ModelParamsSb>()
        // When the flag is false the list stays empty, so setDiffNewData clears any rows already
        // shown.
        if(isShowResponseView){
            sliderList.add(
                ModelParamsSb(R.string.accelerated_throttle_response, -1, atr, 1, 10, 1, false, isConnected, seekListener)
            )
            sliderList.add(
                ModelParamsSb(R.string.accelerator_brake_response, -1, abr, 1, 10, 1, false, isConnected, seekListener)
            )
        }
        // Each row holds the isConnected value from this build; the connection collector does not
        // call refreshData, so rows pick up a new value on the next rebuild.
        adapter.setDiffNewData(sliderList.toMutableList())
    }

}
