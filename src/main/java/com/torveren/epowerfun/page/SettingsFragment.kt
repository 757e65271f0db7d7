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
     * Defaults to 1 until runningMode is first observed. It decides which monitor2 value item 5
     * shows.
     */
    private var runningMode = 1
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

    override fun initData(savedInstanceState: Bundle?) {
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
            // The adapter is rebuilt on every developMode change, so it reflects settingsList as
            // it is at that time. The observers below use adapter, which is only assigned here.
            adapter = SettingsAdapter(this, viewModel.settingsList)
            requireView().findViewById<RecyclerView>(R.id.recycler_view_settings).adapter = adapter
            adapter.notifyDataSetChanged()
        }
        viewModel.isConnected.observe(this) {
            it?.run {
                // When connected, parameter and firmware polling stop and monitoring starts. On
                // disconnect the list is only redrawn.
                if (it) {
                    BusUtils.postSticky("TagServiceStopGetParams")
                    BusUtils.postSticky("TagServiceStopFirmware")
                    BusUtils.postSticky("TagServiceStartMonitoring")
                } else {
                    adapter.notifyDataSetChanged()
                }
            }

        }
        viewModel.runningMode.observe(this) {
            runningMode = it
        }
        // Maps monitor fields to list items: b4→0, v2→4, b2→6, b3→7, b6→8, b5→9. Each item is
        // compared first, so the list is redrawn only when a value changes.
        viewModel.monitor.observe(this) {
            it?.run {
                val settingsList = viewModel.settingsList
                if (settingsList[0].itemNow != b4) {
                    settingsList[0].itemNow = b4
                    // Item 1 is enabled only while b4 equals 1. This is re-evaluated only when
                    // item 0 changes.
                    settingsList[1].setItemEnabled(b4 == 1)
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[4].itemNow != v2) {
                    settingsList[4].itemNow = v2
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[6].itemNow != b2) {
                    settingsList[6].itemNow = b2
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[7].itemNow != b3) {
                    settingsList[7].itemNow = b3
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[8].itemNow != b6) {
                    settingsList[8].itemNow = b6
                    adapter.notifyDataSetChanged()
                }
                if (settingsList[9].itemNow != b5) {
                    settingsList[9].itemNow = b5
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Maps monitor2 fields: v1→1, v6→12, and item 5 from v3, v4 or v2 depending on
        // runningMode.
        viewModel.monitor2.observe(this) {
            it?.run {
                if (viewModel.settingsList[1].itemNow != v1) {
                    viewModel.settingsList[1].itemNow = v1
                    adapter.notifyDataSetChanged()
                }
                if (viewModel.settingsList[12].itemNow != v6) {
                    viewModel.settingsList[12].itemNow = v6
                    adapter.notifyDataSetChanged()
                }
                // The running mode decides which value item 5 shows
                if (runningMode == 1) {
                    if (viewModel.settingsList[5].itemNow != v3) {
                        viewModel.settingsList[5].itemNow = v3
                        adapter.notifyDataSetChanged()
                    }
                } else if (runningMode == 2) {
                    if (viewModel.settingsList[5].itemNow != v4) {
                        viewModel.settingsList[5].itemNow = v4
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    if (viewModel.settingsList[5].itemNow != v2) {
                        viewModel.settingsList[5].itemNow = v2
                        adapter.notifyDataSetChanged()
                    }
                }


            }
        }

    }

    /**
     * Posted on both hiding and showing, so parameter polling is stopped either way.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        BusUtils.postSticky("TagServiceStopGetParams")
        super.onHiddenChanged(hidden)
    }


}
