/*
 * Shows live ride readings and the app version as a list of name/value rows. Three coroutines
 * collect the view model's connection, base-parameter and monitor flows. The base-parameter and
 * monitor collectors store the latest value in a field and call refreshData(), which rebuilds
 * every row and lets the adapter diff the new list against the shown one. Unit labels follow
 * isImperial, which is taken from baseParams.metricInchSw, and a connection outside the Monitor
 * status calls stopGetAdvParams().
 */
package com.torveren.epowerfun.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.chad.library.adapter.base.BaseBinderAdapter
import com.torveren.epowerfun.R
import com.torveren.epowerfun.adapter.BinderNormal
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.databinding.FragmentDetailsBinding
import com.torveren.epowerfun.model.ModelNormal
import com.torveren.epowerfun.model.MyViewModel
import com.torveren.library.Core
import com.torveren.library.bean.BaseParams
import com.torveren.library.bean.Monitor
import com.torveren.library.ext.ValueExt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetailsFragment : BaseFragment<FragmentDetailsBinding>() {

    private var isConnected = false
    private var isImperial = false
    /**
     * Both hold defaults until their flows first emit, so the first refresh can mix real settings
     * with a default Monitor, or the reverse.
     */
    private var baseParams = BaseParams()
    private var monitor = Monitor()

    private lateinit var adapter: BaseBinderAdapter

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Rows of type ModelNormal are drawn by BinderNormal, and its Differ decides which rows
        // changed when a new list arrives.
        adapter = BaseBinderAdapter().apply {
            addItemBinder(ModelNormal::class.java, BinderNormal(), BinderNormal.Differ())

            // Starts empty, so the first setDiffNewData call has a list to diff against.
            setList(ArrayList())
        }

        binding.rvDetails.adapter = adapter
        binding.toolbar.setNavigationOnClickListener { navController.popBackStack() }
    }

    override fun initData() {
        lifecycleScope.launch(Dispatchers.Main) {
            model.isConnected.collect {
                isConnected = it
                // This runs on every connected emission while comStatus is anything other than
                // Monitor.
                if (isConnected && model.comStatus != MyViewModel.ComStatus.Monitor) {
                    Core.instance.stopGetAdvParams()
                }
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            model.baseParams.collect { it ->
                baseParams = it
                // The monitor flow passes on only changed readings, so a unit change rebuilds the
                // rows here.
                isImperial = baseParams.metricInchSw
                refreshData()
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            model.monitor.collect { it ->
                monitor = it
                // Uses whatever isImperial holds at this moment.
                refreshData()
            }
        }
    }

    private fun refreshData() {
        val list = ArrayList<ModelNormal>().apply {
            // The battery reading is shown as stored, with the percent string appended, so
            // electricity 80 gives 80 followed by that string.
            add(ModelNormal(nameRes = R.string.battery_, value = "" + monitor.electricity + ctx.getString(R.string.percent)))
            add(
                ModelNormal(
                    nameRes = R.string.speed,
                    value = "" + ValueExt.df(monitor.speed, "0.0") + if (isImperial) ctx.getString(R.string.mph) else ctx.getString(R.string.km_h)
                )
            )
            add(ModelNormal(nameRes = R.string.volt_, value = "" + ValueExt.df(monitor.voltage, "0.0") + ctx.getString(R.string.v)))
            add(ModelNormal(nameRes = R.string.current_, value = "" + ValueExt.df(monitor.current, "0.0") + ctx.getString(R.string.a)))
            add(ModelNormal(nameRes = R.string.power_, value = "" + ValueExt.df(monitor.power, "0.0") + ctx.getString(R.string.w)))
            add(ModelNormal(nameRes = R.string.esc_temp_, value = "" + monitor.escTemperature + ctx.getString(R.string.degree)))
            // Trip and total distance are shown unformatted, and, as with speed, only the km or
            // miles label switches.
            add(ModelNormal(nameRes = R.string.distance_, value = "" + monitor.mileage + if (isImperial) ctx.getString(R.string.miles) else ctx.getString(R.string.km)))
            add(ModelNormal(nameRes = R.string.odo_, value = "" + monitor.totalMileage + if (isImperial) ctx.getString(R.string.miles) else ctx.getString(R.string.km)))
            // The version is looked up again on every refresh.
            add(ModelNormal(nameRes = R.string.app_ver_, value = getAppVersion()))
        }

        // A copy of the rebuilt list is handed over, and rows the Differ finds unchanged are not
        // redrawn.
        adapter.setDiffNewData(list.toMutableList())
    }

    /**
     * Returns "unknown" when versionName is null or when the package lookup throws.
     */
    private fun getAppVersion(): String {
        try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            return pi.versionName ?: "unknown"
        } catch (e: Exception) {}

        return "unknown"
    }
}
