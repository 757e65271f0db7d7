/*
 * Binds settings rows of a RecyclerView to their controls and turns user input into sticky
 * BusUtils events: device settings go out under "TagServiceSetSettings" or "TagServiceSetParams",
 * and page changes under "TagActivityPageChange". convert does a full bind per row type: it sets
 * visibility, fills text, clamps values and attaches listeners. convertPayloads handles the NOW
 * payload and refreshes only the shown value, leaving listeners in place. All rows share one
 * isWriting flag, one fast-click timestamp and cached LiveData values (unit system, connection,
 * running mode, notFast). The listeners read those cached values when they fire, not when they are
 * attached.
 */
package com.torveren.epowerfun.adapter

import android.annotation.SuppressLint
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.input.getInputField
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.xw.repo.BubbleSeekBar
import com.torveren.core.bean.SetParams
import com.torveren.core.bean.SetSettings
import com.torveren.core.help.BigDecimalUtils
import com.torveren.core.help.Common
import com.torveren.epowerfun.MainActivity
import com.torveren.epowerfun.R
import com.torveren.epowerfun.page.SettingsFragment
import com.torveren.epowerfun.viewmodel.MainViewModel
import com.torveren.epowerfun.widget.DialogManager
import com.torveren.epowerfun.widget.SwitchButton
import java.util.Locale

/**
 * fragment serves only as the lifecycle owner for the LiveData observers registered in convert, so
 * the cached fields stop updating once the fragment's lifecycle ends.
 */
class SettingsAdapter(private var fragment: SettingsFragment, data: List<SettingsItem>) :
  BaseMultiItemQuickAdapter<SettingsItem, BaseViewHolder>(data) {

  /**
   * Each SettingsItem type maps to its own layout, and the when in convert and convertPayloads
   * dispatches on the same constants. A type with no mapping here would have no layout to inflate.
   */
  init {
    addItemType(SettingsItem.SWITCH_INFO, R.layout.small_item_switch)
    addItemType(SettingsItem.SWITCH, R.layout.small_item_switch1)
    addItemType(SettingsItem.SEEKBAR1, R.layout.small_item_seekbar)
    addItemType(SettingsItem.SEEKBAR2, R.layout.small_item_seekbar1)
    addItemType(SettingsItem.CHOICE, R.layout.small_item_spinner)
    addItemType(SettingsItem.SELECT, R.layout.small_item_spinner1)
    addItemType(SettingsItem.OTHER, R.layout.small_item_go_to)
    addItemType(SettingsItem.EMPTY, R.layout.small_item_null)
  }

  /**
   * Shared view model whose LiveData values feed the cached fields below.
   */
  private val viewModel = MainViewModel.instance

  /**
   * One flag shared by every row. It is set on a touch-down and cleared after a write or a cancel.
   * The change listeners post a setting only while it is true, so programmatic updates (bind,
   * payload refresh) never send anything to the device.
   */
  private var isWriting = false

  private var lastClickTime: Long = 0
  /**
   * Returns true if less than 200 ms have passed since the last accepted click, and only an
   * accepted click moves lastClickTime. Example: clicks at t=1000 and t=1150 give false then true;
   * a third click at t=1210 is accepted, because it is measured from 1000.
   */
  private fun isFastClick(): Boolean {
    val currentClickTime = System.currentTimeMillis()
    if (currentClickTime - lastClickTime >= 200) {
      lastClickTime = currentClickTime
      return false
    }
    return true
  }

  /**
   * The no-argument Handler uses the Looper of the thread that builds the adapter; it is used here
   * only to re-enable a row after a delay.
   */
  private val handler = Handler()

  /**
   * Cached copies of LiveData values with their defaults before the first emission. notFast gates
   * navigation, imperialUnits picks mph or km/h, connected enables controls, and runningMode
   * selects the SEEKBAR2 title and is sent with its writes.
   */
  private var notFast = true
  private var imperialUnits = false
  private var connected = false
  private var runningMode = 0
  private val notFastObserver = Observer<Boolean> { t -> notFast = t ?: false }
  private val imperialObserver = Observer<Boolean> { t -> imperialUnits = t ?: false }
  private val runningModeObserver = Observer<Int> { t -> runningMode = t ?: 0 }
  private val connectedObserver = Observer<Boolean> { t -> connected = t ?: false }

  @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "InflateParams")
  override fun convert(helper: BaseViewHolder, item: SettingsItem) {
    val ctx = helper.itemView.context
    // These observers are tied to the fragment's lifecycle and cache the LiveData values in fields
    // that the listeners below read later. A null value maps to false or 0. The same observers are
    // passed on every bind, so each is added only once.
    viewModel.isNotFast.observe(fragment, notFastObserver)
    viewModel.isImperia.observe(fragment, imperialObserver)
    viewModel.runningMode.observe(fragment, runningModeObserver)
    viewModel.isConnected.observe(fragment, connectedObserver)
    when (item.itemType) {
      // switch with description
      SettingsItem.SWITCH_INFO -> {
        // A hidden row collapses to zero height and returns early, so no listeners are attached to
        // it during this bind.
        if (!item.isShow) {
          helper.itemView.visibility = View.GONE
          helper.itemView.layoutParams.height = 0
          return
        }
        helper.itemView.visibility = View.VISIBLE
        helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        helper.getView<TextView>(R.id.tv_name)?.setText(item.itemNameId)
        helper.getView<TextView>(R.id.tv_info)?.setText(item.itemInfoId)
        helper.getView<SwitchButton>(R.id.sb_set)?.apply {
          isChecked = item.itemNow == 1
          // Any event except CANCEL first passes the 200 ms fast-click check, and a rejected event
          // is ignored. An accepted DOWN arms isWriting and disables the row until a CANCEL
          // re-enables it 200 ms later. Returning false lets the switch still handle the touch
          // itself.
          setOnTouchListener { _, ev ->
            if (ev.action != MotionEvent.ACTION_CANCEL && isFastClick()) {
            }
            else when (ev.action) {
              MotionEvent.ACTION_DOWN -> {
                isWriting = true
                helper.itemView.isEnabled = false
                LogUtils.e("A isWrite: $isWriting, isChecked: $isChecked")
              }
              MotionEvent.ACTION_CANCEL -> {
                isWriting = false
                this@SettingsAdapter.handler.postDelayed({ helper.itemView.isEnabled = true }, 200)
              }
            }
            false
          }
          // Posts the new state as 1 or 0 only when a touch armed isWriting, and clears the flag
          // so that one touch yields at most one write.
          setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
              LogUtils.e("C isWrite: $isWriting, isChecked: ${this@apply.isChecked}")
              if (isWriting) {
                isWriting = false
                BusUtils.postSticky("TagServiceSetSettings", SetSettings(item.itemNo, if (isChecked) 1 else 0))
              }
            }
          })
          // Set last, after listeners and state are in place, so a disconnected device leaves the
          // switch visible but inert.
          isEnabled = connected
        }
      }
      // switch
      SettingsItem.SWITCH -> {
        if (!item.isShow) {
          helper.itemView.visibility = View.GONE
          helper.itemView.layoutParams.height = 0
          return
        }
        helper.itemView.visibility = View.VISIBLE
        helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        helper.getView<TextView>(R.id.tv_name)?.setText(item.itemNameId)
        helper.getView<SwitchButton>(R.id.sb_set)?.apply {
          isChecked = item.itemNow == 1
          // Same touch gating as the switch with description, except that this row is never
          // disabled during the touch.
          setOnTouchListener { _, ev ->
            if (ev.action != MotionEvent.ACTION_CANCEL && isFastClick()) {
            } else when (ev.action) {
              MotionEvent.ACTION_DOWN -> {
                isWriting = true
                LogUtils.e("A isWrite: $isWriting, isChecked: $isChecked")
              }
              MotionEvent.ACTION_CANCEL -> {
                isWriting = false
              }
            }
            false
          }
          setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
              LogUtils.e("C isWrite: $isWriting, isChecked: ${this@apply.isChecked}")
              if (isWriting) {
                isWriting = false
                BusUtils.postSticky(
                  "TagServiceSetSettings",
                  SetSettings(item.itemNo, if (isChecked) 1 else 0)
                )
              }
            }
          })
          isEnabled = connected
        }
      }
      // speed seekbar
      SettingsItem.SEEKBAR1 -> {
        if (!item.isShow) {
          helper.itemView.visibility = View.GONE
          helper.itemView.layoutParams.height = 0
          return
        }
        helper.itemView.visibility = View.VISIBLE
        helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        helper.getView<TextView>(R.id.tv_seekbar_name)?.setText(item.itemNameId)
        val tvValue = helper.getView<TextView>(R.id.tv_value)
        val seekbar = helper.getView<BubbleSeekBar>(R.id.seekbar)
        seekbar?.apply {
          // Touch-down tells the service that a drag is in progress ("TagServiceSeekbarChange"
          // true) and arms isWriting; a cancel disarms it and ends the drag notice.
          setOnTouchListener { _, ev ->
            when (ev.action) {
              MotionEvent.ACTION_DOWN -> {
                LogUtils.e("A isWrite: $isWriting")
                BusUtils.postSticky("TagServiceSeekbarChange", true)
                isWriting = true
              }
              MotionEvent.ACTION_CANCEL -> {
                LogUtils.e("B isWrite: $isWriting")
                isWriting = false
                BusUtils.postSticky("TagServiceSeekbarChange", false)
              }
            }
            false
          }
          setOnProgressChangedListener(object : BubbleSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(
              bubbleSeekBar: BubbleSeekBar?,
              progress: Int,
              progressFloat: Float,
              fromUser: Boolean
            ) {
              // Updates the label live during dragging, in the unit that matches the cached unit
              // flag.
              tvValue?.run { text = "$progress${ctx.getString(if (imperialUnits) R.string.item_mph else R.string.item_kmh)}" }
            }

            // On release the value is sent in km/h, so an mph position is divided by 0.6213712
            // first. Example: 10 mph gives about 16.09, which BigDecimalUtils.toInt turns into an
            // int. The drag notice is cleared only when a write happened.
            override fun getProgressOnActionUp(
              bubbleSeekBar: BubbleSeekBar?,
              progress: Int,
              progressFloat: Float
            ) {
              LogUtils.e("C isWrite: $isWriting")
              if(isWriting) {
                if (imperialUnits)
                  BusUtils.postSticky(
                    "TagServiceSetSettings",
                    SetSettings(item.itemNo, BigDecimalUtils.toInt(progress / 0.6213712f))
                  )
                else BusUtils.postSticky("TagServiceSetSettings", SetSettings(item.itemNo, progress))
                isWriting = false
                BusUtils.postSticky("TagServiceSeekbarChange", false)
              }
            }

            override fun getProgressOnFinally(
              bubbleSeekBar: BubbleSeekBar?,
              progress: Int,
              progressFloat: Float,
              fromUser: Boolean
            ) {}
          })
          // imperial units: range and value are shown in mph
          if (imperialUnits){
            // Stored limits and value are in km/h and are multiplied by 0.6213712 for display.
            // Example: itemMax 40 becomes about 24.85 before BigDecimalUtils.toInt.
            val minText = BigDecimalUtils.toInt(item.itemMin * 0.6213712f).toFloat()
            val maxText = BigDecimalUtils.toInt(item.itemMax * 0.6213712f).toFloat()
            val nowText = BigDecimalUtils.toInt(item.itemNow * 0.6213712f).toFloat()
            // No section count is set in this branch, so the step setup of the km/h branch does
            // not apply here.
            configBuilder.min(minText).max(maxText).build()
            // Clamps the shown value into [min, max]. Example: min 6, max 25, now 30 shows 25.
            setProgress(when {
              (nowText < minText) -> minText
              (nowText > maxText) -> maxText
              else -> nowText
            })
          } else {
            val minText = item.itemMin.toFloat()
            val maxText = item.itemMax.toFloat()
            val nowText = item.itemNow.toFloat()
            // One section per unit between the limits, with seekStepSection, makes the bar snap to
            // whole numbers. Example: min 5, max 25 gives 20 sections.
            configBuilder.min(minText).max(maxText).sectionCount((item.itemMax - item.itemMin))
            .seekStepSection().build()
            setProgress(when {
              (nowText < minText) -> minText
              (nowText > maxText) -> maxText
              else -> nowText
            })
          }
          // This row needs both the item's own enabled flag and a connection, unlike SEEKBAR2,
          // which checks only the connection.
          isEnabled = item.itemEnabled && connected
        }
      }
      // speed seekbar for the current running mode
      SettingsItem.SEEKBAR2 -> {
        if (!item.isShow) {
          helper.itemView.visibility = View.GONE
          helper.itemView.layoutParams.height = 0
          return
        }
        helper.itemView.visibility = View.VISIBLE
        helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        helper.getView<TextView>(R.id.tv_seekbar_name)?.apply {
          // The name resource takes one format argument, the mode label: mode 1 and mode 2 get
          // their own strings, and any other value, including the default 0, gets the max-speed
          // label.
          setText(when (runningMode) {
            1 -> ctx.getString(item.itemNameId, ctx.getString(R.string.distance_fixed))
            2 -> ctx.getString(item.itemNameId, ctx.getString(R.string.distance_fixed_speed))
            else -> ctx.getString(item.itemNameId, ctx.getString(R.string.distance_max_speed))
          })
        }
        val tvValue = helper.getView<TextView>(R.id.tv_value)
        val seekbar = helper.getView<BubbleSeekBar>(R.id.seekbar)
        seekbar?.apply {
          setOnTouchListener { _, ev ->
            when (ev.action) {
              MotionEvent.ACTION_DOWN -> {
                LogUtils.e("A isWrite: $isWriting")
                BusUtils.postSticky("TagServiceSeekbarChange", true)
                isWriting = true
              }
              MotionEvent.ACTION_CANCEL -> {
                LogUtils.e("B isWrite: $isWriting")
                isWriting = false
                BusUtils.postSticky("TagServiceSeekbarChange", false)
              }
            }
            false
          }
          setOnProgressChangedListener(object : BubbleSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(
              bubbleSeekBar: BubbleSeekBar?,
              progress: Int,
              progressFloat: Float,
              fromUser: Boolean
            ) {
              tvValue?.run { text = "$progress${ctx.getString(if (imperialUnits) R.string.item_mph else R.string.item_kmh)}" }
            }

            override fun getProgressOnActionUp(
              bubbleSeekBar: BubbleSeekBar?,
              progress: Int,
              progressFloat: Float
            ) {
              LogUtils.e("C isWrite: $isWriting")
              if (isWriting) {
                if (imperialUnits)
                  // Same km/h conversion as SEEKBAR1, but the write also carries the cached
                  // runningMode, so the value applies to the mode shown in the title.
                  BusUtils.postSticky(
                    "TagServiceSetSettings",
                    SetSettings(
                      item.itemNo,
                      BigDecimalUtils.toInt(progress / 0.6213712f),
                      runningMode
                    )
                  )
                else BusUtils.postSticky("TagServiceSetSettings", SetSettings(item.itemNo, progress, runningMode))
                isWriting = false
                BusUtils.postSticky("TagServiceSeekbarChange", false)
              }
            }

            override fun getProgressOnFinally(
              bubbleSeekBar: BubbleSeekBar?,
              progress: Int,
              progressFloat: Float,
              fromUser: Boolean
            ) {}
          })
          if (imperialUnits) {
            val minText = BigDecimalUtils.toInt(0.6213712f * item.itemMin).toFloat()
            val maxText = BigDecimalUtils.toInt(0.6213712f * item.itemMax).toFloat()
            val nowText = BigDecimalUtils.toInt(0.6213712f * item.itemNow).toFloat()
            configBuilder.min(minText).max(maxText).build()
            setProgress(when {
              (nowText < minText) -> minText
              (nowText > maxText) -> maxText
              else -> nowText
            })
          } else {
            val minText = item.itemMin.toFloat()
            val maxText = item.itemMax.toFloat()
            val nowText = item.itemNow.toFloat()
            configBuilder.min(minText).max(maxText).sectionCount((item.itemMax - item.itemMin))
              .seekStepSection().build()
            setProgress(when {
              (nowText < minText) -> minText
              (nowText > maxText) -> maxText
              else -> nowText
            })
          }
          // Only the connection decides whether this bar is usable.
          isEnabled = connected
        }
      }
      // choice from a list in a dialog
      SettingsItem.CHOICE -> {
        if (!item.isShow) {
          helper.itemView.visibility = View.GONE
          helper.itemView.layoutParams.height = 0
          return
        }
        helper.itemView.visibility = View.VISIBLE
        helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The saved locale string is read once per bind, and the click handler below compares
        // against this copy.
        val saveLocale = Common.getSpByString("KEY_LOCALE")
        // position of the saved language in the language list
        val selectedIndex = when {
          // The first substring match wins in this order, so the result is the language's position
          // in the array. Example: "zh_CN" gives 2. Anything that matches none, including the
          // follow-system value, gives 0.
          saveLocale.contains("ko") -> 6
          saveLocale.contains("ru") -> 5
          saveLocale.contains("fr") -> 4
          saveLocale.contains("de") -> 3
          saveLocale.contains("zh") -> 2
          saveLocale.contains("en") -> 1
          else -> 0
        }
        val arrayValues =
          helper.itemView.context.resources.getStringArray(item.itemValuesId).toList()
        helper.getView<TextView>(R.id.tv_choice_name)?.setText(item.itemNameId)
        val tvValue = helper.getView<TextView>(R.id.tv_choice_value)
        // The language row shows the saved language; other rows index by itemNow and fall back to
        // the first entry when it is past the end. Example: three entries with itemNow 5 show
        // entry 0.
        if (item.itemNameId==R.string.item_language)
          tvValue?.text = arrayValues[selectedIndex]
        else tvValue?.text = if (item.itemNow >= arrayValues.size) arrayValues[0] else arrayValues[item.itemNow]
        // The language row works offline; every other choice row opens its dialog only while
        // connected.
        helper.itemView.setOnClickListener {
          if (item.itemNameId == R.string.item_language) {
            DialogManager.showChoiceDialog(
              ctx,
              item.itemNameId,
              itemsIds = item.itemValuesId,
              initialSelection = selectedIndex,
              onSelection = { dialog, index, _ ->
                when {
                  // A language is applied only when the picked index differs from the saved one,
                  // so picking the current language just closes the dialog. Each apply targets
                  // MainActivity.
                  !saveLocale.contains("ko") && index == 6 -> LanguageUtils.applyLanguage(Locale.KOREA, MainActivity::class.java)
                  !saveLocale.contains("ru") && index == 5 -> LanguageUtils.applyLanguage(Locale("ru", "RU"), MainActivity::class.java)
                  !saveLocale.contains("fr") && index == 4 -> LanguageUtils.applyLanguage(Locale.FRANCE, MainActivity::class.java)
                  !saveLocale.contains("de") && index == 3 -> LanguageUtils.applyLanguage(Locale.GERMANY, MainActivity::class.java)
                  !saveLocale.contains("zh") && index == 2 -> LanguageUtils.applyLanguage(Locale.PRC, MainActivity::class.java)
                  !saveLocale.contains("en") && index == 1 -> LanguageUtils.applyLanguage(Locale.US, MainActivity::class.java)
                  // Index 0 switches back to the system language unless the saved value is already
                  // the follow-system marker or empty.
                  saveLocale != "VALUE_FOLLOW_SYSTEM" && saveLocale != "" && index == 0 -> LanguageUtils.applySystemLanguage(MainActivity::class.java)
                }
                dialog.cancel()
              },
              undismiss = false
            )
          } else if (connected) DialogManager.showChoiceDialog(
            ctx,
            item.itemNameId,
            itemsIds = item.itemValuesId,
            initialSelection = item.itemNow,
            onSelection = { dialog, index, _ ->
              BusUtils.postSticky("TagServiceSetSettings", SetSettings(item.itemNo, index))
              dialog.cancel()
            }
          )
        }
      }
      // value that steps to the next one on click
      SettingsItem.SELECT -> {
        if (!item.isShow) {
          helper.itemView.visibility = View.GONE
          helper.itemView.layoutParams.height = 0
          return
        }
        helper.itemView.visibility = View.VISIBLE
        helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val arrayValues =
          helper.itemView.context.resources.getStringArray(item.itemValuesId).toList()
        helper.getView<TextView>(R.id.tv_spinner_name)?.setText(item.itemNameId)
        val tvValue = helper.getView<TextView>(R.id.tv_spinner_value)
        // The same fallback to the first entry applies when itemNow is past the end of the array.
        tvValue?.text = if (item.itemNow >= arrayValues.size) arrayValues[0] else arrayValues[item.itemNow]
        helper.itemView.setOnClickListener {
          // Each accepted click asks for itemNow+1. The text stays unchanged until item data
          // changes and the row is rebound or gets a NOW payload.
          if (connected && !isFastClick())
            BusUtils.postSticky("TagServiceSetSettings", SetSettings(item.itemNo, item.itemNow+1))
        }
      }
      // entry that opens a page or a dialog
      SettingsItem.OTHER -> {
        if (!item.isShow) {
          helper.itemView.visibility = View.GONE
          helper.itemView.layoutParams.height = 0
          return
        }
        helper.itemView.visibility = View.VISIBLE
        helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        helper.getView<TextView>(R.id.tv_go_to_name)?.setText(item.itemNameId)
        // A recycled holder may come from another entry, so the click action and arrow are reset.
        helper.itemView.setOnClickListener(null)
        helper.getView<ImageView>(R.id.iv_arrow)?.visibility = View.VISIBLE
        when (item.itemNameId) {
          R.string.item_battery -> {
            helper.itemView.setOnClickListener {
              // Navigation happens only while notFast is true; otherwise an explanatory dialog is
              // shown instead.
              if (notFast) BusUtils.postSticky(
                "TagActivityPageChange",
                "Battery"
              )
              else DialogManager.showDialog(ctx, R.string.not_fast, positiveText = R.string.EBI_CON)
            }
          }
          R.string.item_adv_settings -> {
            helper.itemView.setOnClickListener {
              if (notFast) BusUtils.postSticky(
                "TagActivityPageChange",
                "AdvSettings"
              )
              else DialogManager.showDialog(ctx, R.string.not_fast, positiveText = R.string.EBI_CON)
            }
          }
          R.string.item_about -> {
            helper.getView<TextView>(R.id.tv_go_to_info)?.apply {
              // For this entry itemNow holds a string resource id, not a number. The row keeps the
              // null click listener set above and hides its arrow.
              setText(item.itemNow)
            }
            val arrow = helper.getView<ImageView>(R.id.iv_arrow)
            arrow.visibility = View.GONE
          }
          R.string.item_disclaimer -> {
            helper.getView<TextView>(R.id.tv_go_to_info)?.apply {
              setText(item.itemNow)
            }
            val arrow = helper.getView<ImageView>(R.id.iv_arrow)
            arrow.visibility = View.GONE
          }
          R.string.item_firmware -> {
            helper.itemView.setOnClickListener {
              if (notFast) BusUtils.postSticky("TagActivityPageChange", "Firmware")
              else DialogManager.showDialog(ctx, R.string.not_fast, positiveText = R.string.EBI_CON)
            }
          }
          R.string.item_password -> {
            helper.itemView.setOnClickListener {
              if (notFast) BusUtils.postSticky("TagActivityPageChange", "Password")
              else DialogManager.showDialog(ctx, R.string.not_fast, positiveText = R.string.EBI_CON)
            }
          }
          R.string.item_valve_control -> {
            helper.itemView.setOnClickListener {
              // Asks for confirmation first; SetParams is posted only from the positive button.
              DialogManager.showDialog(
                helper.itemView.context,
                R.string.item_valve_control,
                positiveText = R.string.EBI_CON,
                onPositive = {
                  BusUtils.postSticky("TagServiceSetParams", SetParams(6, 73, 0.0))
                },
                negativeText = R.string.cancel
              )
            }
          }
          R.string.item_settings_speaker_alarm -> {
            helper.getView<TextView>(R.id.tv_go_to_info)?.apply {
              // Shows the current value followed by its unit string.
              text = item.itemNow.toString() + ctx.getString(R.string.item_mmkg)
            }
            helper.itemView.setOnClickListener {
              DialogManager.showInput(
                ctx,
                R.string.item_settings_speaker_alarm,
                positiveText = R.string.EBI_CON,
                onInput = {
                  LogUtils.d("复位服务里程")
                  val value = it.getInputField().text.toString().toDouble()
                  BusUtils.postSticky("TagServiceSetParams", SetParams(7, 73, value))
                },
                maxInputLength = 5,
                initial = item.itemNow.toString(),
                inputAllowed = true,
                hintInput = "0-65535",
                textWatcher = { dialog, text ->
                  val inputField = dialog.getInputField()
                  val isMatch = RegexUtils.isMatch("^[0-9]*$", text)
                  // empty or too long input has no int value
                  val number = text.toString().toIntOrNull()
                  val numeric = isMatch && number != null && number in 0..65535
                  inputField.error = when {
                    !isMatch -> ctx.getString(R.string.input_not_allowed)
                    !numeric -> ctx.getString(R.string.field_input_number_limit)
                    else -> null
                  }
                  dialog.setActionButtonEnabled(WhichButton.POSITIVE, isMatch && numeric && connected)
                }
              )
            }
          }
        }
      }
    }
  }

  /**
   * Partial refresh for value changes. It rewrites only the displayed value, so listeners,
   * visibility and seekbar ranges from the last full bind stay as they are. OTHER and EMPTY rows
   * ignore the payload.
   */
  override fun convertPayloads(helper: BaseViewHolder, item: SettingsItem, payloads: List<Any>) {
    payloads.forEach { payload ->
      if (payload is Int && payload == NOW) {
        when (item.itemType) {
          SettingsItem.SWITCH_INFO -> {
            helper.getView<SwitchButton>(R.id.sb_set).apply {
              // Setting isChecked here fires the change listener, but isWriting is false outside a
              // touch, so nothing is posted back.
              isChecked = item.itemNow == 1
            }
          }
          SettingsItem.SWITCH -> {
            helper.getView<SwitchButton>(R.id.sb_set).apply {
              isChecked = item.itemNow == 1
            }
          }
          SettingsItem.SEEKBAR1 -> {
            // Uses the same km/h-to-mph conversion as the full bind but no clamping, so the
            // seekbar's own range handling applies.
            helper.getView<BubbleSeekBar>(R.id.seekbar).setProgress(if (imperialUnits) BigDecimalUtils.toInt(item.itemNow * 0.6213712f).toFloat() else item.itemNow.toFloat())
          }
          SettingsItem.SEEKBAR2 -> {
            helper.getView<BubbleSeekBar>(R.id.seekbar).setProgress(if (imperialUnits) BigDecimalUtils.toInt(0.6213712f * item.itemNow).toFloat() else item.itemNow.toFloat())
          }
          SettingsItem.CHOICE -> {
            val arrayValues =
              helper.itemView.context.resources.getStringArray(item.itemValuesId).toList()
            val tvValue = helper.getView<TextView>(R.id.tv_choice_value)
            tvValue?.text = if (item.itemNow >= arrayValues.size) arrayValues[0] else arrayValues[item.itemNow]
          }
          SettingsItem.SELECT -> {
            val arrayValues =
              helper.itemView.context.resources.getStringArray(item.itemValuesId).toList()
            val tvValue = helper.getView<TextView>(R.id.tv_spinner_value)
            tvValue?.text = if (item.itemNow >= arrayValues.size) arrayValues[0] else arrayValues[item.itemNow]
          }
        }
      }
    }
  }

  /**
   * Payload marker that callers pass when notifying a changed item, so that convertPayloads
   * refreshes only its value.
   */
  companion object { const val NOW = 222 }
}
