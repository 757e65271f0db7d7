/*
 * Shows the settings list from viewModel.settingsList through SettingsAdapter, and keeps each
 * item's current value in step with the monitor and monitor2 data. The developMode observer builds
 * the adapter, and the other observers only call notifyDataSetChanged on it, so they depend on
 * developMode having emitted first. Connection changes post sticky commands that switch the
 * service into monitoring. runningMode is cached so the monitor2 observer can pick the source for
 * item 5. Back navigation posts a page change to "Monitor", and any hide or show posts
 * "TagServiceStopGetParams".
 */
package com.torveren.epowerfun.page

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BusUtils
import com.torveren.epowerfun.R
import com.torveren.epowerfun.adapter.SettingsAdapter
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.viewmodel.MainViewModel

class SettingsFragment : BaseFragment() {

    private val viewModel = MainViewModel.getInstance()
    /**
     * Until the runningMode data emits, this stays 1, so item 5 is taken from limitMode2.
     */
    private var runningMode = 1
    /**
     * Assigned in the developMode observer; every other use relies on that observer having run.
     */
    private lateinit var adapter: SettingsAdapter

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onWidgetClick(v: View) {

    }

    override fun bindLayout(): Int {
        return 2131558465
    }

    override fun initData(bundle: Bundle?) {
    }

    override fun initView(savedInstanceState: Bundle?, rootView: View) {
        rootView.rootView.context
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            BusUtils.postSticky("TagActivityPageChange", "Monitor")
        }
        requireView().findViewById<TextView>(R.id.title_content).setText(2131820758)
    }

    fun backOnClick() {
        activity?.run {
            BusUtils.postSticky("TagActivityPageChange", "Monitor")
        }
    }

    override fun doBusiness() {
        viewModel.developMode.observe(this) {
            // Each emission builds a fresh adapter over the same shared list; the developMode
            // value itself is not read.
            adapter = SettingsAdapter(this, viewModel.settingsList)
            requireView().findViewById<RecyclerView>(R.id.recycler_view_settings).adapter = adapter
            adapter.notifyDataSetChanged()
        }
        viewModel.isConnected.observe(this) {
            it?.run {
                if (it) {
                    // On connect, the order is stop parameter reading, then stop the firmware
                    // query, then start monitoring.
                    BusUtils.postSticky("TagServiceStopGetParams")
                    BusUtils.postSticky("TagServiceStopFirmware")
                    BusUtils.postSticky("TagServiceStartMonitoring")
                } else {
                    // On disconnect, the list is only redrawn so the items reflect the new state.
                    adapter.notifyDataSetChanged()
                }
            }

        }
        viewModel.runningMode.observe(this) {
            // Cached so the monitor2 observer can read it directly each time.
            runningMode = it
        }
        // Maps monitor fields to list items: cruiseControlSw→0, gear→4, headLightSw→6,
        // atmosphereLightSw→7, metricInchSw→8, bootMode→9. Each item is compared first, so the
        // list is redrawn only when a value changes.
        viewModel.monitor.observe(this) {
            it?.run {
                // Uses fixed indexes, so the list needs at least 10 items here and 13 for
                // monitor2.
                val settingsList = viewModel.settingsList
                if (settingsList[0].itemNow != cruiseControlSw) {
                    settingsList[0].itemNow = cruiseControlSw
                    // Item 1 is enabled only while cruiseControlSw equals 1. This is re-evaluated
                    // only when item 0 changes.
                    settingsList[1].setItemEnabled(cruiseControlSw == 1)
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[4].itemNow != gear) {
                    settingsList[4].itemNow = gear
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[6].itemNow != headLightSw) {
                    settingsList[6].itemNow = headLightSw
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[7].itemNow != atmosphereLightSw) {
                    settingsList[7].itemNow = atmosphereLightSw
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[8].itemNow != metricInchSw) {
                    settingsList[8].itemNow = metricInchSw
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[9].itemNow != bootMode) {
                    settingsList[9].itemNow = bootMode
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Maps monitor2 fields: cruiseSpeed→1, v6→12, and item 5 from limitMode2, limitMode3 or
        // limitMode1 depending on runningMode.
        viewModel.monitor2.observe(this) {
            it?.run {
                // Item 1 takes its value from monitor2, but its enabled flag comes from the
                // monitor observer.
                if (viewModel.settingsList[1].itemNow != cruiseSpeed) {
                    viewModel.settingsList[1].itemNow = cruiseSpeed
                    adapter.notifyDataSetChanged()
                }
                if (viewModel.settingsList[12].itemNow != v6) {
                    viewModel.settingsList[12].itemNow = v6
                    adapter.notifyDataSetChanged()
                }
                // The running mode decides which value item 5 shows
                if (runningMode == 1) {
                    if (viewModel.settingsList[5].itemNow != limitMode2) {
                        viewModel.settingsList[5].itemNow = limitMode2
                        adapter.notifyDataSetChanged()
                    }
                } else if (runningMode == 2) {
                    if (viewModel.settingsList[5].itemNow != limitMode3) {
                        viewModel.settingsList[5].itemNow = limitMode3
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    if (viewModel.settingsList[5].itemNow != limitMode1) {
                        viewModel.settingsList[5].itemNow = limitMode1
                        adapter.notifyDataSetChanged()
                    }
                }


            }
        }

    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Posted before the super call on both hide and show, so parameter reading stops whenever
        // this page's visibility changes.
        BusUtils.postSticky("TagServiceStopGetParams")
        super.onHiddenChanged(hidden)
    }


}
