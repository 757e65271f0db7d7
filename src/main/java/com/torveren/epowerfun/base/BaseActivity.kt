/*
 * Base activity that runs a fixed setup order for each screen through `IBaseView`. `onCreate`
 * registers with `BusUtils`, then calls `initData` with the intent extras, inflates
 * `bindLayout()`, then calls `initView` and `doBusiness`. `onDestroy` unregisters from the bus.
 * Clicks go through a 200 ms debounce before `onWidgetClick`. Each time the window gains focus, it
 * checks permissions (only for the class named MainActivity, on API 23 and up), sets up storage,
 * and tries once per instance to turn Bluetooth on.
 */
package com.torveren.epowerfun.base

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PermissionUtils
import com.torveren.core.help.Common
import com.torveren.epowerfun.R

import my.meltenix.permission.GPermission

abstract class BaseActivity : AppCompatActivity(), IBaseView {
    /**
     * Cached, so `inflateLayout` inflates only once per instance; later calls reuse the same view.
     */
    private var contentView: View? = null
    private var lastClickTime: Long = 0
    /**
     * Limits `enable()` to one attempt per activity instance, so if the user turns Bluetooth off
     * afterwards it is not switched back on.
     */
    private var bluetoothEnableAttempted = false

    companion object {
        init {
            // 解决android在低版本的情况下使用矢量图的问题
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    // 替换fragment
    open fun FragmentActivity.replaceFragment(
        fragment: Fragment,
        frameId: Int,
        tag: String? = fragment.hashCode().toString()
    ) {
        // `commit()` is asynchronous. The default tag is the fragment's hash code, so each
        // fragment instance gets its own tag.
        this.supportFragmentManager.beginTransaction().replace(frameId, fragment, tag).commit()
    }

    // 填充layout布局文件
    fun inflateLayout(@LayoutRes layoutRes: Int) {
        if (contentView == null)
            // Inflating with a null parent drops the root element's layout_* attributes from the
            // XML.
            contentView = LayoutInflater.from(this).inflate(layoutRes, null)

        setContentView(contentView)
    }

    // 判断是否快速点击
    fun isRapidClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Example: an accepted click at 1000 ms, then one at 1150 ms, is rapid (150 < 200). A
        // rejected click does not move `lastClickTime`, so a click at 1250 ms is accepted.
        if (currentTime - lastClickTime >= 200) {
            lastClickTime = currentTime
            return false
        }
        return true
    }

    // Ask again until the permissions are granted
    fun requestPermissions() {
        // `onGranted` does nothing, because storage setup happens in `onWindowFocusChanged`.
        // `onDenied` calls this method again, so the request repeats until it is granted.
        GPermission
            .with(this)
            .onGranted {
            }.onDenied {
                requestPermissions()
            }.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE to getString(R.string.strRequestPermissionStorage),
                Manifest.permission.BLUETOOTH to getString(R.string.strRequestPermissionLocaltion),
                Manifest.permission.BLUETOOTH_ADMIN to getString(R.string.strRequestPermissionLocaltion),
                Manifest.permission.ACCESS_FINE_LOCATION to getString(R.string.strRequestPermissionLocaltion)
            )
    }

    override fun onClick(view: View) {
        // Subclasses handle clicks in `onWidgetClick`, so they are never called for a rapid repeat
        // click.
        if (!isRapidClick()) onWidgetClick(view)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Stretch the window to the full display width, anchored at the bottom
        val dm = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(dm)
        val window = window
        val params = window.attributes
        params.width = dm.widthPixels
        window.attributes = params
        window.setGravity(Gravity.BOTTOM)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `initData` runs before inflation, so data from the extras is ready when `initView` runs.
        BusUtils.register(this)
        initData(intent.extras)
        inflateLayout(bindLayout())
        if (contentView != null) initView(savedInstanceState, contentView!!)
        doBusiness()
    }

    override fun onDestroy() {
        BusUtils.unregister(this)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Matches the class by its simple name string, so renaming that subclass silently
                // turns off this permission and storage path.
                if (this::class.java.simpleName == "MainActivity") {
                    // Storage setup waits until these are granted, storage only below API 29
                    // (the manifest declares it up to 28). Until then, requestPermissions runs
                    // each time the window regains focus.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
                        PermissionUtils.isGranted(Manifest.permission.BLUETOOTH) &&
                        PermissionUtils.isGranted(Manifest.permission.BLUETOOTH_ADMIN) &&
                        PermissionUtils.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                        PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                    ) {
                        // Cheap to repeat on every focus gain, because `initStorage` skips work
                        // once its stored flags are false.
                        initStorage()
                    } else {
                        requestPermissions()
                    }
                }
            } else {
                // Below API 23 permissions are granted at install, so every subclass, not only
                // MainActivity, runs storage setup here.
                initStorage()
            }

            // `getDefaultAdapter()` returns null on devices without Bluetooth, and `let` skips
            // them.
            BluetoothAdapter.getDefaultAdapter()?.let {
                if (!it.isEnabled && !bluetoothEnableAttempted) {
                    // Returns right away; the adapter turns on later, not by the next line.
                    it.enable()
                    bluetoothEnableAttempted = true
                }
            }
        }
    }

    /**
     * Toggle fragment.
     *
     * @param targetFragment the target fragment
     * @param tag the tag
     * @param frameId the frame id
     */
    // Fragment切换
    open fun toggleFragment(
        targetFragment: Fragment,
        tag: String?,
        frameId: Int
    ) {
        // Adds the fragment only if none has this tag, then shows the fragment with the tag and
        // hides all others, each in its own commit. Example: with "a" and "b" present, calling
        // with "c" adds C and hides A and B.
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            supportFragmentManager.beginTransaction().add(frameId, targetFragment, tag).commit()
        }

        for (fragment in supportFragmentManager.fragments) {
            if (fragment.tag == tag) {
                supportFragmentManager.beginTransaction().show(fragment).commit()
            } else {
                supportFragmentManager.beginTransaction().hide(fragment).commit()
            }
        }
    }

    fun initStorage() {
        // Init dir
        if (com.torveren.core.help.Common.getSpByBoolean("InitDir", true)) {
            Common.initDir(this, "ZYD008")
            Common.save("InitDir", false)
        }

        // Init db
        if (com.torveren.core.help.Common.getSpByBoolean("InitDatabase", true)) {
            com.torveren.core.help.Common.initDatabase(this)
            com.torveren.core.help.Common.save("InitDatabase", false)
        } else {
            if (!FileUtils.isFileExists(
                    com.torveren.core.help.Common.getFilePath(
                        this@BaseActivity,
                        "/database/",
                        "firmwares.db3"
                    )
                )
            ) {
                com.torveren.core.help.Common.initDatabase(this)
            }
        }
    }
}
