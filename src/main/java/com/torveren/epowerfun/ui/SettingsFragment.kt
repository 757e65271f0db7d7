/*
 * Builds the device settings list and keeps it in step with the shared view model. initData starts
 * one main-thread coroutine per view-model flow. Each coroutine copies the incoming value into a
 * field of this fragment, and most of them then call refreshData, which rebuilds every row from
 * those fields and hands the new list to the adapter. The device-type collector sets the flags
 * that decide which optional rows appear, then asks Core for NFC and turn-signal sound status; the
 * replies are picked up by the nfcUseStatus and turnSignalSound collectors. Row clicks send
 * commands through Core.instance, open dialogs or navigate, and several device rows act only while
 * isConnected holds.
 */
package com.torveren.epowerfun.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseBinderAdapter
import com.hjq.language.MultiLanguages
import com.torveren.epowerfun.MainActivity
import com.torveren.epowerfun.R
import com.torveren.epowerfun.adapter.BinderParamsNormal
import com.torveren.epowerfun.adapter.BinderParamsSb
import com.torveren.epowerfun.adapter.BinderParamsSw
import com.torveren.epowerfun.adapter.BinderParamsSwInfo
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.base.SeekListener
import com.torveren.epowerfun.databinding.FragmentSettingsBinding
import com.torveren.epowerfun.model.ModelParamsNormal
import com.torveren.epowerfun.model.ModelParamsSb
import com.torveren.epowerfun.model.ModelParamsSw
import com.torveren.epowerfun.model.ModelParamsSwDetails
import com.torveren.epowerfun.model.MyViewModel
import com.torveren.epowerfun.widget.DialogManager
import com.torveren.epowerfun.widget.DialogManager.Companion.after
import com.torveren.epowerfun.widget.LanguagesHelper
import com.torveren.library.Core
import com.torveren.library.ext.BooleanValueExt.int_
import com.torveren.library.ext.ContextExt.stringArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import studio.carbonylgroup.textfieldboxes.ExtendedEditText

/**
 * The fields below are the only state refreshData reads. All collectors write them on
 * Dispatchers.Main, and the click handlers also run on the main thread, so reads and writes all
 * happen on one thread.
 */
class SettingsFragment : BaseFragment<FragmentSettingsBinding>(){

    /**
     * refreshData dereferences this, so initView must have assigned it before any collector calls
     * refreshData; otherwise the lateinit access throws.
     */
    private lateinit var adapter : BaseBinderAdapter

    /**
     * Gear position from baseParams. It chooses which limitModeN is shown and which parameter
     * index the speed slider writes: 1 → 9, 2 → 10, any other gear → 8.
     */
    var nowGear = 0

    var isImperial = false
    var isCruiseOn = false
    var isLightOn = false
    var isAtLightOn = false
    var isBootKick = false           //启动模式

    /**
     * Set only when the user confirms an NFC clear from this screen. The nfcDeleteChanged
     * collector shows the success dialog only while it is set, then resets it.
     */
    var isSendClear = false

    /**
     * Starts at 6, the slider minimum. After each baseParams update it is capped at 22 or 20, and
     * some slider variants in refreshData cap it at 20 again.
     */
    var limit = 6
    /**
     * True while the last monitor speed is 3 or less. The password, name, advanced settings and
     * firmware rows only act while it holds; otherwise they show the please_keep dialog.
     */
    var isNotFast = true

    var isTurnSignalSound = false   //转向灯声音
    var isNFCOn = false      //NFC使用状态
    /**
     * Mirrors model.isConnected. Row models receive the value when refreshData builds them, while
     * click handlers read this field at the moment of the click.
     */
    var isConnected = false

    var isShowNFCView = false       //显示NFC选项
    var isShowSettingView = false   //显示高级设置选项
    var isZYD012L10C1Type = false //是否是L10车型
    var isDE029AType = false        //是否是DE029A车型
    var isNewSpeedMode = false      //是否新的限速模式
    var isShowTurnSignalSoundView = false   //显示转向灯声音选项

    /**
     * -1 means no language has been picked yet. The choice listener sets it and the dialog's after
     * block reads it.
     */
    private var lastLang = -1

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Each row model class gets its own binder and Differ, so a single list can mix sliders
        // and plain rows.
        adapter = BaseBinderAdapter().apply {
            addItemBinder(ModelParamsSwDetails::class.java, BinderParamsSwInfo(),BinderParamsSwInfo.Differ())
            addItemBinder(ModelParamsSw::class.java, BinderParamsSw(),BinderParamsSw.Differ())
            addItemBinder(ModelParamsSb::class.java, BinderParamsSb(),BinderParamsSb.Differ())
            addItemBinder(ModelParamsNormal::class.java, BinderParamsNormal(),BinderParamsNormal.Differ())
            // Starts empty, so nothing is shown until the first refreshData.
            setList(mutableListOf())
        }
        binding.rvSettings.adapter = adapter

        binding.toolbar.setNavigationOnClickListener { navController.popBackStack() }

    }

    override fun initData() {
        // Asks Core for the device type before the collector below starts reacting to
        // model.deviceTypeStr.
        Core.instance.getDevType()
        lifecycleScope.launch(Dispatchers.Main) {
            // Matching uses contains, so one string can enter several blocks in turn. Each block
            // only sets flags and never clears one. For example, a type containing both
            // ZYD012L10_C1 and DE029A sets both the L10 and DE029A flags and calls refreshData
            // twice. The list is rebuilt before the status queries, so the optional rows appear
            // first and show their states once the replies arrive.
            model.deviceTypeStr.collect { type ->
                if (type.contains("ZYD012_L12E")) {
                    isShowNFCView = true
                    isNewSpeedMode = true
                    isShowTurnSignalSoundView = true
                    refreshData()

                    Core.instance.getNFCStatus()
                    // delay suspends only this collector, so the screen stays responsive, but the
                    // next deviceTypeStr value waits until this one is done.
                    delay(500)
                    Core.instance.getTLVoiceType()
                }
                if (type.contains("ZYD012L10_C1")) {
                    isZYD012L10C1Type = true
                    isNewSpeedMode = true
                    isShowTurnSignalSoundView = true
                    isShowSettingView = true
                    refreshData()

                    Core.instance.getTLVoiceType()
                }
                if (type.contains("DE029A")) {
                    isDE029AType = true
                    isShowTurnSignalSoundView = true
                    isShowSettingView = true
                    refreshData()

                    Core.instance.getTLVoiceType()
                }
                if (type.contains("ES1DE")
                    || type.contains("Z85SE")
                    || type.contains("L10_C1EPULSE")) {
                    isShowTurnSignalSoundView = true
                    isShowSettingView = true
                    refreshData()

                    Core.instance.getTLVoiceType()
                }

                if (type.contains("EPF_3") || type.contains("EPF_3PRO")) {
                    isShowNFCView = true
                    isNewSpeedMode = true
                    isShowTurnSignalSoundView = true
                    isShowSettingView = true
                    refreshData()

                    Core.instance.getNFCStatus()
                    delay(500)
                    Core.instance.getTLVoiceType()
                }
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            model.isConnected.collect{ isConnected ->
                this@SettingsFragment.isConnected = isConnected
                // Advanced-parameter polling is stopped only when the link comes up while
                // comStatus is not Monitor. A disconnect emission only updates the field and sends
                // nothing.
                if (this@SettingsFragment.isConnected && (model.comStatus != MyViewModel.ComStatus.Monitor)){
                    Core.instance.stopGetAdvParams()
                }
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            model.monitor.collect{
                // A speed of exactly 3 still counts as not fast; 4 and above block the navigation
                // rows.
                isNotFast = it.speed <= 3
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            model.baseParams.collect{
                nowGear = it.gearPosition
                isCruiseOn = it.cruiseControlSw
                isImperial = it.metricInchSw
                isLightOn = it.headLightSw
                isAtLightOn = it.atmosphereLightSw
                isBootKick = it.bootMode
                // Worked example: gear 1 with limitMode2 = 25 gives 22 on NFC models and 20 on the
                // others, while a value of 18 passes unchanged on both. An unexpected gear such as
                // 5 falls back to limitMode1.
                limit = when(nowGear){
                    0 -> {
                        it.limitMode1
                    }
                    1 -> {
                        it.limitMode2
                    }
                    2 -> {
                        it.limitMode3
                    }
                    else -> {
                        it.limitMode1
                    }
                }
                if (isShowNFCView) { //显示NFC选项的，为22,其余为20
                    limit = 22.coerceAtMost(limit)
                } else {
                    limit = 20.coerceAtMost(limit)
                }
                refreshData()
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            model.turnSignalSound.collect { turnSignalSound -> //转向灯声音
                isTurnSignalSound = turnSignalSound == 1
                refreshData()
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            model.nfcUseStatus.collect { nfcUseStatus ->
                when(nfcUseStatus) {
                    0 -> {
                        isNFCOn = false
                    }
                    1 -> {
                        isNFCOn = true
                    }
                    else -> {
                    }
                }
                refreshData()
            }
        }

        lifecycleScope.launch(Dispatchers.Main){
            model.nfcDeleteChanged.collect { delSuc ->
                when(delSuc){
                    1 -> {
                        if (isSendClear) { //同一页面内才显示操作是否成功
                            isSendClear = false
                            DialogManager.instance.showDialog(ctx, R.string.operate_successfully,
                                pbId = R.string.confirm, pbCallback = {})
                        }
                    }
                    else -> { //1 清除NFC卡组成功，0清除NFC卡组失败
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every row from the current fields on each call. Row order is speed slider (when
     * shown), unit, boot mode, reset distance, language, password, name, then the optional NFC,
     * turn-signal and advanced rows, and firmware last. Click lambdas read the fields when
     * clicked, not when the list is built.
     */
    internal fun refreshData() {
        val languageArray = ctx.stringArray(R.array.current_language).toMutableList()
        val blueToothArray = ctx.stringArray(R.array.bluetooth_channel_array).toMutableList()
        val list = mutableListOf<Any>()
        // There are three slider variants. On L10 under the new speed mode, the slider runs 6–20
        // and is hidden in gear 0. Other new-speed-mode devices get a 6–22 slider labelled
        // speed_limit1. All remaining devices get a 6–20 slider.
        if (isNewSpeedMode) {
            if (isZYD012L10C1Type) {
                // The capped value is written back into limit, so a stored 22 shows at this
                // slider's top stop of 20.
                limit = preventOvercrossing20()
                if (nowGear != 0) { //第一档不会弹出限速滑块
                    list.add(
                        ModelParamsSb(
                            R.string.speed_limit, -1,
                            limit,
                            6,
                            20,
                            1,
                            isImperial = isImperial,
                            isConnected,
                            object : SeekListener {
                                override fun onChanged(data: ModelParamsSb, progress: Int) {
                                    // At or above 20 the slider sends 22 rather than the raw
                                    // value, so the top stop maps to 22. Only the non-imperial
                                    // branch below uses this; in imperial the raw progress is scaled
                                    // instead, so 20 sends (20 * 1.61).toInt() = 32.
                                    val nowGearSpeed = if (progress >= 20) 22 else progress
                                    LogUtils.w("发送的数据：  2{$nowGearSpeed}")
                                    // The imperial value is truncated, not rounded: progress 10
                                    // sends 16 and 6 sends 9.
                                    val nowLimit =
                                        if (isImperial) (progress * 1.61f).toInt() else nowGearSpeed

                                    // The first argument is chosen by gear, using the same mapping
                                    // as the other two sliders.
                                    when (nowGear) {
                                        1 -> Core.instance.setBaseParams(9, nowLimit)
                                        2 -> Core.instance.setBaseParams(10, nowLimit)
                                        else -> Core.instance.setBaseParams(8, nowLimit)
                                    }
                                }
                            })
                    )
                }
            } else {
                list.add(
                    ModelParamsSb(
                        R.string.speed_limit1, -1,
                        limit,
                        6,
                        22,
                        1,
                        isImperial = isImperial,
                        isConnected,
                        object : SeekListener {
                            override fun onChanged(data: ModelParamsSb, progress: Int) {
                                // This slider runs up to 22 itself, so progress goes out unchanged
                                // apart from the imperial scaling.
                                val nowLimit = if (isImperial) (progress * 1.61f).toInt() else progress

                                when (nowGear) {
                                    1 -> Core.instance.setBaseParams(9, nowLimit)
                                    2 -> Core.instance.setBaseParams(10, nowLimit)
                                    else -> Core.instance.setBaseParams(8, nowLimit)
                                }
                            }
                        })
                )
            }
        } else {
           // A device reporting 22 shows this slider at its top stop of 20 because of this cap.
           limit = preventOvercrossing20()
            list.add(
                ModelParamsSb(
                    R.string.speed_limit, -1,
                    limit,
                    6,
                    20,
                    1,
                    isImperial = isImperial,
                    isConnected,
                    object : SeekListener {
                        override fun onChanged(data: ModelParamsSb, progress: Int) {
                            // Same mapping as the L10 slider: in metric, the top stop 20 goes out
                            // as 22, and lower values are sent unchanged.
                            val nowGearSpeed = if (progress >= 20) 22 else progress
                            LogUtils.w("发送的数据：  2{$nowGearSpeed}")
                            // In imperial, a progress of 15 sends (15 * 1.61).toInt() = 24.
                            val nowLimit = if (isImperial) (progress * 1.61f).toInt() else nowGearSpeed

                            when (nowGear) {
                                1 -> Core.instance.setBaseParams(9, nowLimit)
                                2 -> Core.instance.setBaseParams(10, nowLimit)
                                else -> Core.instance.setBaseParams(8, nowLimit)
                            }
                        }
                    })
            )
        }
        // Choosing entry index 1 of current_unit sends true for parameter 5, and index 0 sends
        // false. The row changes only once baseParams reports the new state.
        list.add(ModelParamsNormal(now = isImperial.int_(),
            nameRes = R.string.current_unit,
            valueRes = R.array.current_unit,
            isConnected = isConnected, onClick = {
                if (isConnected) {
                    DialogManager.instance.showChoiceDialog(ctx,
                        R.string.current_unit,
                        now = isImperial.int_(),
                        itemsId = R.array.current_unit,
                        listener = { dialog, index, text ->
                            Core.instance.setBaseParams(5, index == 1)
                        }, autoDismiss = false)
                }
            }
        ))
        list.add(
            ModelParamsNormal(now = isBootKick.int_(),
                nameRes = R.string.boot_mode,
                valueRes = R.array.boot_mode,
                isConnected = isConnected, onClick = {
                    if (isConnected) {
                        // Choosing index 1 of boot_mode sends true for parameter 4, and index 0
                        // sends false.
                        DialogManager.instance.showChoiceDialog(ctx,
                            R.string.boot_mode,
                            now = isBootKick.int_(),
                            itemsId = R.array.boot_mode,
                            listener = { dialog, index, text ->
                                Core.instance.setBaseParams(4, index == 1)
                            },
                            autoDismiss = false
                        )
                    }
                }
            ))
        list.add(
            ModelParamsNormal(nameRes = R.string.reset_distance,
                isShowArrow = true, isConnected = isConnected, onClick = {
                    if (isConnected) {
                        // Nothing is sent unless the user confirms the tips dialog; confirming
                        // sends parameter 2 with true.
                        DialogManager.instance.showDialog(ctx, R.string.reset_distance_tips,
                            pbId = R.string.confirm, pbCallback = {
                                Core.instance.setBaseParams(2, true)
                            })
                    }
                }
            ))
        val locale = LanguagesHelper.instance.getLocale(ctx)
        // This row is built with isConnected = true and its click does not check the link, so the
        // app language can be changed while disconnected.
        list.add(ModelParamsNormal(now = locale,
            nameRes = R.string.current_language, valueRes = R.array.current_language,
            isShowArrow = true, isConnected = true, onClick = {
                DialogManager.instance.showChoiceDialog(ctx,
                    R.string.current_language,
                    items = languageArray,
                    listener = { dialog, index, text ->
                        lastLang = index
                    },
                    now = LanguagesHelper.instance.getLocale(ctx),
                    autoDismiss = false
                ).after {
                    // Worked example: with the current index 0, picking 2 sets the app language,
                    // starts MainActivity and pops this screen, while picking 0 again does
                    // nothing. The restart only happens when MultiLanguages.setAppLanguage returns
                    // true.
                    if (lastLang!=-1 && LanguagesHelper.instance.getLocale(ctx) != lastLang) {
                        val intent = Intent(ctx, MainActivity::class.java)
                        if (MultiLanguages.setAppLanguage(ctx, LanguagesHelper.instance.getLocale(lastLang))) {
                            startActivity(intent)
                            navController.popBackStack()
                        }
                    }
                }
            }
        ))
        list.add(ModelParamsNormal(
            nameRes = R.string.change_password, isShowArrow = true, isConnected = isConnected,
            onClick = {
            if (isNotFast) {
                navController.navigate(R.id.action_navSettings_to_navPassword)
            } else {
                DialogManager.instance.showDialog(
                    ctx, R.string.please_keep,
                    pbId = R.string.ok
                )
            }
        }))
        list.add(ModelParamsNormal(
            nameRes = R.string.modify_name,
            isShowArrow = true, isConnected = isConnected,
            onClick = {
                if (isNotFast) {
                    // Confirm adds the ePF prefix back to what was typed, so typing Bike1 names
                    // the device ePFBike1.
                    val dialog = DialogManager.instance.showDialog(
                        ctx, R.string.modify_name,
                        pbId = R.string.ok,
                        pbCallback = { dialog ->
                            val etName = dialog.findViewById<ExtendedEditText>(R.id.et_item_name)
                            Core.instance.setBleName("ePF${etName.text}")
                        },
                        nbId = R.string.cancel, custom = R.layout.dialog_input
                    )
                    // The !! relies on the dialog_input layout containing et_item_name.
                    val editText = dialog.findViewById<ExtendedEditText>(R.id.et_item_name)!!
                    // the confirm button is only enabled while a name is entered
                    editText.addTextChangedListener(afterTextChanged = { text ->
                        dialog.setActionButtonEnabled(WhichButton.POSITIVE, (text?.length ?: 0) > 0)
                    })
                    // Prefill rules: a name starting with ePF, in any case, loses its first three
                    // characters; otherwise a name of 8 or more characters keeps its last 8, and a
                    // shorter one stays whole. For example, ePFRider becomes Rider and MyScooter01
                    // becomes cooter01. Because setText runs after the listener is attached, a
                    // non-empty prefill enables confirm straight away.
                    editText.setText(if (model.lastConnect.name.startsWith("ePF",ignoreCase = true)) model.lastConnect.name.drop(3) else
                        if (model.lastConnect.name.length>=8) model.lastConnect.name.takeLast(8)
                        else model.lastConnect.name
                    )
                } else {
                    DialogManager.instance.showDialog(
                        ctx, R.string.please_keep,
                        pbId = R.string.ok
                    )
                }

            }))

        // DE029A gets only the NFC toggle, without the clear row.
        if (isDE029AType) {//需要添加的类型
            list.add(ModelParamsNormal(now = isNFCOn.int_(),
                nameRes = R.string.nfc_usage_status,
                valueRes = R.array.on_off,
                isShowArrow = true,
                isConnected = true,
                onClick = {
                    Core.instance.setNFCStatus(!isNFCOn)
                }
            ))
        }
        // The toggle sends the opposite of the last reported state. isNFCOn changes only when
        // nfcUseStatus answers, so the row updates after that reply and not at the click.
        if (isShowNFCView && !isZYD012L10C1Type) {//这个是需要屏蔽的型号

            list.add(ModelParamsNormal(now = isNFCOn.int_(),
                nameRes = R.string.nfc_usage_status,
                valueRes = R.array.on_off,
                isShowArrow = true,
                isConnected = true,
                onClick = {
                    Core.instance.setNFCStatus(!isNFCOn)
                }
            ))
            // Clearing needs both a connection and NFC in use. Confirming sets isSendClear before
            // sending the delete, so the delete collector can tell the reply belongs to this
            // screen.
            list.add(ModelParamsNormal(
                nameRes = R.string.clear_nfc_clist_data,
                isShowArrow = true, isConnected = true, onClick = {
                    if (isConnected) {
                        if (isNFCOn) {
                            DialogManager.instance.showDialog(ctx, R.string.whether_clear_nfc_data,
                                pbId = R.string.confirm, pbCallback = {
                                    isSendClear = true
                                    Core.instance.setNFCDelete()
                                }, nbId = R.string.closed, nbCallback = {

                                })
                        } else {
                            DialogManager.instance.showDialog(ctx, R.string.data_cannot_be_cleared_when_the_NFC_is_not_in_use,
                                pbId = R.string.confirm, pbCallback = {

                                })
                        }

                    }
                }
            ))
        }
        // Sends 0 while the option is on and 1 while it is off. The row changes only after
        // turnSignalSound emits the device's answer.
        if (isShowTurnSignalSoundView) {
            list.add(
                ModelParamsNormal(
                    now = isTurnSignalSound.int_(),
                    nameRes = R.string.turn_signal_sound, valueRes = R.array.on_off,
                    isShowArrow = true, isConnected = true,
                    onClick = {
                        if (isTurnSignalSound) {
                            Core.instance.setTLVoiceType(0)
                        } else {
                            Core.instance.setTLVoiceType(1)
                        }
                    }
                )
            )
        }
        // Advanced settings appear only for device types that set isShowSettingView, and they open
        // only while isNotFast holds.
        if (isShowSettingView) {
            list.add(ModelParamsNormal(
                nameRes = R.string.advanced_settings, isShowArrow = true, isConnected = true,
                onClick = {
                    if (isNotFast) {
                        navController.navigate(R.id.navAdvSettings)
                    } else {
                        DialogManager.instance.showDialog(
                            ctx, R.string.please_keep,
                            pbId = R.string.ok
                        )
                    }
                }))
        }
        // Always added as the last row. Like the other navigation rows, it opens only while
        // isNotFast holds.
        list.add(ModelParamsNormal(
            nameRes = R.string.firmware_upgrade,
            isShowArrow = true, isConnected = true, onClick = {
            if (isNotFast) {
                navController.navigate(R.id.action_navSettings_to_navFirmware)
            } else {
                DialogManager.instance.showDialog(
                    ctx, R.string.please_keep,
                    pbId = R.string.ok
                )
            }
        }))
        adapter.setDiffNewData(list.toMutableList())
    }

    /**
     * Caps at 20, and the result is only applied where the caller assigns
     * it back to limit.
     */
    fun preventOvercrossing20(): Int {
        // For example, a limit of 22 returns 20 and a limit of 15 returns 15.
        return 20.coerceAtMost(limit)
    }
}
