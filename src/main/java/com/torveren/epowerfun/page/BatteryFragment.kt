/*
 * Shows battery information on a settings page and hides a gesture pad that switches the app's
 * running mode. Battery info comes from MainViewModel.mBatInfo: when it is present it fills the sn
 * view, and when it is null or empty the fragment asks the service for it over BusUtils.
 * Double-clicking sn counts toward revealing the GestureOverlayView. Recognized gestures then
 * advance viewModel.gestureKey through fixed sequences, and finishing a sequence saves a running
 * mode and posts TagActivityRecreate. Hiding the fragment resets the counter, the overlay and the
 * key.
 */
package com.torveren.epowerfun.page

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LogUtils
import com.torveren.core.help.Common
import com.torveren.core.help.OnDoubleClickListener
import com.torveren.epowerfun.R
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.viewmodel.MainViewModel
import com.torveren.epowerfun.widget.MyTextView
import android.gesture.GestureLibraries
import android.gesture.GestureOverlayView

class BatteryFragment : BaseFragment() {

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment BatteryFragment.
         */
        fun newInstance(): BatteryFragment {
            val fragment = BatteryFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_battery
    }

    private val viewModel: MainViewModel = MainViewModel.getInstance()

    override fun initData(bundle: Bundle?) {}

    override fun initView(savedInstanceState: Bundle?, view: View) {
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { BusUtils.postSticky("TagActivityPageChange", "Settings") }
        view.findViewById<TextView>(R.id.title_content).setText(R.string.battery)

        view.findViewById<MyTextView>(R.id.sn).setOnTouchListener(
            OnDoubleClickListener(object : OnDoubleClickListener.DoubleClickCallback {
                override fun onDoubleClick() {
                    // Each double click bumps clickCount, and the overlay shows only while the
                    // count is 4 to 8. Clicks 1 to 3 keep it hidden, clicks 4 to 8 show it, and
                    // the 9th hides it again and resets the count to 0.
                    clickCount += 1
                    requireView().findViewById<GestureOverlayView>(R.id.gesture).visibility =
                        if (4 > clickCount || 8 < clickCount) View.GONE else View.VISIBLE
                    if (clickCount > 8) clickCount = 0
                }

            }))

        //手势库
        val gestureLib = GestureLibraries.fromRawResource(view.context, R.raw.gestures)//将手势文件存放到项目中的raw中 是只读的
        //判断库是否加载成功
        if (gestureLib.load()){
            LogUtils.d("手势文件装载成功！")
        }else{
            LogUtils.d("手势文件装载失败！")
        }

        view.findViewById<GestureOverlayView>(R.id.gesture).addOnGesturePerformedListener { overlay, gesture ->
            //识别手势
            for (r in gestureLib.recognize(gesture)) {
                // Only predictions scoring above 2.5 count, and the first one that qualifies is
                // handled before the loop ends.
                if (r.score > 2.5) {
                    // postValue applies later, so only the first match (recognize sorts by score,
                    // best first) is used; the break below stops after it.
                    val key = viewModel.gestureKey.value
                    //匹配手势
                    if (key != null) {
                        // gestureKey is a prefix of one of three sequences. M X selects mode 0, M
                        // E 8 8 8 tick selects mode 1, and M E A D M tick selects mode 2. A
                        // gesture that does not extend the current prefix leaves the key
                        // unchanged.
                        when (key) {
                            "" -> if (r.name == "M") {
                                viewModel.gestureKey.postValue("M")
                            }
                            "M" -> when (r.name) {
                                "E" -> viewModel.gestureKey.postValue("ME")
                                "X" -> {
                                    // Finishing a sequence clears the key, persists the mode under
                                    // "Running Mode", mirrors it in viewModel.runningMode and asks
                                    // the activity to recreate.
                                    viewModel.gestureKey.postValue("")
                                    Common.save("Running Mode", 0)
                                    viewModel.runningMode = 0
                                    BusUtils.postSticky("TagActivityRecreate")
                                }
                            }
                            "ME" -> if (r.name == "A") {
                                viewModel.gestureKey.postValue("MEA")
                            } else if(r.name == "8") {
                                viewModel.gestureKey.postValue("ME8")
                            }
                            "MEA" -> if (r.name == "D") {
                                viewModel.gestureKey.postValue("MEAD")
                            }
                            "MEAD" -> if (r.name == "M") {
                                viewModel.gestureKey.postValue("MEADM")
                            }
                            "MEADM" -> if (r.name == "tick") {
                                viewModel.gestureKey.postValue("")
                                Common.save("Running Mode", 2)
                                viewModel.runningMode = 2
                                BusUtils.postSticky("TagActivityRecreate")
                            }
                            "ME8" -> if (r.name == "8") {
                                viewModel.gestureKey.postValue("ME88")
                            }
                           "ME88" -> if (r.name == "8") {
                                viewModel.gestureKey.postValue("ME888")
                            }
                            "ME888" -> if (r.name == "tick") {
                                viewModel.gestureKey.postValue("")
                                Common.save("Running Mode", 1)
                                viewModel.runningMode = 1
                                BusUtils.postSticky("TagActivityRecreate")
                            }
                        }
                    } else if (r.name == "M") {
                        viewModel.gestureKey.postValue("M")
                    }
                    //根据key值切换模式并重绘界面
                    break
                }
            }


        }

    }



    override fun onWidgetClick(view: View) {}

    /**
     * 回退键点击事件
     */
    private fun backOnClick() {
        if (activity != null) {
            BusUtils.postSticky("TagActivityPageChange", "Settings")
        }
    }

    override fun doBusiness() {
        BusUtils.postSticky("TagServiceStopMonitoring")
        // Non-empty info posts WaitFirmware and fills sn; null or empty info falls back to
        // requestBatInfo.
        viewModel.mBatInfo.observe(this) {
            if (it != null) {
                if (it.info.isNotEmpty()) {
                    BusUtils.postSticky("WaitFirmware")
                    requireView().findViewById<MyTextView>(R.id.sn).setValue(it.info)
                } else {
                    requestBatInfo()
                }
            } else {
                requestBatInfo()
            }
        }
        // gestureStr displays the sequence entered so far and is hidden while the key is empty.
        viewModel.gestureKey.observe(this){
            requireView().findViewById<TextView>(R.id.gestureStr).visibility = if(it.isNotEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.gestureStr).text = it

        }
    }

    private fun requestBatInfo() {
        // Skips both posts when isConnected is false or unset, so a disconnected device never
        // shows loading.
        if (viewModel.isConnected.value == true) {
            BusUtils.postSticky("TagActivityShowLoading")
            BusUtils.postSticky("TagServiceGetBatInfo")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Leaving the page discards the click count and any half-entered sequence, so the pad must
        // be unlocked from zero on return.
        if(hidden){
            clickCount = 0
            requireView().findViewById<GestureOverlayView>(R.id.gesture).visibility = View.GONE
            viewModel.gestureKey.postValue("")
        }
    }
    /**
     * Read and reset by the double-click callback and by onHiddenChanged.
     */
    private var clickCount = 0
}
