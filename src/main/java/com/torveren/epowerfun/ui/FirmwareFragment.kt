/*
 * Shows the connected ESC's device details and lets the user choose and flash one of the offered
 * firmware versions. initData collects three view model flows: ESC info, the firmware list and the
 * connection state. Each ESC info or firmware update rebuilds firmwareItems from firmwareList,
 * dropping versions that share characters 7..8 with the device's current firmware, and then
 * refreshData clamps selectedIndex and pushes fresh rows to the adapter. A new connection requests
 * ESC info behind a loading dialog that closes when a model name arrives or after 20 seconds. The
 * update button confirms in a dialog and then sends the selected raw version to Core.
 */
package com.torveren.epowerfun.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.chad.library.adapter.base.BaseBinderAdapter
import com.torveren.epowerfun.R
import com.torveren.epowerfun.adapter.BinderNormal
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.databinding.FragmentFirmwareBinding
import com.torveren.epowerfun.model.MyViewModel
import com.torveren.epowerfun.model.ModelNormal
import com.torveren.epowerfun.widget.DialogManager
import com.torveren.library.Core
import com.torveren.library.bean.EscInfo
import com.torveren.library.ext.ScreenExt
import com.torveren.library.ext.StringExt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FirmwareFragment : BaseFragment<FragmentFirmwareBinding>() {

    /**
     * Pairs the version string sent to setFirmware with the label shown in the list row and the
     * choice dialog.
     */
    data class FirmwareItem(
        val rawVersion: String,
        val displayName: String
    )

    private lateinit var adapter: BaseBinderAdapter
    private var isConnected = false
    private var isUpdating = false
    /**
     * Indexes firmwareItems, not firmwareList; normalizeSelection pulls it back into range after
     * every rebuild.
     */
    private var selectedIndex = 0

    private var escInfo: EscInfo = EscInfo()
    /**
     * Unfiltered list from the view model; firmwareItems is always rebuilt from it, so filtering
     * never loses versions.
     */
    private var firmwareList: MutableList<String> = mutableListOf()
    private var loadingTimer: Job? = null
    private val firmwareItems: MutableList<FirmwareItem> = mutableListOf()

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Keeps the screen on while this fragment is alive; onDestroy turns it off again.
        activity?.window?.let { ScreenExt.screenOn(it) }

        adapter = BaseBinderAdapter().apply {
            // The differ lets setDiffNewData in refreshData update only the rows whose values
            // changed.
            addItemBinder(ModelNormal::class.java, BinderNormal(), BinderNormal.Differ())
            setList(mutableListOf())
        }

        binding.rvFirmware.adapter = adapter

        binding.toolbar.setNavigationOnClickListener {
            navController.popBackStack()
        }

        binding.btnUpdate.setOnClickListener {
            // Empty when nothing is offered or the index is out of range, in which case no dialog
            // opens.
            val targetRawVersion = firmwareItems.getOrNull(selectedIndex)?.rawVersion ?: ""
            if (targetRawVersion.isNotEmpty()) {
                DialogManager.instance.showMsgDialog(
                    ctx,
                    R.string.firmware_upgrade,
                    "",
                    R.string.update_tips,
                    "",
                    R.string.ok,
                    "",
                    {
                        isUpdating = true
                        DialogManager.instance.showProgress(ctx)
                        // Core receives the raw version string, not the display name.
                        Core.getInstance().setFirmware(targetRawVersion)
                    },
                    R.string.cancel
                )
            }
        }
    }

    override fun initData() {
        lifecycleScope.launch(Dispatchers.Main) {
            launch {
                model.escInfo.collect {
                    escInfo = it
                    // A report with a model name ends the wait early; otherwise the 20-second
                    // timer below closes the dialog.
                    if (escInfo.model.isNotEmpty()) {
                        DialogManager.instance.closeLoading()
                    }

                    // With no current firmware known, the offered list is emptied until the next
                    // firmware or ESC info update rebuilds it.
                    if (escInfo.firmware.isEmpty()) {
                        selectedIndex = 0
                        firmwareItems.clear()
                    } else {
                        rebuildFirmwareItemsWithFilter()
                    }
                    refreshData()
                }
            }

            launch {
                model.firmwares.collect {
                    firmwareList = it.toMutableList()
                    // Enabled from the unfiltered list, so the button can be enabled while every
                    // version is filtered out; a click then finds no item and does nothing.
                    binding.btnUpdate.isEnabled = firmwareList.isNotEmpty()
                    rebuildFirmwareItemsWithFilter()
                    refreshData()
                }
            }

            launch {
                model.isConnected.collect {
                    isConnected = it
                    // No ESC info request is made while the view model's com status is Firmware.
                    if (isConnected && model.comStatus != MyViewModel.ComStatus.Firmware) {
                        DialogManager.instance.showLoading(ctx)
                        Core.getInstance().getEscInfo()
                        // Only the latest connection's timer may close its loading dialog.
                        loadingTimer?.cancel()
                        loadingTimer = launch {
                            // 20 * 1000 ms = 20 seconds.
                            delay(20 * 1000)
                            DialogManager.instance.closeLoading()
                        }
                    }
                }
            }
        }
    }

    private fun rebuildFirmwareItemsWithFilter() {
        if (firmwareList.isEmpty()) {
            firmwareItems.clear()
            selectedIndex = 0
            return
        }

        var titleStr = ""

        // Range 7..8 needs indices 7 and 8, so the version must have at least 9 characters; a
        // shorter one leaves the key empty.
        if (escInfo.firmware.length >= 9) {
            titleStr = escInfo.firmware.substring(7..8)
        }

        // Drop firmwares whose characters 7..8 match those of the device's current firmware, from
        // a copy: firmwareList keeps every version for the next rebuild.
        val offered = firmwareList.toMutableList()
        val iterator = offered.iterator()
        while (iterator.hasNext()) {
            val fw = iterator.next()
            var fwTitleStr = ""
            if (fw.length >= 9) {
                fwTitleStr = fw.substring(7..8)
            }
            StringExt.logD("titleStr1  :$fwTitleStr")
            StringExt.logD("titleStr   :$titleStr")
            // Empty keys never match, so versions shorter than 9 characters are always offered. A
            // version with the current firmware's exact string shares its key and is dropped too.
            if (titleStr.isNotEmpty() && fwTitleStr.isNotEmpty() && fwTitleStr == titleStr) {
                iterator.remove()
            }
        }

        firmwareItems.clear()
        offered.forEach { fw ->
            firmwareItems.add(
                FirmwareItem(
                    rawVersion = fw,
                    displayName = buildDisplayName(fw)
                )
            )
        }
        // Clamps selectedIndex to the rebuilt list.
        normalizeSelection()
    }

    private fun normalizeSelection() {
        if (firmwareItems.isEmpty()) {
            selectedIndex = 0
            return
        }

        // Usually -1 when the current firmware has 9 or more characters, since the filter above
        // removed that exact version.
        val currentVersionIndex = firmwareItems.indexOfFirst { it.rawVersion == escInfo.firmware }
        selectedIndex = when {
            // An in-range index is kept as is, so after a rebuild it may point at a different
            // version than before.
            selectedIndex !in firmwareItems.indices -> {
                if (currentVersionIndex >= 0) currentVersionIndex else 0
            }
            else -> selectedIndex
        }
    }

    private fun buildDisplayName(version: String): String {
        val modelName = getModelByVersion(version)
        val versionText = trimVersionForDisplay(version)
        // For "abc-1460" this gives "ePF-2 PRO 490 / 612 (abc)"; a version with no known ending is
        // shown unchanged.
        return if (modelName != null) "$modelName ($versionText)" else version
    }

    private fun trimVersionForDisplay(version: String): String {
        // Cuts from the last '-', so "a-b-1628" becomes "a-b"; with no '-' the version is returned
        // whole.
        val suffixIndex = version.lastIndexOf("-")
        return if (suffixIndex != -1) {
            version.substring(0, suffixIndex)
        } else {
            version
        }
    }

    /**
     * Matches only the last four characters of the whole version string.
     */
    private fun getModelByVersion(version: String): String? = when {
        version.endsWith("1460") -> "ePF-2 PRO 490 / 612"
        version.endsWith("1628") -> "ePF-2 PRO 653 / 816"
        else -> null
    }

    private fun refreshData() {
        normalizeSelection()
        // Blank when no firmware is offered.
        val availableValue = firmwareItems.getOrNull(selectedIndex)?.displayName.orEmpty()
        val list: MutableList<ModelNormal> = java.util.ArrayList<ModelNormal>()
        list.add(ModelNormal("", R.string.device_type, escInfo.model, -1, false, null))
        list.add(
            ModelNormal(
                "",
                R.string.hardware_ver,
                escInfo.hardware,
                -1,
                false,
                null
            )
        )

        list.add(ModelNormal("", R.string.boot_ver, escInfo.boot, -1, false, null))
        list.add(
            ModelNormal(
                "",
                R.string.firmware_ver,
                escInfo.firmware,
                -1,
                false,
                null
            )
        )

        list.add(
            ModelNormal(
                "",
                R.string.unique_code,
                escInfo.uniquecode,
                -1,
                false,
                null
            )
        )

        list.add(
            ModelNormal(
                "",
                R.string.available_ver,
                availableValue,
                -1,
                firmwareItems.isNotEmpty()
            ) {
                // Checked again at click time because firmwareItems may have been cleared after
                // this row was built.
                if (firmwareItems.isEmpty()) {
                    return@ModelNormal
                }

                // Picking an entry stores its index and re-renders so the row shows the new
                // choice; now marks the current one.
                DialogManager.instance.showChoiceDialog(
                    ctx,
                    R.string.select_target,
                    items = firmwareItems.map { it.displayName },
                    listener = { dialog, index, _ ->
                        selectedIndex = index
                        refreshData()
                        dialog.dismiss()
                    },
                    now = selectedIndex
                )
            }
        )

        // Hands the adapter a copy of the rows for diffing against the previous list.
        adapter.setDiffNewData(list.toMutableList())
    }

    override fun onDestroy() {
        // Turns the screen-on flag off before the fragment is torn down.
        activity?.window?.let { ScreenExt.screenOff(it) }
        super.onDestroy()
    }
}
