/*
 * Sets up process-wide state when the app starts. It publishes itself as the static instance,
 * registers bus handlers, and installs lifecycle callbacks that log each activity event and track
 * the most recently created activity. It then initializes the utility library, crash capture and
 * toast styling, and binds to MyService with auto-create. MultiDex is installed in
 * attachBaseContext, which runs before onCreate. Crash capture depends on storage permission
 * already being granted. When it is not, for instance before SplashActivity has asked for it,
 * capture stays off until the process starts again.
 */
package com.torveren.epowerfun

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDex
import com.blankj.utilcode.util.BusRegistry
import com.blankj.utilcode.util.CrashUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.torveren.core.MyService
import com.torveren.core.help.Common
import java.io.File

open class MyApplication : Application() {
    /**
     * Set only in onActivityCreated and never cleared on destroy. It holds the last activity
     * created, which is not necessarily the one on screen.
     */
    var currentActivity: Activity? = null
        private set
    private var serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that code run by the calls below can already reach
        // MyApplication.instance. Reading the lateinit property before this line throws
        // UninitializedPropertyAccessException.
        instance = this
        // The @BusUtils.Bus handlers must be known before MyService and Core register.
        BusRegistry.registerAll()
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
         //第三方初始化
        Utils.init(this)
        initCrash()
        initToast()
        //绑定服务
        val intent = Intent(this@MyApplication, MyService::class.java)
        // BIND_AUTO_CREATE creates MyService if it is not running. Because unbindService is not
        // called here, the binding lasts as long as the application.
        val isBind = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        val bindInfo = "isBind: $isBind    conn: $serviceConnection"
    }


    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs before onCreate, so classes in secondary dex files can be loaded by the time
        // onCreate executes.
        MultiDex.install(this)
    }

    companion object {
        // The application Android created, set in onCreate.
        lateinit var instance: MyApplication
            private set
    }

    private val lifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            currentActivity = activity
            LogUtils.d("onActivityCreated() called with: activity = [" + activity + "], savedInstanceState = [" + savedInstanceState + "]")
        }

        override fun onActivityDestroyed(activity: Activity) {
            LogUtils.d("onActivityDestroyed() called with: activity = [$activity]")
        }

        override fun onActivityPaused(activity: Activity) {
            LogUtils.d("onActivityPaused() called with: activity = [$activity]")
        }

        override fun onActivityResumed(activity: Activity) {
            LogUtils.d("onActivityResumed() called with: activity = [$activity]")
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
            LogUtils.d("onActivitySaveInstanceState() called with: activity = [" + activity + "], outState = [" + outState + "]")
        }

        override fun onActivityStarted(activity: Activity) {
            LogUtils.d("onActivityStarted() called with: activity = [$activity]")
        }

        override fun onActivityStopped(activity: Activity) {
            LogUtils.d("onActivityStopped() called with: activity = [$activity]")
        }
    }


    /**
     * The crash directory is created even without permission. CrashUtils is installed only if
     * WRITE_EXTERNAL_STORAGE is granted at this moment, and its callback logs each crash's
     * throwable tagged with the class name.
     */
    private fun initCrash() { //保存路径
        val dir = File(Common.getFilePath(this, "/crash/"))
        val dirExists = FileUtils.createOrExistsDir(dir)
        if (dirExists) {
            LogUtils.d("Crash Dir Create")
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        CrashUtils.init(dir) { crashInfo ->
            LogUtils.e(MyApplication::class.java.simpleName, crashInfo.throwable)
        }
    }



    /**
     * Changes the library's default maker, so every later ToastUtils toast shows centered red text
     * at size 18 unless a caller overrides it.
     */
    private fun initToast() {
        ToastUtils.getDefaultMaker()
            .setTextColor(Color.RED)
            .setGravity(Gravity.CENTER, 0, 0)
            .setTextSize(18)
    }
}
