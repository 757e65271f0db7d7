/*
 * Binds a list of device settings rows, with one layout per item type, and turns user edits into
 * SetParams events posted sticky on the "TagServiceSetParams" bus tag. convert does the full bind.
 * It hides rows whose isShow is false, fills in the name and current value, and installs the
 * touch, change or click listeners that open the choice or wheel dialogs. The shared isWrite flag
 * is raised on touch down, so only changes a user makes produce a write; values set in code during
 * bind or refresh do not. isConnected, fed by the view model's LiveData, gates enabling and every
 * dialog except those on OTHER rows. convertPayloads refreshes only the value text or control
 * state when an item is rebound with the NOW payload.
 */
package com.torveren.epowerfun.adapter

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.aigestudio.wheelpicker.WheelPicker
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.xw.repo.BubbleSeekBar
import com.torveren.core.bean.SetParams
import com.torveren.core.help.Common
import com.torveren.epowerfun.R
import com.torveren.epowerfun.page.AdvSettingsFragment
import com.torveren.epowerfun.viewmodel.MainViewModel
import com.torveren.epowerfun.widget.DialogManager
import com.torveren.epowerfun.widget.SwitchButton

/**
 * Each ParamsItem's itemType selects both the layout registered in init and the branch of convert
 * that binds it. The fragment passed in is kept as the lifecycle owner for the connection
 * observer.
 */
class ParamsAdapter constructor(fragment: AdvSettingsFragment,
                                data: List<ParamsItem>):
    BaseMultiItemQuickAdapter<ParamsItem, BaseViewHolder>(data) {

    /**
     * A single flag shared by every row, not one per row. A touch down on a switch or seek bar
     * sets it, and a cancel or a posted write clears it. Change callbacks post only while it is
     * true, so setting isChecked or progress from code during bind or refresh sends nothing.
     */
    private var isWrite = false
    /**
     * Last connection state from the view model. It stays false until the observer first delivers,
     * so controls start disabled and dialogs do not open. It is read at bind time and at click
     * time, so a bound switch or seek bar keeps the enabled state it had at its last bind.
     */
    private var isConnected = false;
    /**
     * Used as the LifecycleOwner for the isConnected observer.
     */
    var fragment: AdvSettingsFragment
    /**
     * Source of the isConnected LiveData observed in convert.
     */
    private val viewModel: MainViewModel = MainViewModel.getInstance();
    /**
     * One instance is kept so that the repeated observe calls in convert register it only once. A
     * null value counts as disconnected.
     */
    private val connectedObserver = object : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            isConnected = t ?: false
        }
    }

    /**
     * Registers one layout per item type. The base adapter inflates the layout matching an item's
     * itemType, so each type used in the data needs an entry here.
     */
    init {
        this.fragment = fragment;
        addItemType(ParamsItem.SWITCH, R.layout.item_settings_switch);
        addItemType(ParamsItem.CHECK, R.layout.item_settings_dialog);
        addItemType(ParamsItem.SEEKBAR, R.layout.item_settings_seekbar);
        addItemType(ParamsItem.WHEEL1, R.layout.item_settings_wheel1);
        addItemType(ParamsItem.WHEEL2, R.layout.item_settings_wheel2);
        addItemType(ParamsItem.WHEEL3, R.layout.item_settings_wheel3);
        addItemType(ParamsItem.WHEEL4, R.layout.item_settings_wheel4);
        addItemType(ParamsItem.OTHER, R.layout.item_settings_center);
        addItemType(ParamsItem.EMPTY, R.layout.item_settings_bottom);
    }

    /**
     * Full bind for one row. Every branch sets visibility and height first because view holders
     * are reused: a holder hidden for one item must get WRAP_CONTENT back when it is bound to a
     * visible one. A hidden row gets height 0 as well as GONE and returns early, so it takes no
     * space and gets no listeners. Listeners are replaced on each bind and capture the current
     * item.
     */
    @SuppressLint("ClickableViewAccessibility")
    public override fun convert(helper: BaseViewHolder, item: ParamsItem) {
        // Every bind passes the same observer, so LiveData adds it only once, tied to the
        // fragment's lifecycle. When the fragment is at least started, LiveData delivers the last
        // value when it is added, so the isEnabled calls below already see it.
        viewModel.isConnected.observe(this.fragment, connectedObserver)
        when (item.itemType) {
            ParamsItem.SWITCH -> {
                if (item.isShow) {
                    helper.itemView.visibility = View.VISIBLE
                    helper.itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    helper.itemView.visibility = View.GONE
                    helper.itemView.layoutParams.height = 0
                    return
                }
                val textView = helper.getView<TextView>(R.id.tv_switch_name)
                textView?.setText(item.itemNameId)
                val switchButton = helper.getView<SwitchButton>(R.id.switchButton)
                switchButton?.let {
                    // An itemNow of 1 shows the switch on; any other value shows it off.
                    it.isChecked = item.itemNow == 1
                    // Returning false leaves the touch to the switch itself, so it still toggles.
                    // This listener only marks the coming change as a user's.
                    it.setOnTouchListener {v: View, event: MotionEvent ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                isWrite = true
                                LogUtils.e("A isWrite: ${isWrite}    isChecked: ${it.isChecked}")
                            }
                            MotionEvent.ACTION_CANCEL -> {isWrite =false}
                        }
                        false
                    }
                    it.setOnCheckedChangeListener(object: SwitchButton.OnCheckedChangeListener{
                        override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                            LogUtils.e("C isWrite: ${isWrite}    isChecked: ${it.isChecked}")
                            // isWrite is cleared before posting, so a later isChecked set from
                            // code, as in convertPayloads, cannot post. On sends 1.0 and off sends
                            // 0.0, together with the item's address and bit.
                            if (isWrite) {
                                isWrite = false
                                val setParams = SetParams(0, item.itemAddress, if (isChecked) 1.0 else 0.0, item.itemBit)
                                BusUtils.postSticky("TagServiceSetParams", setParams)
                            }
                        }

                    })
                    it.isEnabled = isConnected
                }

            }
            ParamsItem.CHECK -> {
                if (item.isShow) {
                    helper.itemView.visibility = View.VISIBLE
                    helper.itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    helper.itemView.visibility = View.GONE
                    helper.itemView.layoutParams.height = 0
                    return
                }
                // itemValuesId names a string-array resource. itemNow is used directly as an index
                // into it, so it must lie within the array's range.
                val stringArray = helper.itemView.context.resources.getStringArray(item.itemValuesId)
                val list = stringArray.toList()

                helper.getView<TextView>(R.id.tv_choice_name)?.setText(item.itemNameId)
                helper.getView<TextView>(R.id.tv_choice_value)?.text = list[item.itemNow]
                // The choice dialog opens only while connected and starts on itemNow. A pick
                // applies at once, without a confirm button. The chosen index is sent as the
                // value, and a pick in any CHECK row also saves isImperia, stored as true for
                // index 1.
                helper.itemView.setOnClickListener {
                    if (isConnected) {
                        DialogManager.showChoiceDialog(helper.itemView.context,
                                title = item.itemNameId,
                                nameList = list,
                                selection = { dialog, index, _ ->
                                    // 保存是公制还是英制
                                    Common.save("isImperia", index == 1)
                                    val setParams = SetParams(1, item.itemAddress, index.toDouble(), item.itemBit)
                                    BusUtils.postSticky("TagServiceSetParams", setParams)
                                    dialog.cancel()
                                },
                                waitForPositiveButton = false,
                                initIndex = item.itemNow
                        )
                    }
                }
            }
            ParamsItem.SEEKBAR -> {
                if (item.isShow) {
                    helper.itemView.visibility = View.VISIBLE
                    helper.itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    helper.itemView.visibility = View.GONE
                    helper.itemView.layoutParams.height = 0
                    return
                }

                helper.getView<TextView>(R.id.tv_seek_name)?.setText(item.itemNameId)
                val tv_value = helper.getView<TextView>(R.id.tv_seek_value)
                val bubbleSeekBar = helper.getView<BubbleSeekBar>(R.id.set_seek)
                bubbleSeekBar?.let {
                    // Touch down raises isWrite and posts TagServiceSeekbarChange true, and a
                    // cancel posts false. Returning false lets the seek bar still handle the drag
                    // itself.
                    it.setOnTouchListener {v, motionEvent ->
                        when (motionEvent.action) {
                            MotionEvent.ACTION_DOWN -> {
                                LogUtils.e("A isWrite: ${isWrite}")
                                BusUtils.postSticky("TagServiceSeekbarChange", true)
                                isWrite = true
                            }
                            MotionEvent.ACTION_CANCEL -> {
                                LogUtils.e("B isWrite: ${isWrite}")
                                isWrite = false
                                BusUtils.postSticky("TagServiceSeekbarChange", false)
                            }
                        }
                        false
                    }
                    it.setOnProgressChangedListener(object : BubbleSeekBar.OnProgressChangedListener {
                        override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                            // Runs for every progress change, including ones set from code, so the
                            // label always follows the bar.
                            tv_value?.text = progress.toString()
                        }
                        // Runs when the finger lifts. The progress is scaled by
                        // itemRealMax/itemMax before it is sent: with itemRealMax 200 and itemMax
                        // 100, a progress of 30 sends 60.0. After a write it posts
                        // TagServiceSeekbarChange false, which pairs with the true posted on touch
                        // down.
                        override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) {
                            LogUtils.e("C isWrite: ${isWrite}")
                            if (isWrite) {
                                val setParams = SetParams(2, item.itemAddress, progress * (item.itemRealMax/item.itemMax).toDouble())
                                BusUtils.postSticky("TagServiceSetParams", setParams)
                                isWrite = false
                                BusUtils.postSticky("TagServiceSeekbarChange", false)

                            }
                        }
                        override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {}
                    })
                    val min = item.itemMin.toFloat()
                    val max = item.itemMax.toFloat()
                    val now = item.itemNow.toFloat()
                    // A sectionCount of max - min combined with seekStepSection gives one step per
                    // unit. For example, min 0 and max 100 make 100 sections, so the progress
                    // moves in whole numbers.
                    it.configBuilder.min(min).max(max).sectionCount(item.itemMax - item.itemMin).seekStepSection().build()
                    // itemNow is clamped into range for display only; the item itself is not
                    // changed. With min 0 and max 100, a value of 120 shows as 100 and -5 shows as
                    // 0.
                    it.setProgress(if (now < min) min else if (now > max) max else now)
                    it.isEnabled = isConnected
                }
            }
            ParamsItem.WHEEL1 -> {
                if (item.isShow) {
                    helper.itemView.visibility = View.VISIBLE
                    helper.itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    helper.itemView.visibility = View.GONE
                    helper.itemView.layoutParams.height = 0
                    return
                }

                val list = ArrayList<String>()
                // Builds the values from itemMin to itemMax in steps of itemStep, as text.
                // itemStep must be positive or the range step throws. For example, min 5, max 20
                // and step 5 give 5, 10, 15, 20.
                for (number in item.itemMin..item.itemMax step item.itemStep) {
                    val format = String.format("%d", number)
                    list.add(format)
                }
                helper.getView<TextView>(R.id.tv_wheel1_name)?.setText(item.itemNameId)
                // Here itemNow is an index into the list, not a value: with the list above,
                // itemNow 2 shows 15.
                helper.getView<TextView>(R.id.tv_wheel1_value)?.text = list[item.itemNow]
                helper.itemView.setOnClickListener {
                    if (isConnected) {
                        // The dialog cannot be dismissed with back or an outside touch, only
                        // through cancel or confirm.
                        val dialog = DialogManager.showDialog(helper.itemView.context,
                                layoutId = R.layout.dialog_wheels,
                                cancelable = false,
                                cancelOnTouchOutside = false)
                        val wheelPicker: WheelPicker? = dialog.findViewById(R.id.wheelpicker)
                        wheelPicker?.setData(list)
                        wheelPicker?.setSelectedItemPosition(item.itemNow, false)
                        val tv_name: TextView? = dialog.findViewById(R.id.tv_dialog_name)
                        val cancel: TextView? = dialog.findViewById(R.id.tv_cancel)
                        val confirm: TextView? = dialog.findViewById(R.id.tv_confirm)
                        tv_name?.setText(item.itemNameId)
                        cancel?.setOnClickListener {
                            dialog.cancel()
                        }
                        confirm?.setOnClickListener {
                            wheelPicker?.let {
                                val position = it.currentItemPosition
                                // The picked value is sent as an offset from itemMin: choosing 15
                                // from the list above sends 10.0.
                                val setParams = SetParams(3, item.itemAddress, (list[position].toDouble() - item.itemMin * 1.0))
                                BusUtils.postSticky("TagServiceSetParams", setParams)
                            }
                            dialog.cancel()
                        }
                    }
                }
            }
            ParamsItem.WHEEL2 -> {
                if (item.isShow) {
                    helper.itemView.visibility = View.VISIBLE
                    helper.itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    helper.itemView.visibility = View.GONE
                    helper.itemView.layoutParams.height = 0
                    return
                }


                // The float bounds and step are scaled by 10 and truncated to Int so that an
                // integer range can be used. Each entry is then divided back and shown with one
                // decimal. For example, minF 0.5, maxF 2.0 and stepF 0.5 loop over 5..20 step 5
                // and give 0.5, 1.0, 1.5, 2.0. Only the first decimal of each bound and of the
                // step survives.
                val list = ArrayList<String>()
                // 有浮点数的转换方式
                for (number in (item.itemMinF * 10).toInt() .. (item.itemMaxF * 10).toInt() step (item.itemStepF * 10).toInt()) {
                    val format = String.format("%.1f", (number.toFloat()/10))
                    list.add(format)
                }
                helper.getView<TextView>(R.id.tv_wheel2_name)?.setText(item.itemNameId)
                // The list position is itemNow - itemMin, so itemNow is read on the itemMin scale:
                // itemMin 5 with itemNow 7 shows the third entry.
                helper.getView<TextView>(R.id.tv_wheel2_value)?.text = list[item.itemNow - item.itemMin]
                helper.getView<TextView>(R.id.tv_wheel2_unit)?.setText(item.itemUnitId)
                helper.itemView.setOnClickListener {
                    if (isConnected) {
                        val dialog = DialogManager.showDialog(helper.itemView.context,
                                layoutId = R.layout.dialog_wheels,
                                cancelable = false,
                                cancelOnTouchOutside = false)
                        val wheelPicker: WheelPicker? = dialog.findViewById(R.id.wheelpicker)
                        wheelPicker?.setData(list)
                        wheelPicker?.setSelectedItemPosition(item.itemNow - item.itemMin, false)
                        val tv_name: TextView? = dialog.findViewById(R.id.tv_dialog_name)
                        val cancel: TextView? = dialog.findViewById(R.id.tv_cancel)
                        val confirm: TextView? = dialog.findViewById(R.id.tv_confirm)
                        tv_name?.setText(item.itemNameId)
                        cancel?.setOnClickListener {
                            dialog.cancel()
                        }
                        confirm?.setOnClickListener {
                            wheelPicker?.let {
                                val position = it.currentItemPosition
                                // The chosen text is parsed back to a number and multiplied by
                                // itemOpv: picking 1.5 with an itemOpv of 10 sends 15.0.
                                val setParams = SetParams(4, item.itemAddress, list[position].toDouble() * item.itemOpv)
                                BusUtils.postSticky("TagServiceSetParams", setParams)
                            }
                            dialog.cancel()
                        }
                    }
                }
            }
            ParamsItem.WHEEL3 -> {
                if (item.isShow) {
                    helper.itemView.visibility = View.VISIBLE
                    helper.itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    helper.itemView.visibility = View.GONE
                    helper.itemView.layoutParams.height = 0
                    return
                }


                // The text comes from a string-array resource. An itemNow at or past the array's
                // size falls back to the first entry, both here and when the dialog opens.
                val stringArray = helper.itemView.context.resources.getStringArray(item.itemValuesId)
                val list = stringArray.toList()
                helper.getView<TextView>(R.id.tv_wheel3_name)?.setText(item.itemNameId)
                helper.getView<TextView>(R.id.tv_wheel3_value)?.run {
                    if (item.itemNow >= list.size) {
                        this.text = list[0]
                    } else {
                        this.text = list[item.itemNow]
                    }
                }
                helper.itemView.setOnClickListener {
                    if (isConnected) {
                        val dialog = DialogManager.showDialog(helper.itemView.context,
                                layoutId = R.layout.dialog_wheels,
                                cancelable = false,
                                cancelOnTouchOutside = false)
                        // These views are declared non-null, unlike in the other wheel rows, so a
                        // view missing from dialog_wheels throws on assignment here instead of
                        // being skipped.
                        val wheelPicker: WheelPicker = dialog.findViewById(R.id.wheelpicker)
                            wheelPicker.setData(list)
                        if (item.itemNow >= list.size) {
                            wheelPicker.setSelectedItemPosition(0, false)
                        } else {
                            wheelPicker.setSelectedItemPosition(item.itemNow, false)
                        }
                        val tv_name: TextView = dialog.findViewById(R.id.tv_dialog_name)
                        val cancel: TextView = dialog.findViewById(R.id.tv_cancel)
                        val confirm: TextView = dialog.findViewById(R.id.tv_confirm)
                        tv_name.setText(item.itemNameId)
                        cancel.setOnClickListener {
                            dialog.cancel()
                        }
                        confirm.setOnClickListener {
                            // Sends the selected position itself, so the order of entries in the
                            // array decides the value written.
                            val setParams = SetParams(5, item.itemAddress, wheelPicker.currentItemPosition.toDouble())
                            BusUtils.postSticky("TagServiceSetParams", setParams)
                            dialog.cancel()
                        }
                    }
                }
            }
            ParamsItem.WHEEL4 -> {
                if (item.isShow) {
                    helper.itemView.visibility = View.VISIBLE
                    helper.itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    helper.itemView.visibility = View.GONE
                    helper.itemView.layoutParams.height = 0
                    return
                }

                val list = ArrayList<String>()
                for (number in item.itemMin..item.itemMax step item.itemStep) {
                    val format = String.format("%d", number)
                    list.add(format)
                }

                // itemNow is clamped into itemMin..itemMax and written back to the item, so later
                // binds and the dialog start from the clamped value. The log prints the list size
                // under the label Max.
                if (item.itemNow > item.itemMax) {
                    LogUtils.e("name: ${item.itemNameId}    Max: ${list.size}    now: ${item.itemNow}")
                    item.itemNow = item.itemMax;
                } else if (item.itemNow < item.itemMin) {
                    LogUtils.e("name: ${item.itemNameId}    Max: ${list.size}    now: ${item.itemNow}")
                    item.itemNow = item.itemMin;
                }

                helper.getView<TextView>(R.id.tv_wheel4_name)?.setText(item.itemNameId)
                // Indexing by itemNow - itemMin yields the text of itemNow when itemStep is 1: min
                // 10 with now 13 gives index 3, whose text is 13.
                helper.getView<TextView>(R.id.tv_wheel4_value)?.text = list[item.itemNow - item.itemMin]
                helper.itemView.setOnClickListener {
                    if (isConnected) {
                        val dialog = DialogManager.showDialog(helper.itemView.context,
                                layoutId = R.layout.dialog_wheels,
                                cancelable = false,
                                cancelOnTouchOutside = false)
                        val wheelPicker: WheelPicker? = dialog.findViewById(R.id.wheelpicker)
                        wheelPicker?.setData(list)
                        wheelPicker?.setSelectedItemPosition(item.itemNow - item.itemMin, false)
                        val tv_name: TextView? = dialog.findViewById(R.id.tv_dialog_name)
                        val cancel: TextView? = dialog.findViewById(R.id.tv_cancel)
                        val confirm: TextView? = dialog.findViewById(R.id.tv_confirm)
                        tv_name?.setText(item.itemNameId)
                        cancel?.setOnClickListener {
                            dialog.cancel()
                        }
                        confirm?.setOnClickListener {
                            wheelPicker?.let {
                                // The picked value is scaled by itemRealMax/itemMax: with
                                // itemRealMax 300 and itemMax 100, picking 13 sends 39.0.
                                val setParams = SetParams(6, item.itemAddress, (list[it.currentItemPosition].toDouble())*(item.itemRealMax/item.itemMax))
                                BusUtils.postSticky("TagServiceSetParams", setParams)
                            }
                            dialog.cancel()
                        }
                    }
                }
            }
            ParamsItem.OTHER -> {
                if (item.isShow) {
                    helper.itemView.visibility = View.VISIBLE
                    helper.itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    helper.itemView.visibility = View.GONE
                    helper.itemView.layoutParams.height = 0
                    return
                }

                helper.getView<TextView>(R.id.tv_center_name)?.setText(item.itemNameId)
                // Dispatch goes by the row's name resource, not by its position. These rows act
                // even while disconnected. The firmware and battery rows post
                // TagActivityPageChange with a page name.
                helper.itemView.setOnClickListener {
                    when(item.itemNameId) {
                        R.string.item_firmware -> {
                            BusUtils.postSticky("TagActivityPageChange", "Firmware")
                        }
                        R.string.item_battery -> {
                            BusUtils.postSticky("TagActivityPageChange", "Battery")
                        }
                        R.string.item_reset -> {
                            // The write is sent only from the dialog's right button; the left
                            // button is labelled cancel and sends nothing.
                            DialogManager.showDialog(helper.itemView.context,
                                    R.string.item_reset,
                                    contentId = R.string.dialog_fatory_detail,
                                    rightClick = { BusUtils.postSticky("TagServiceSetParams", SetParams(6, 73, 0.0)) },
                                    leftBtnNameId = R.string.cancel
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Partial rebind for an item changed with payloads. Only an Int payload equal to NOW is
     * handled. It sets the row's value view or control from itemNow and leaves the visibility and
     * listeners from the last full bind in place. The change listeners this fires post only while
     * a touch has isWrite raised.
     */
    public override fun convertPayloads(helper: BaseViewHolder, item: ParamsItem, payloads: MutableList<Any>) {
        payloads.forEach {
            if (it is Int) {
                if (it == NOW) {
                    when(item.itemType) {
                        ParamsItem.SWITCH -> {
                            helper.getView<SwitchButton>(R.id.switchButton).isChecked = item.itemNow == 1
                        }
                        ParamsItem.CHECK -> {
                            val stringArray = helper.itemView.context.resources.getStringArray(item.itemValuesId)
                            val list = stringArray.toList()
                            helper.setText(R.id.tv_choice_value, list[item.itemNow])
                        }
                        ParamsItem.SEEKBAR -> {
                            // setProgress also runs onProgressChanged, which updates the value
                            // label.
                            helper.getView<BubbleSeekBar>(R.id.set_seek).setProgress(item.itemNow.toFloat())
                        }
                        ParamsItem.WHEEL1 -> {
                            val list = ArrayList<String>()
                            for (number in item.itemMin..item.itemMax step item.itemStep) {
                                val format = String.format("%d", number)
                                list.add(format)
                            }
                            // Unlike the full bind, this clamps itemNow as a list index and stores
                            // the result back on the item. An index past the end becomes the last
                            // one; for example, a size of 4 with itemNow 9 gives 3.
                            if (item.itemNow >= list.size) {
                                LogUtils.e("name: ${item.itemNameId}    Max: ${list.size}    now: ${item.itemNow}")
                                item.itemNow = list.size - 1;
                            } else if (item.itemNow < item.itemMin) {
                                LogUtils.e("name: ${item.itemNameId}    Max: ${list.size}    now: ${item.itemNow}")
                                item.itemNow = item.itemMin;
                            }
                            helper.setText(R.id.tv_wheel1_value, list[item.itemNow])
                        }
                        ParamsItem.WHEEL2 -> {
                            val list = ArrayList<String>()
                            // 有浮点型的转换机制
                            for (number in (item.itemMinF * 10).toInt() .. (item.itemMaxF * 10).toInt() step (item.itemStepF * 10).toInt()) {
                                val format = String.format("%.1f", (number.toFloat()/10))
                                list.add(format)
                            }
                            // Uses the same tenfold range and itemNow - itemMin position as the
                            // full bind.
                            helper.setText(R.id.tv_wheel2_value, list[item.itemNow - item.itemMin])
                        }
                        ParamsItem.WHEEL3 -> {
                            val stringArray = helper.itemView.context.resources.getStringArray(item.itemValuesId)
                            val list = stringArray.toList()
                            // Uses the same fallback to the first entry as the full bind when
                            // itemNow is past the array.
                            helper.setText(R.id.tv_wheel3_value, if (item.itemNow >= list.size) {
                                list[0]
                            } else {
                                list[item.itemNow]
                            })
                        }
                        ParamsItem.WHEEL4 -> {
                            val list = ArrayList<String>()
                            for (number in item.itemMin..item.itemMax step item.itemStep) {
                                val format = String.format("%d", number)
                                list.add(format)
                            }
                            // Uses the same clamp into itemMin..itemMax, written back to the item,
                            // as the full bind.
                            if (item.itemNow > item.itemMax) {
                                LogUtils.e("name: ${item.itemNameId}    Max: ${list.size}    now: ${item.itemNow}")
                                item.itemNow = item.itemMax;
                            } else if (item.itemNow < item.itemMin) {
                                LogUtils.e("name: ${item.itemNameId}    Max: ${list.size}    now: ${item.itemNow}")
                                item.itemNow = item.itemMin;
                            }
                            helper.setText(R.id.tv_wheel4_value, list[item.itemNow - item.itemMin])
                        }
                    }
                }
            }
        }
    }

    companion object {
         /**
          * Payload marker compared in convertPayloads. An item changed with this Int as its
          * payload gets only its value refreshed, not a full bind.
          */
         const val NOW = 0xDE;
    }
}
