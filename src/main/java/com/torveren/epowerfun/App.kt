/*
 * Prepares the application at startup: it stores the instance, starts language handling, sets up
 * Core with the firmware database path and a frame head, then keeps the firmware database in step
 * with the copy bundled in assets. After that it creates and destroys a WebView once, and
 * registers a crash handler that writes to a Crash folder and logs each crash message.
 */
package com.torveren.epowerfun

import android.util.Log
import android.webkit.WebView
import com.blankj.utilcode.util.CrashUtils
import com.blankj.utilcode.util.FileUtils
import com.hjq.language.MultiLanguages
import com.torveren.epowerfun.widget.FileHelper
import com.torveren.library.Core
import com.torveren.library.ext.FileExt.copyAssetsFile
import com.torveren.library.help.DBUtils.checkVersion
import com.torveren.library.myenum.ClientMode
import java.io.File

class App : MyApplication() {

    companion object {
        // The application Android created, set in onCreate.
        lateinit var instance: App
            private set
    }

    //跳过splash
    var needSplash = true

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so later code can reach the application through App.instance.
        instance = this

        MultiLanguages.init(this)

        val dbBle = FileHelper.getFilePath(this, "/database/", "firmwares.db3")
        Core.instance.init(
            app = this,
            bleDb = dbBle,
            txTimeout = 10000L,
            isPrintHex = true,
            clientMode = ClientMode.EasyBle
        )
        Core.instance.setHead(true, 1, byteArrayOf(-85, -81))

        //检查文件版本号
        val dbTemp = FileHelper.getFilePath(this, "/database/", "temp.db3")

        //创建默认数据
        if (!FileUtils.isFileExists(dbBle))
            this.assets.copyAssetsFile("firmwares.db3", File(dbBle))
        else {
            // To read the bundled version, the asset is copied to a temporary file and its version
            // is checked there. That file is deleted once both versions are known.
            val installedVersion = dbBle.checkVersion()
            this.assets.copyAssetsFile("firmwares.db3", File(dbTemp))
            val bundledVersion = dbTemp.checkVersion()

            FileUtils.delete(dbTemp)

            // Any difference replaces the installed file, whether the bundled version is newer or
            // older. For example, installed 3 and bundled 4 overwrites, and installed 5 and
            // bundled 4 overwrites too.
            if (installedVersion != bundledVersion) {
                this.assets.copyAssetsFile("firmwares.db3", File(dbBle))
            }
        }

        //预加载web
        WebView(this).destroy()

        //崩溃日志
        val path = FileHelper.getFilePath(this, "Crash")
        // The callback may get no crash info. When there is info with no throwable or no message,
        // "Error" is logged.
        CrashUtils.init(File(path)) {
            it?.let { crashInfo ->
                Log.e("App", crashInfo.throwable?.message ?: "Error")
            }
        }
    }
}
