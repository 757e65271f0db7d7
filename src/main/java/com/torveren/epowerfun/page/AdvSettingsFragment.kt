/*
 * Shows the advanced-settings list from MainViewModel.advSettingsList in a RecyclerView, and
 * reaches the service and activity only through BusUtils sticky tags. doBusiness stops monitoring
 * and builds the adapter whenever developMode emits. Once ESC info with a non-empty controller is
 * present it requests parameters, and until then it requests the ESC info itself. Parameter
 * changes arrive on TagActivityParamChange and update single items in place.
 */
package com.torveren.epowerfun.page

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LogUtils
import com.torveren.core.bean.ParamChange
import com.torveren.epowerfun.R
import com.torveren.epowerfun.adapter.ParamsAdapter
import com.torveren.epowerfun.adapter.ParamsItem
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.viewmodel.MainViewModel

class AdvSettingsFragment : BaseFragment() {

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AdvSettingsFragment.
         */
        fun newInstance(): AdvSettingsFragment {
            val fragment = AdvSettingsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned only inside the developMode observer, so updateParam and the isConnected observer
     * rely on developMode having emitted first.
     */
    private lateinit var adapter : ParamsAdapter//绑定适配器

    override fun bindLayout(): Int {
        return R.layout.fragment_adv_settings
    }

    private val viewModel: MainViewModel = MainViewModel.getInstance()



    override fun initData(bundle: Bundle?) {

    }


    /**
     * Does nothing when isConnected is false or unset; otherwise it shows loading before asking
     * the service for ESC info.
     */
    private fun requestEscInfo() {
        if (viewModel.isConnected.value==true) {
            BusUtils.postSticky("TagActivityShowLoading")
            BusUtils.postSticky("TagServiceGetEscInfo")
        }
    }

    /**
     * Applies the change only when exactly one item has itemNo equal to change.pos, so no match or
     * duplicate numbers leave the list untouched. For example, pos 5 with current 2 on an item
     * whose itemNow is 1 sets it to 2 and redraws, while an itemNow already at 2 causes no redraw.
     */
    private fun updateParam(change: ParamChange) {
        LogUtils.e("pos: ${change.pos}  now: ${change.current}")
        //获取对应参数位置
        val data = mutableListOf<ParamsItem>()
        viewModel.advSettingsList.forEach { item ->
            if (item.itemNo == change.pos) {
                data.add(item)
            }
        }
        if (data.size == 1) {
            val index = viewModel.advSettingsList.indexOf(data[0])
            if (viewModel.advSettingsList[index].itemNow != change.current) {
                viewModel.advSettingsList[index].itemNow = change.current
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?, view: View) {
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { BusUtils.postSticky("TagActivityPageChange", "Settings") }
        view.findViewById<TextView>(R.id.title_content).setText(R.string.adv_settings)
    }

    @BusUtils.Bus(tag = "TagActivityParamChange", sticky = true)
    fun onChangeParam(data: ParamChange) {
        // Removing the sticky event first keeps the same change from being redelivered, and a
        // change that arrives while the fragment is hidden or not resumed is dropped.
        BusUtils.removeSticky("TagActivityParamChange")
        if (isVisible && isResumed) {
            updateParam(data)
        }
    }

    override fun onWidgetClick(view: View) {


    }

    private fun backOnClick() {
        if (activity != null) {
            BusUtils.postSticky("TagActivityPageChange", "Settings")
        }
    }

    override fun doBusiness() {
        BusUtils.postSticky("TagServiceStopMonitoring")
        viewModel.developMode.observe(this) {//绑定listView
            adapter = ParamsAdapter(this, viewModel.advSettingsList)
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view_adv_settings)
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
        }
        viewModel.isConnected.observe(this) {//连接状态变化
            if (it != null && !it) {
                adapter.notifyDataSetChanged()
            }
        }

        viewModel.mEscInfo.observe(this) {//ESC信息
            if (it != null) {
                // A non-empty controller means ESC info is loaded, so parameters are fetched next.
                if (it.controller.isNotEmpty()) {
                    //请求设置参数
                    BusUtils.postSticky("TagServiceStartGetParams")
                } else {
                    requestEscInfo()
                }
            } else {
                requestEscInfo()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Runs on every visibility flip, so parameter fetching stops both when the fragment is
        // hidden and when it is shown again.
        BusUtils.postSticky("TagServiceStopGetParams")
        super.onHiddenChanged(hidden)

    }
}
