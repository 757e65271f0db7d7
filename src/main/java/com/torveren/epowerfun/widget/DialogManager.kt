/*
 * Shows and tracks the app's dialogs through one shared instance: the Bluetooth device picker,
 * password entry, the connecting, loading and firmware-progress dialogs, and generic message,
 * choice and input builders on MaterialDialog. Scan results reach the picker through addDevice,
 * which feeds one adapter that outlives each dialog. Tapping a device stops the scan, disconnects
 * if setIsConnected last reported a connection, and either connects through Core using
 * MyViewModel's lastConnect or saves name and address so the picker's dismiss handler opens the
 * password dialog. The connecting, loading and progress dialogs are cached and reused until their
 * close methods clear them.
 */
package com.torveren.epowerfun.widget

import android.content.Context
import android.text.InputType
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.chad.library.adapter.base.BaseBinderAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.torveren.epowerfun.R
import com.torveren.epowerfun.adapter.BinderDevice
import com.torveren.epowerfun.model.MyViewModel
import com.torveren.library.Core
import com.torveren.library.bean.ConnectInfo
import com.torveren.library.bean.MyBleDevice
import me.itangqi.waveloadingview.WaveLoadingView

/**
 * Button and dismiss callback; receives the dialog it belongs to.
 */
typealias bCallback = (MaterialDialog) -> Unit
/**
 * Input callback with the dialog and its current text; in showInput it runs on each text change
 * unless wait is true.
 */
typealias iCallback = (dialog: MaterialDialog, text: CharSequence) -> Unit
/**
 * Single-choice selection callback with the chosen index and its text.
 */
typealias cCallback = (dialog: MaterialDialog, index: Int, text: CharSequence) -> Unit

/**
 * Creates, reuses and dismisses dialogs, and keeps the state that links the device picker to the
 * password dialog.
 */
class DialogManager {
    /**
     * Cached by showConnecting and reused until closeConnecting sets it back to null.
     */
    private var connectingDialog: MaterialDialog? = null
    private var loadingDialog: MaterialDialog? = null
    private var mProgressDialog: MaterialDialog? = null
    /**
     * Progress view looked up in the progress dialog's layout; setProgress does nothing while this
     * is null.
     */
    private var mProgress: WaveLoadingView? = null
    /**
     * Non-null only while the picker exists; its dismiss handler sets it back to null.
     */
    private var deviceDialog: MaterialDialog? = null
    private var pwdDialog: MaterialDialog? = null

    /**
     * Backs the device list across openings, so scan results added while the picker is closed are
     * kept.
     */
    private val adapter = BaseBinderAdapter()
    /**
     * lastConnect holds the name, address and password of the latest connection attempt and is
     * read again on the next selection.
     */
    private val model = MyViewModel.instance
    /**
     * bleName, bleAddress and isNeedPwd pass the tapped device from the click handler to the
     * picker's dismiss handler.
     */
    private var bleName=""
    private var bleAddress=""
    private var isNeedPwd=false
    /**
     * Set from outside; when true, choosing a device disconnects first.
     */
    private var isConnected=false
    fun setIsConnected(isConnected:Boolean){
        this.isConnected=isConnected
    }

    /**
     * Reinstalls the click listener on each call so it captures the current ctx, then builds the
     * picker or shows the existing one and starts a refresh.
     */
    fun showDeviceList(ctx: Context) {
        // Reset so that closing the picker without a choice does not open the password dialog.
        isNeedPwd=false
        adapter.data.clear()
        adapter.setOnItemClickListener { _, _, position ->
            Core.instance.stopScan()
            val device = adapter.data[position] as MyBleDevice

            // Clears the handoff values so a stale device is never passed to the password dialog.
            bleName=""
            bleAddress=""
            if(isConnected){
                Core.instance.disconnect()
            }

            // Same address as the last connection: reuse its stored password, or ask for one if it
            // is empty.
            if (device.address == model.lastConnect.address) {//上次连接的设备，判断是否有密码
                if (model.lastConnect.pwd.isNotEmpty()) {//有密码直接连接
                    // The name comes from the fresh scan result; address and password stay as
                    // stored.
                    model.lastConnect.name = device.name
                    showConnecting(ctx)
                    //连接
                    LogUtils.d("李四：   ******")
                    Core.instance.connect(ConnectInfo(model.lastConnect.name, model.lastConnect.address, model.lastConnect.pwd))
                } else {//没有密码再跳到输入密码
                    // The connection waits until the picker is dismissed and the password dialog
                    // is shown.
                    isNeedPwd=true
                    bleName=device.name
                    bleAddress=device.address
                }
            } else {
                // Names starting with hw_ug, in any letter case, go down the password path.
                if (device.name.startsWith("hw_ug",true)) {
                    if (model.lastConnect.pwd.isNotEmpty()) {//有密码直接连接
                        if(model.lastConnect.address == device.address){
                            model.lastConnect.name = device.name
                            model.lastConnect.address = device.address
                            showConnecting(ctx)
                            //连接
                            Core.instance.connect(ConnectInfo(model.lastConnect.name, model.lastConnect.address, model.lastConnect.pwd))
                        }else{
                            isNeedPwd=true
                            bleName=device.name
                            bleAddress=device.address
                        }
                    } else {//没有密码再跳到输入密码
                        isNeedPwd=true
                        bleName=device.name
                        bleAddress=device.address
                    }
                } else if (device.name.startsWith("hw_z",true) || device.name.startsWith("zyd",true)) {
                    showConnecting(ctx)
                    model.lastConnect.name = device.name
                    model.lastConnect.address = device.address
                    model.lastConnect.pwd = "888888"
                    Core.instance.connect(ConnectInfo(model.lastConnect.name, model.lastConnect.address, model.lastConnect.pwd, false))
                }else{
                    // Any other name also connects at once with the fixed password, using the
                    // three-argument ConnectInfo.
                    showConnecting(ctx)
                    model.lastConnect.name = device.name
                    model.lastConnect.address = device.address
                    model.lastConnect.pwd = "888888"
                    Core.instance.connect(ConnectInfo(model.lastConnect.name, model.lastConnect.address, model.lastConnect.pwd))
                }
            }
            // Dismissal fires the after handler, so isNeedPwd, bleName and bleAddress have to be
            // set before this line.
            deviceDialog?.dismiss()
        }
        if (deviceDialog == null) {
            // Built with only a Cancel button and the list layout; the dialog is shown as soon as
            // it is built.
            deviceDialog = showDialog(
                ctx, R.string.can_connect_device,
                nbId = R.string.cancel, custom = R.layout.dialog_device_list
            ).after {
                deviceDialog = null
                LogUtils.d("Device Dialog dismiss")
                // True only when a tap chose the password path; Cancel or a tap that connected
                // leaves it false.
                if(isNeedPwd){
                    showPwdDialog(ctx, bleName, bleAddress)
                }
            }
            val v = deviceDialog?.findViewById<RecyclerView>(R.id.recycler_view_devices)
            if (v != null) {
                v.setHasFixedSize(true)
                // Adds the spacing decoration only once, since a second one leaves blank gaps; the
                // gap uses the slider thumb radius dimension.
                if (v.itemDecorationCount == 0) {//重复绘制，产生空白
                    val spaceHeight: Int = ctx.resources.getDimensionPixelSize(R.dimen.mtrl_slider_thumb_radius)
                    v.addItemDecoration(SpaceItemDecoration(spaceHeight, false));
                }
                v.adapter = adapter
                val srl = deviceDialog?.findViewById<SmartRefreshLayout>(R.id.srl)
                // Pull-to-refresh empties the list and starts a new scan; finishRefresh has to be
                // called to stop the spinner.
                srl?.setOnRefreshListener {
                    notifyDeviceDialog(arrayListOf())//先清空列表
                    Core.instance.startScan()
                }
                // Starts the refresh animation and its listener, so opening the picker clears the
                // list and starts a scan.
                srl?.autoRefresh()
            }
        } else {
            // Reuses the open picker and refreshes it instead of stacking a second one.
            LogUtils.d("DeviceDialog已存在")
            deviceDialog?.show()
            val srl = deviceDialog?.findViewById<SmartRefreshLayout>(R.id.srl)
            srl?.autoRefresh()
        }
    }
    /**
     * Stops the pull-to-refresh spinner; does nothing when the picker is not open.
     */
    fun finishRefresh() {
        val srl = deviceDialog?.findViewById<SmartRefreshLayout>(R.id.srl)
        srl?.finishRefresh()
    }

    /**
     * Works on a copy of the adapter's list, then hands it to the differ. A result whose address
     * is already listed replaces that entry in place; otherwise it is appended. For example, with
     * [A, B], a new result for B's address gives [A, B'], and a new device C gives [A, B, C].
     */
    fun addDevice(result: MyBleDevice) {
        val data = arrayListOf<Any>()
        data.addAll(adapter.data)
        val orig = data.firstOrNull {
            it is MyBleDevice && it.address == result.address
        }
        if (orig != null) {
            val idx = data.indexOf(orig)
            data[idx] = result
            adapter.setDiffNewData((data as List<MyBleDevice>?)?.toMutableList())
        } else {
            data.add(result)
            adapter.setDiffNewData((data as List<MyBleDevice>?)?.toMutableList())
        }
    }

    /**
     * Copies newData into a new list so the differ compares against a separate list; called with
     * an empty list to clear the picker.
     */
    private fun notifyDeviceDialog(newData: List<MyBleDevice>) {
        val targetData = arrayListOf<MyBleDevice>()
        newData.forEach {
            targetData.add(it)
        }
        adapter.setDiffNewData(targetData.toMutableList())
    }

    /**
     * Lazily builds a connecting dialog that cannot be cancelled. It returns early if the dialog
     * is already showing. If show throws, the cached dialog is dropped and the method calls
     * itself, which builds a new dialog from ctx.
     */
    fun showConnecting(ctx: Context) {
        if (connectingDialog == null) connectingDialog =
            showDialog(ctx, R.string.connecting_the_bluetooth, custom = R.layout.dialog_connecting, cancel = false)
        if (connectingDialog?.isShowing == true) return
        try {
            connectingDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
            connectingDialog = null
            showConnecting(ctx)
        }
    }

    /**
     * Same build, reuse and rebuild-on-failure steps as showConnecting, for the loading dialog.
     */
    fun showLoading(ctx: Context) {
        if (loadingDialog == null) loadingDialog =
            showDialog(ctx, R.string.loading, custom = R.layout.dialog_loading, cancel = false)
        if (loadingDialog?.isShowing == true) return
        try {
            loadingDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
            loadingDialog = null
            showLoading(ctx)
        }
    }

    /**
     * Firmware-progress dialog that cannot be cancelled and stays open after button taps; it
     * closes only through closeProgress.
     */
    fun showProgress(ctx: Context) {
        if (mProgressDialog == null) mProgressDialog = MaterialDialog(ctx)
            .title(res = R.string.firmware_upgrade)
            .message(res = R.string.update_tips)
            .customView(viewRes = R.layout.dialog_updating)
            .cornerRadius(10f)
            .cancelOnTouchOutside(false)
            .cancelable(false)
            .noAutoDismiss()
        // Looked up again on every call, so setProgress targets the view of the current dialog.
        mProgress = mProgressDialog?.findViewById<WaveLoadingView>(R.id.wlv_progress)
        if (mProgressDialog?.isShowing == true) return
        try {
            mProgressDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
            mProgressDialog = null
            showProgress(ctx)
        }
    }

    /**
     * Passes the value unchanged to the progress view; calls made before showProgress are lost.
     */
    fun setProgress(progress: Int) {
        mProgress?.setProgressValue(progress)
    }

    /**
     * Passes all its arguments unchanged to showDialog.
     */
    fun showMsgDialog(
        ctx: Context,
        titleId: Int = -1,
        title: String = "",
        messageId: Int = -1,
        message: String = "",
        pbId: Int = -1,
        pb: String = "",
        pbCallback: bCallback? = null,
        nbId: Int = -1,
        nb: String = "",
        nbCallback: bCallback? = null,
        custom: Int = -1,
        dismissCallback: bCallback? = null,
        cancel: Boolean = true,
        autoDismiss: Boolean = true,
        isBottom: Boolean = false
    ): MaterialDialog {
        return showDialog(
            ctx,
            titleId,
            title,
            messageId,
            message,
            pbId,
            pb,
            pbCallback,
            nbId,
            nb,
            nbCallback,
            custom,
            dismissCallback,
            cancel,
            autoDismiss,
            isBottom
        )
    }

    /**
     * Closes and drops any earlier password dialog. OK saves a new lastConnect, so a later tap on
     * the same address reuses the password, then connects and shows the connecting dialog. The
     * input callback shows an error once the text is longer than six or has a non-digit, and
     * enables OK only for exactly six digits: "12345" shows no error with OK off, "123456" turns
     * OK on, "12a" shows the error.
     */
    fun showPwdDialog(ctx: Context, name: String, address: String): MaterialDialog {
        pwdDialog?.let {
            if(it.isShowing){
                it.dismiss()
            }
            pwdDialog=null
        }

        pwdDialog =  showInput(
            ctx,
            titleId = R.string.input_pwd,
            pbId=R.string.ok,
            pbCallback = { dialog ->
                val pwd = dialog.getInputField().text.toString()
                model.lastConnect = ConnectInfo(name, address, pwd)
                //连接
                Core.instance.connect(model.lastConnect)
                showConnecting(ctx)
            }, inputCallback = { dialog, text ->
                val editText = dialog.getInputField()
                val is6 = text.length==6
                val isOver = text.length > 6
                val isNumber = RegexUtils.isMatch("^[0-9]*$", text)
                editText.error = if (!isOver && isNumber) null else ctx.getString(R.string.ble_pwd_tips)
                dialog.setActionButtonEnabled(WhichButton.POSITIVE, is6 && isNumber)
            }, type = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, max = 6, cancel = true
        )
        // The cast holds because pwdDialog was assigned on the line above.
        return pwdDialog as MaterialDialog
    }

    /**
     * Builds and shows a dialog at once and returns it, so a caller can chain after onto it. A
     * resource id of -1 means unset, and a set id wins over its string. An empty string leaves
     * that part out. cancel controls both Back and outside taps; autoDismiss false keeps the
     * dialog open after a button press.
     */
    fun showDialog(
        ctx: Context,
        titleId: Int = -1,
        title: String = "",
        messageId: Int = -1,
        message: String = "",
        pbId: Int = -1,
        pb: String = "",
        pbCallback: bCallback? = null,
        nbId: Int = -1,
        nb: String = "",
        nbCallback: bCallback? = null,
        custom: Int = -1,
        dismissCallback: bCallback? = null,
        cancel: Boolean = true,
        autoDismiss: Boolean = true,
        isBottom: Boolean = false
    ): MaterialDialog {
        // Bottom-sheet variant; apart from the container it matches the centred branch below.
        if (isBottom) {
            return MaterialDialog(ctx, BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
                cornerRadius(10f)
                cancelable(cancel)

                cancelOnTouchOutside(cancel)
                // Each when applies only its first matching case, so passing both an id and a
                // string uses the id.
                when {
                    (titleId != -1) -> title(titleId)
                    title.isNotEmpty() -> title(text = title)
                }
                when {
                    (messageId != -1) -> message(messageId)
                    message.isNotEmpty() -> message(text = message)
                }
                when {
                    (pbId != -1) -> positiveButton(pbId, click = pbCallback)
                    pb.isNotEmpty() -> positiveButton(text = pb, click = pbCallback)
                }
                when {
                    (nbId != -1) -> negativeButton(nbId, click = nbCallback)
                    nb.isNotEmpty() -> negativeButton(text = nb, click = nbCallback)
                }
                // The custom layout scrolls, with no vertical or horizontal padding, and sets the
                // dialog to wrap its content.
                if (custom != -1) {
                    customView(custom, scrollable = true, noVerticalPadding = true, horizontalPadding = false, dialogWrapContent = true)
                }
                if (dismissCallback != null) onDismiss(dismissCallback)
                if (!autoDismiss) noAutoDismiss()
                // Shown before being returned, so callers get an already visible dialog.
                show()
            }
        } else {
            return MaterialDialog(ctx).apply {
                cornerRadius(10f)
                cancelable(cancel)

                cancelOnTouchOutside(cancel)
                when {
                    (titleId != -1) -> title(titleId)
                    title.isNotEmpty() -> title(text = title)
                }
                when {
                    (messageId != -1) -> message(messageId)
                    message.isNotEmpty() -> message(text = message)
                }
                when {
                    (pbId != -1) -> positiveButton(pbId, click = pbCallback)
                    pb.isNotEmpty() -> positiveButton(text = pb, click = pbCallback)
                }
                when {
                    (nbId != -1) -> negativeButton(nbId, click = nbCallback)
                    nb.isNotEmpty() -> negativeButton(text = nb, click = nbCallback)
                }
                if (custom != -1) {
                    customView(custom, scrollable = true, noVerticalPadding = true, horizontalPadding = false, dialogWrapContent = true)
                }
                if (dismissCallback != null) onDismiss(dismissCallback)
                if (!autoDismiss) noAutoDismiss()
                show()
            }
        }

    }

    /**
     * Like showDialog but with a single-choice list, and a bottom sheet by default. now is the
     * initially selected index. With wait true, the listener runs only when the positive button is
     * pressed.
     */
    fun showChoiceDialog(
        ctx: Context,
        titleId: Int = -1,
        title: String = "",
        messageId: Int = -1,
        message: String = "",
        pbId: Int = -1,
        pb: String = "",
        pbCallback: bCallback? = null,
        nbId: Int = -1,
        nb: String = "",
        nbCallback: bCallback? = null,
        custom: Int = -1,
        itemsId: Int = -1,
        items: List<CharSequence> = listOf(),
        listener: cCallback? = null,
        wait: Boolean = true,
        now: Int = 0,
        dismissCallback: bCallback? = null,
        cancel: Boolean = true,
        autoDismiss: Boolean = true,
        isBottom: Boolean = true
    ): MaterialDialog {
        if (isBottom) {
            return MaterialDialog(ctx, BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
                cornerRadius(10f)
                cancelable(cancel)
                cancelOnTouchOutside(cancel)
                when {
                    (titleId != -1) -> title(titleId)
                    title.isNotEmpty() -> title(text = title)
                }
                when {
                    (messageId != -1) -> message(messageId)
                    message.isNotEmpty() -> message(text = message)
                }
                when {
                    (pbId != -1) -> positiveButton(pbId, click = pbCallback)
                    pb.isNotEmpty() -> positiveButton(text = pb, click = pbCallback)
                }
                when {
                    (nbId != -1) -> negativeButton(nbId, click = nbCallback)
                    nb.isNotEmpty() -> negativeButton(text = nb, click = nbCallback)
                }
                if (custom != -1) customView(custom, scrollable = true, noVerticalPadding = true, horizontalPadding = false, dialogWrapContent = true)
                // Items come from the itemsId array resource when set; otherwise from items, and
                // an empty list adds no list.
                when {
                    (itemsId != -1) -> listItemsSingleChoice(itemsId, waitForPositiveButton = wait, initialSelection = now, selection = listener)
                    items.isNotEmpty() -> listItemsSingleChoice(items = items, waitForPositiveButton = wait, initialSelection = now, selection = listener)
                }
                if (dismissCallback != null) onDismiss(dismissCallback)
                if (!autoDismiss) noAutoDismiss()
                show()
            }
        } else {
            return MaterialDialog(ctx).apply {
                cornerRadius(10f)
                cancelable(cancel)
                cancelOnTouchOutside(cancel)
                when {
                    (titleId != -1) -> title(titleId)
                    title.isNotEmpty() -> title(text = title)
                }
                when {
                    (messageId != -1) -> message(messageId)
                    message.isNotEmpty() -> message(text = message)
                }
                when {
                    (pbId != -1) -> positiveButton(pbId, click = pbCallback)
                    pb.isNotEmpty() -> positiveButton(text = pb, click = pbCallback)
                }
                when {
                    (nbId != -1) -> negativeButton(nbId, click = nbCallback)
                    nb.isNotEmpty() -> negativeButton(text = nb, click = nbCallback)
                }
                if (custom != -1) customView(custom, scrollable = true, noVerticalPadding = true, horizontalPadding = false, dialogWrapContent = true)
                when {
                    (itemsId != -1) -> listItemsSingleChoice(itemsId, waitForPositiveButton = wait, initialSelection = now, selection = listener)
                    items.isNotEmpty() -> listItemsSingleChoice(items = items, waitForPositiveButton = wait, initialSelection = now, selection = listener)
                }
                if (dismissCallback != null) onDismiss(dismissCallback)
                if (!autoDismiss) noAutoDismiss()
                show()
            }
        }
    }

    /**
     * Unset resource ids here are null, not -1, and the dialog cannot be cancelled by default. The
     * arguments go to the library input call in its order: hint, hint resource, prefill, prefill
     * resource, input type, maximum length, wait-for-positive-button, allow-empty and callback.
     */
    fun showInput(
        ctx: Context,
        titleId: Int? = null,
        title: String = "",
        pbId: Int? = null,
        pb: String = "",
        pbCallback: bCallback? = null,
        nbId: Int? = null,
        nb: String = "",
        nbCallback: bCallback? = null,
        inputCallback: iCallback? = null,
        dismissCallback: bCallback? = null,
        hintId: Int? = null,
        hint: String? = null,
        prefId: Int? = null,
        pref: String? = null,
        type: Int = InputType.TYPE_CLASS_TEXT,
        max: Int? = null,
        autoDismiss: Boolean = true,
        cancel: Boolean = false,
        empty: Boolean = false,
        wait: Boolean = false
    ): MaterialDialog {
        return MaterialDialog(ctx).apply {
            cornerRadius(10f)
            cancelable(cancel)
            cancelOnTouchOutside(cancel)
            when {
                (titleId != null) -> title(titleId)
                title.isNotEmpty() -> title(text = title)
            }
            input(hint, hintId, pref, prefId, type, max, wait, empty, inputCallback)
            when {
                (pbId != null) -> positiveButton(pbId, click = pbCallback)
                pb.isNotEmpty() -> positiveButton(text = pb, click = pbCallback)
            }
            when {
                (nbId != null) -> negativeButton(nbId, click = nbCallback)
                nb.isNotEmpty() -> negativeButton(text = nb, click = nbCallback)
            }
            if (dismissCallback != null) onDismiss(dismissCallback)
            if (!autoDismiss) noAutoDismiss()
            show()
        }
    }

    /**
     * Setting the field to null makes the next showConnecting build a new dialog from the caller's
     * context.
     */
    fun closeConnecting() {
        connectingDialog?.dismiss()
        connectingDialog = null
    }

    /**
     * Same for the loading dialog.
     */
    fun closeLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Same for the progress dialog; mProgress keeps pointing at the old view until showProgress
     * runs again.
     */
    fun closeProgress() {
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }

    companion object {
        /**
         * One instance for the whole process, created on first use under a lock.
         */
        val instance: DialogManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            DialogManager()
        }

        /**
         * Registers go to run on dismiss and returns the same dialog, so it can be chained onto
         * showDialog.
         */
        fun MaterialDialog.after(go: () -> Unit): MaterialDialog {
            onDismiss {
                go()
            }
            return this
        }
    }

    init {
        // Registers the MyBleDevice binder together with its differ, which setDiffNewData uses to
        // compute list changes; the list starts empty.
        adapter.addItemBinder(MyBleDevice::class.java, BinderDevice(), BinderDevice.Differ())
        adapter.setList(arrayListOf())
    }
}
