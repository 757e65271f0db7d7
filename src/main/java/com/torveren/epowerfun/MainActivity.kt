/*
 * Hosts the app's navigation and turns callbacks from the Core device library into updates of the
 * shared MyViewModel flows or DialogManager dialogs. The class name of the current destination
 * drives status bar visibility, the theme swap on the home screen and what the back key does.
 * Connection state goes both ways: a CONNECTED callback emits true into model.isConnected, and the
 * collector in onCreate copies each value into the isConnected field and into DialogManager. The
 * last connected device is read from DataStore under "LastConnect" at start and written back after
 * a connect and a password change. VIEW intents that carry a .db3 or .zip file are copied to a
 * temp file in the database directory and, after the user confirms, replace the firmware database
 * there.
 */
package com.torveren.epowerfun

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigator
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SnackbarUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ZipUtils
import com.hjq.language.MultiLanguages
import com.torveren.epowerfun.model.MyViewModel
import com.torveren.epowerfun.model.MyViewModel.ComStatus
import com.torveren.epowerfun.widget.DataUtils
import com.torveren.epowerfun.widget.DialogManager
import com.torveren.epowerfun.widget.FileHelper
import com.torveren.library.Core
import com.torveren.library.CoreListener
import com.torveren.library.bean.AdvParams
import com.torveren.library.bean.BaseParams
import com.torveren.library.bean.ConnectInfo
import com.torveren.library.bean.EscInfo
import com.torveren.library.bean.FullAdvParams
import com.torveren.library.bean.Monitor
import com.torveren.library.bean.MyBleDevice
import com.torveren.library.ext.StreamExt.saveTo
import com.torveren.library.help.DBUtils
import com.torveren.library.myenum.ConnectStatus
import com.torveren.library.myenum.ScanStatus
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var navController: NavController
    /**
     * The same model instance is shared with the fragments: the listener below writes into its
     * fields and flows, and the screens read from them.
     */
    private val model = MyViewModel.instance

    /**
     * A copy of model.isConnected kept by the collector in onCreate, so closeApp can read it
     * without suspending.
     */
    private var isConnected = false
    /**
     * Bound to the main looper, so each runnable posted by a listener callback runs on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Time of the last back press on the home screen. Its start value of 0 makes the first press
     * always show the exit hint.
     */
    private var exitTime = 0L
    /**
     * Simple class name of the current destination, such as "HomeFragment". It stays empty until
     * the first destination change.
     */
    private var nowFragment: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MultiLanguages.attach(this)
        setContentView(R.layout.activity_main)
        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, false)

        navController = findNavController(R.id.nav_host_fragment)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val dest = destination as FragmentNavigator.Destination
            // For example, a class name "a.b.HomeFragment" becomes "HomeFragment".
            nowFragment = dest.className.substringAfterLast('.')
            LogUtils.d("Destination: $nowFragment")
            // The status bar is hidden only on the splash destination, and the name is compared
            // without case.
            BarUtils.setStatusBarVisibility(this, !nowFragment.equals("SplashFragment", true))
            if (nowFragment == "HomeFragment") {
                // If the theme's window background on the home screen is not a plain color
                // drawable, the activity switches to AppTheme. The typed array is recycled once it
                // has been read.
                val array = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
                if (array.getDrawable(0) !is ColorDrawable) {
                    setTheme(R.style.AppTheme)
                }
                array.recycle()
            }
            // The options menu is rebuilt so it matches the new destination.
            invalidateOptionsMenu()
        }
        // Core is a singleton, so from here on its callbacks reach this activity through
        // coreListener.
        Core.getInstance().setListener(coreListener)

        //监听连接状态
        lifecycleScope.launch {
            // The collection runs as long as lifecycleScope does. Each value updates the field,
            // DialogManager and the options menu in that order.
            model.isConnected.collect {
                isConnected = it
                DialogManager.instance.setIsConnected(isConnected)
                invalidateOptionsMenu()
            }
        }

        //第一次打开系统，获取缓存保存的连接设备的信息
        DataUtils.readDataSerializable(
            stringPreferencesKey(
                "LastConnect"
            )
        )
            .asLiveData()
            .observe(this, {
                // A null read, meaning nothing has been saved yet, becomes a fresh ConnectInfo, so
                // model.lastConnect is never null after this.
                model.lastConnect = it as ConnectInfo? ?: ConnectInfo()
            })

        // The launch intent may carry a file to import, and it is parsed the same way as later
        // intents.
        parsingIntent(intent)
    }

    override fun attachBaseContext(newBase: Context?) {
        // The base context is wrapped before it is attached, so resources resolve in the chosen
        // language. A null newBase is passed through as null.
        super.attachBaseContext(newBase?.let { MultiLanguages.attach(it) })
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        MultiLanguages.getAppLanguage(this)
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // On each configuration change the window width is reset to the current screen width and
        // the window is anchored to the bottom.
        val attributes: WindowManager.LayoutParams = window.attributes
        attributes.width = ScreenUtils.getScreenWidth()
        window.attributes = attributes
        window.setGravity(Gravity.BOTTOM)
    }

    /**
     * A new intent sent to the running activity is parsed like the launch intent, and a null one
     * is ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        when {
            intent != null -> {
                parsingIntent(intent)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(nowFragment.contains("HomeFragment")){
                // Two back presses within 2000 ms exit the app. For example, a press at t=10000
                // shows the hint and sets exitTime=10000. A press at 11500 gives 1500 ≤ 2000 and
                // exits, while a press at 12500 gives 2500 and shows the hint again.
                if (System.currentTimeMillis() - exitTime > 2000) {
                    SnackbarUtils.with(findViewById(R.id.nav_host_fragment))
                        .setMessage(getString(R.string.exit_tips))
                        .show()
                    exitTime = System.currentTimeMillis()
                } else {
                    LogUtils.w("退出应用")
                    closeApp()
                }
            } else {
                // On any other screen the back key pops one entry off the back stack.
                navController.popBackStack()
            }
            // Returning false without calling super means the default back handling, which would
            // finish the activity, never runs for this key.
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun closeApp() {
        // The device is disconnected only when the collector has marked it connected. The exit
        // then follows 200 ms after the disconnect request.
        if (isConnected)
        Core.getInstance().disconnect()
        handler.postDelayed({
            ActivityUtils.finishAllActivities()
            AppUtils.exitApp()
        }, 200)
    }

    /**
     * Data callbacks first set model.comStatus and then emit into the matching flow. Emit can
     * suspend, so each emit runs in a coroutine in lifecycleScope.
     */
    private val coreListener = object : CoreListener {
        override fun onScanStatusChanged(status: ScanStatus) {
            when(status) {
                // Only the Stopped state is handled, and it ends the refresh indicator of the
                // device list dialog.
                ScanStatus.Stopped -> {
                    DialogManager.instance.finishRefresh()
                }
                else -> {}
            }
        }

        override fun onConnectStatusChanged(status: ConnectStatus) {
            LogUtils.v("Connect status changed: $status")
            when (status) {
                ConnectStatus.CONNECTING -> {
                    DialogManager.instance.showConnecting(this@MainActivity)
                }
                ConnectStatus.CONNECTED -> {
                    DialogManager.instance.closeConnecting()
                    lifecycleScope.launch {
                        // The device info is saved before true is emitted, and both steps run in
                        // order inside one coroutine.
                        DataUtils.saveDataSerializable(
                            stringPreferencesKey(
                                "LastConnect"
                            ), model.lastConnect
                        )
                        model.isConnected.emit(true)
                    }
                }
                ConnectStatus.DISCONNECTED -> {
                    DialogManager.instance.closeConnecting()
                    DialogManager.instance.closeLoading()
                    // A disconnect closes both the connecting and loading dialogs before the model
                    // is reset.
                    model.init()
                }
                ConnectStatus.PWD_FAILED -> {
                    // The stored password is cleared only in memory here. Pressing OK then asks
                    // for a new password for the same name and address.
                    model.lastConnect.pwd = ""
                    DialogManager.instance.closeConnecting()
                    DialogManager.instance.showMsgDialog(this@MainActivity,
                        titleId = R.string.ble_pwd_fail,
                        pbId = R.string.ok,
                        nbId = R.string.cancel,
                        pbCallback = {
                            DialogManager.instance.showPwdDialog(
                                this@MainActivity,
                                model.lastConnect.name,
                                model.lastConnect.address
                            )
                        })
                }
                // A password timeout offers the same retry path as a failed password but keeps the
                // current password.
                ConnectStatus.PWD_TIMEOUT -> {
                    DialogManager.instance.closeConnecting()
                    DialogManager.instance.showMsgDialog(this@MainActivity,
                        titleId = R.string.pwd_timeout,
                        pbId = R.string.ok,
                        nbId = R.string.cancel,
                        pbCallback = {
                            DialogManager.instance.showPwdDialog(
                                this@MainActivity,
                                model.lastConnect.name,
                                model.lastConnect.address
                            )
                        })
                }
                // This failure shows a dialog with only an OK button and no retry.
                ConnectStatus.CONNECT_FAIL_TYPE_NOT_DEVICE -> {
                    DialogManager.instance.closeConnecting()
                    DialogManager.instance.showMsgDialog(this@MainActivity,
                        titleId = R.string.ble_connect_fail,
                        pbId = R.string.ok)
                }
                // Connection errors and timeouts close the connecting dialog without showing a
                // message.
                ConnectStatus.CONNECTION_ERROR -> {
                    DialogManager.instance.closeConnecting()
                }
                ConnectStatus.CONNECTION_TIMEOUT__MORE_20_SECONDS -> {
                    LogUtils.w("20秒了")
                    DialogManager.instance.closeConnecting()
                }
                else -> {}
            }
        }

        override fun onDeviceFound(result: MyBleDevice) {
            // Each found device is passed straight to the device list dialog.
            DialogManager.instance.addDevice(result)
        }


        override fun onMonitorDataChanged(data: Monitor) {
            model.comStatus = ComStatus.Monitor
            lifecycleScope.launch {
                model.monitor.emit(data)
            }
        }

        override fun onBaseParamsChanged(data: BaseParams) {
            // Base parameters mark the status as Monitor, not Params.
            model.comStatus = ComStatus.Monitor
            lifecycleScope.launch {
                model.baseParams.emit(data)
            }
        }

        override fun onAdvParamsChanged(data: AdvParams) {
            // Advanced and full advanced parameters both mark the status as Params.
            model.comStatus = ComStatus.Params
            lifecycleScope.launch {
                model.advParams.emit(data)
            }
        }

        override fun onFullAdvParamsChanged(data: FullAdvParams) {
            model.comStatus = ComStatus.Params
            lifecycleScope.launch {
                model.fullAdvParams.emit(data)
            }
        }

        override fun onDeviceChanged(deviceStr: String) {
            model.comStatus = ComStatus.Monitor
            LogUtils.w("设备类型:" + deviceStr)
            lifecycleScope.launch {
                // The device type string is logged and emitted unchanged.
                model.deviceTypeStr.emit(deviceStr)
            }
        }

        override fun onNFCStateChanged(result: Int) {
            model.comStatus = ComStatus.Monitor
            LogUtils.w("NFC状态：  1{$result}")
            lifecycleScope.launch {
                // The NFC result code is emitted unchanged. Its values are not interpreted here.
                model.nfcUseStatus.emit(result)
            }
        }

        override fun onTLVoiceChanged(voiceType: Int) {
            model.comStatus = ComStatus.Monitor
            lifecycleScope.launch {
                // The turn signal sound type is published as received.
                model.turnSignalSound.emit(voiceType)
            }
        }


        override fun onNFCDeleteChanged(result: Int) {
            model.comStatus = ComStatus.Monitor
            lifecycleScope.launch {
                // The NFC delete result is published as received, with status Monitor.
                model.nfcDeleteChanged.emit(result)
            }
        }

        override fun onEscInfoChanged(result: EscInfo) {
            // ESC info is the only callback that sets the Firmware status.
            model.comStatus = ComStatus.Firmware
            lifecycleScope.launch {
                model.escInfo.emit(result)
            }
        }

        override fun onFirmwareFound(result: List<String>) {
            lifecycleScope.launch {
                // The firmware list is emitted without changing model.comStatus.
                model.firmwares.emit(result)
            }
        }

        override fun onNameChanged(result: Boolean) {
            // The result dialog is posted to the main thread. Both outcomes close the loading
            // dialog first and differ only in the message.
            handler.post {
                if (result) {
                    DialogManager.instance.closeLoading()
                    DialogManager.instance.showMsgDialog(this@MainActivity,
                        titleId = R.string.modify_name,
                        messageId = R.string.modify_name_succeeded,
                        pbId = R.string.ok
                    )
                } else {
                    DialogManager.instance.closeLoading()
                    DialogManager.instance.showMsgDialog(this@MainActivity,
                        titleId = R.string.modify_name,
                        messageId = R.string.modify_name_failed,
                        pbId = R.string.ok
                    )
                }
            }
        }

        override fun onPwdChanged(result: Boolean) {
            LogUtils.d("PWD: $result")
            // On success the password is cleared and the record is saved again, so the stored info
            // no longer holds the old password.
            if (result) {
                model.lastConnect.pwd = ""
                lifecycleScope.launch {
                    DataUtils.saveDataSerializable(
                        stringPreferencesKey("LastConnect"),
                        model.lastConnect
                    )
                }
                handler.post {
                    DialogManager.instance.closeLoading()
                    DialogManager.instance.showMsgDialog(this@MainActivity,
                        titleId = R.string.change_password,
                        messageId = R.string.set_password_success,
                        pbId = R.string.ok
                    )
                }
            } else {
                handler.post {
                    DialogManager.instance.closeLoading()
                    DialogManager.instance.showMsgDialog(this@MainActivity,
                        titleId = R.string.change_password,
                        messageId = R.string.set_password_fail,
                        pbId = R.string.ok
                    )
                }
            }
        }

        override fun onFirmwareStatusChanged(result: Boolean) {
            handler.post {
                // After a successful upgrade, OK pops the back stack to navHome and keeps navHome
                // itself.
                if (result) {
                    DialogManager.instance.closeProgress()
                    DialogManager.instance.showMsgDialog(this@MainActivity,
                        titleId = R.string.firmware_upgrade,
                        messageId = R.string.update_succeeded,
                        pbId = R.string.ok,
                        pbCallback = {
                            navController.popBackStack(R.id.navHome, false)
                        })
                } else {
                    DialogManager.instance.closeProgress()
                    DialogManager.instance.showMsgDialog(this@MainActivity,
                        titleId = R.string.firmware_upgrade,
                        messageId = R.string.update_failed,
                        pbId = R.string.ok
                    )
                }
            }
        }

        override fun onFirmwarePercentChanged(result: Int) {
            // The percent value is passed to the progress dialog directly, not through the
            // handler.
            DialogManager.instance.setProgress(result)
        }

        override fun onCommandErrorChanged(result: String) {
            // Command errors are only logged, and nothing is shown to the user.
            LogUtils.d("Result: $result")
        }

        override fun setMonitorWithOutData() {
            // When the monitor has no data, the dialog's OK button returns to the home
            // destination.
            DialogManager.instance.showMsgDialog(this@MainActivity,
                titleId = R.string.fast, messageId = R.string.retry, pbId = R.string.ok,
                pbCallback = {
                    navController.popBackStack(R.id.navHome, false)
                }
            )
        }
    }

    private fun parsingIntent(i: Intent?) {
        // An intent reopened from the recents list carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and
        // is skipped, so the same file is not imported again.
        if (i == null || i.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        // Only VIEW intents are handled. A zip MIME type goes to tryZip; otherwise the path is
        // tested for ".db3" before ".zip", so a path holding both, such as "a.db3.zip", goes to
        // tryDb3.
        if (i.action != null && Intent.ACTION_VIEW == i.action) {
            when (i.type) {
                "application/zip" -> {
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    i.data?.let {
                        tryZip(it)
                    }
                }
                else -> {
                    when {
                        i.data?.path?.contains(".db3")==true -> {
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            i.data?.let {
                                tryDb3(it)
                            }
                        }
                        i.data?.path?.contains(".zip")==true->{
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            i.data?.let {
                                tryZip(it)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The user confirms before anything is read. The file is copied to a temp .db3 and checked for
     * firmware rows, and it replaces firmwares.db3 only if some are found.
     */
    private fun tryDb3(uri: Uri) {
        DialogManager.instance.showMsgDialog(this, titleId = R.string.confirm_replace,
            messageId = R.string.confirm_replace_tips, pbId = R.string.yes, nbId = R.string.no,
            pbCallback = {
                // The file is opened only once the user confirms, so its errors are caught here.
                try {
                    // The temp copy keeps a fixed name, so each import overwrites the previous
                    // leftover.
                    val path = FileHelper.getFilePath(this, "/database/", "temp2021.db3")
                    val inputStream = contentResolver.openInputStream(uri)
                    if (inputStream != null && inputStream.saveTo(path)) {
                        // An empty firmware list counts as an invalid file, so the existing
                        // database is left as it is.
                        val firmwares = DBUtils.getFirmwares(path)
                        if (firmwares.isNotEmpty()) {
                            FileUtils.copy(File(path), File(FileHelper.getFilePath(this, "/database/", "firmwares.db3")))
                            ToastUtils.showLong(R.string.replace_success)
                        } else ToastUtils.showLong(R.string.replace_failed)
                    } else ToastUtils.showLong(R.string.replace_failed)
                    // The temp file is deleted after both the success and the failure toast, but
                    // this line is skipped when an exception is thrown.
                    FileUtils.delete(path)
                } catch (e: Exception) {
                    LogUtils.e(e)
                    // Of all exceptions, only one whose message contains "Permission denied" is
                    // shown to the user; the rest are only logged.
                    if (e.message?.contains("Permission denied") == true) ToastUtils.showLong(R.string.permission_denied)
                }
            })
    }

    /**
     * Unlike tryDb3, the zip is copied and inspected before the user is asked. The confirmation is
     * shown only when the archive lists a suitable entry.
     */
    private fun tryZip(uri: Uri) {
        try {
            val path = FileHelper.getFilePath(this, "/database/", "temp2021.zip")
            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream != null && inputStream.saveTo(path)) {
                // The returned entry paths are used both to find the firmware file and for the
                // path check before extraction.
                val files = ZipUtils.getFilesPath(path)
                // The archive is accepted only if some entry name contains "firmwares.db3". Any
                // other zip is rejected before the user is asked anything.
                val file = files.firstOrNull { it.contains("firmwares.db3")}
                // isNullOrEmpty covers both no matching entry and an empty match.
                if (file.isNullOrEmpty()) {
                    ToastUtils.showLong(R.string.load_file_failed)
                    FileUtils.delete(path)
                } else {
                    DialogManager.instance.showMsgDialog(this, titleId = R.string.confirm_replace,
                        messageId = R.string.confirm_replace_tips, pbId = R.string.yes, nbId = R.string.no,
                        pbCallback = {
                            val destDir = FileHelper.getFilePath(this, "/database/")
                            if (entriesStayInside(files, destDir)) {
                                // unzipFile returns the extracted files, and a non-empty list
                                // counts as success.
                                val unzip = ZipUtils.unzipFile(path, destDir)
                                if (unzip.size > 0) ToastUtils.showLong(R.string.replace_success)
                                else ToastUtils.showLong(R.string.replace_failed)
                            } else ToastUtils.showLong(R.string.replace_failed)
                            FileUtils.delete(path)
                        })
                }
            } else {
                // A null stream or a failed copy rejects the file and removes the partial temp
                // file.
                ToastUtils.showLong(R.string.load_file_failed)
                FileUtils.delete(path)
            }
        } catch (e: Exception) {
            LogUtils.e(e)
            // Only a permission error reaches the user, as in tryDb3.
            if (e.message?.contains("Permission denied") == true) ToastUtils.showLong(R.string.permission_denied)
        }
    }

    /**
     * Both the target directory and each entry resolved against it are canonicalized, so ".."
     * parts and links are followed first. For example, with base /d/database, "firmwares.db3"
     * gives /d/database/firmwares.db3 and passes, while "../x" gives /d/x and fails.
     */
    private fun entriesStayInside(entries: List<String>, destDir: String): Boolean {
        val base = File(destDir).canonicalFile
        val basePath = base.path
        return entries.all {
            val target = File(base, it).canonicalPath
            // The separator is added to the prefix so that a sibling such as /d/database2/a does
            // not pass. An entry that resolves to the base itself is accepted, and an empty list
            // returns true.
            target == basePath || target.startsWith(basePath + File.separator)
        }
    }
}
