/*
 * Shows live vehicle readings on one screen by filling text widgets from the LiveData in
 * MainViewModel. Each emission of monitor redraws every reading, and the value of isImperia picks
 * the unit suffixes. developMode picks how the version text is shown, and isConnected turning true
 * posts sticky bus events that switch the service from fetching parameters to monitoring. The
 * toolbar back arrow and backOnClick both post the same page-change event with "Monitor".
 */
package com.torveren.epowerfun.page

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer

import com.blankj.utilcode.util.BusUtils
import com.torveren.core.help.Common
import com.torveren.epowerfun.R
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.viewmodel.MainViewModel
import com.torveren.epowerfun.widget.MyTextView

class InfoFragment : BaseFragment() {

    companion object {
        /**
         * The attached Bundle is empty, so arguments is non-null but carries no values.
         */
        fun newInstance(): InfoFragment {
            val args = Bundle()
            val fragment = InfoFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * All observers in doBusiness read from this one instance.
     */
    val viewModel = MainViewModel.getInstance()

    /**
     * Set in initView. The developMode observer reads it, so initView must run before that
     * observer fires, or the lateinit access throws.
     */
    private lateinit var ctx: Context

    override fun bindLayout(): Int {
        return 2131558460
    }

    override fun initView(savedInstanceState: Bundle?, view: View) {
        ctx = view.rootView.context
        // Navigation clicks post the same sticky event as backOnClick.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            BusUtils.postSticky("TagActivityPageChange", "Monitor")
        }
        requireView().findViewById<TextView>(R.id.title_content).setText(2131820628)
    }

    override fun initData(extras: Bundle?) {

    }

    override fun doBusiness() {
        // Each emission rewrites all readings from that one snapshot.
        viewModel.monitor.observe(this, Observer {
            requireView().findViewById<MyTextView>(R.id.v1).setValue("${it.battery}%")
            // Length and temperature units depend on the imperial setting
            viewModel.isImperia.value?.apply {
                // For example, a speed of 12.34 formats as "12.3" followed by the chosen unit
                // string.
                requireView().findViewById<MyTextView>(R.id.v2).setValue(String.format("%.1f%s", it.speed, if (this) getString(2131820682) else getString(2131820661)))
                requireView().findViewById<MyTextView>(R.id.v7).setValue(String.format("%.1f%s", it.tripDistance, if (this) getString(2131820676) else getString(2131820660)))
                requireView().findViewById<MyTextView>(R.id.v8).setValue(String.format("%.1f%s", it.odometer, if (this) getString(2131820676) else getString(2131820660)))
            }

            requireView().findViewById<MyTextView>(R.id.v3).setValue("${it.voltage}V")
            requireView().findViewById<MyTextView>(R.id.v4).setValue(String.format("%.1fA", it.current))
            // Power is computed here as voltage times current, e.g. 12 V and 2.5 A give "30.0W".
            requireView().findViewById<MyTextView>(R.id.v5).setValue(String.format("%.1fW", it.voltage * it.current))
            requireView().findViewById<MyTextView>(R.id.v6).setValue("${it.temperature}${getString(2131820627)}")
        })

        // Outside of mode 0 the version name is shown with a build date suffix
        viewModel.developMode.observe(this, Observer {
            // A null value takes the else branch, the same as any non-zero mode.
            if (it != null && it == 0) {
                requireView().findViewById<MyTextView>(R.id.v9).setValue(Common.getVerName(ctx))
            } else {
                requireView().findViewById<MyTextView>(R.id.v9).setValue("${Common.getVerName(ctx)} 20191023")
            }
        })

        viewModel.isConnected.observe(this, Observer {
            // Only true triggers the posts, and parameter fetching is stopped before monitoring
            // starts.
            if (it != null && it) {
                BusUtils.postSticky("TagServiceStopGetParams")
                BusUtils.postSticky("TagServiceStartMonitoring")
            }
        })
    }

    override fun onWidgetClick(view: View) {

    }

    fun backOnClick() {
        // Posts only while the fragment is attached to an activity.
        if (activity != null) {
            BusUtils.postSticky("TagActivityPageChange", "Monitor")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
