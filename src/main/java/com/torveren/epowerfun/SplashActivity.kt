/*
 * Shows the splash layout and prepares the shared MainViewModel by restoring the last saved
 * connection and resetting the connection state. It makes sure a locale preference exists, then
 * requests storage, Bluetooth and location permissions. Whatever the permission outcome, after 500
 * ms it opens MainActivity and finishes itself, so the splash never stays on the back stack.
 */
package com.torveren.epowerfun

import android.Manifest
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.torveren.core.bean.NameAndPwd
import com.torveren.core.help.Common
import com.torveren.epowerfun.viewmodel.MainViewModel
import my.meltenix.permission.GPermission

class SplashActivity: AppCompatActivity() {
    /**
     * Created on the main thread with the activity, so the delayed SplashRunnable runs on the UI
     * thread.
     */
    private val handler = Handler()
    private val viewModel = MainViewModel.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        viewModel.init()
        if (Common.isSpContain("lastConnect")) {
            // If the stored parcel cannot be read, getParcel yields null and an empty NameAndPwd
            // is used instead.
            viewModel.lastConnect = Common.getParcel("lastConnect")?.let { NameAndPwd.CREATOR.createFromParcel(it) } ?: NameAndPwd()
        }
        // Resets the connection state; postValue delivers it to observers later on the main
        // thread.
        viewModel.isConnected.postValue(null)
        // Writes the default only when no value exists, so a locale the user chose earlier is
        // kept.
        if (!Common.isSpContain("KEY_LOCALE")) {
            Common.save("KEY_LOCALE", "VALUE_FOLLOW_SYSTEM")
        }
        requestPermissions()
    }

    private fun requestPermissions() {
        GPermission.with(this)
            .onGranted {
                handler.postDelayed(SplashRunnable(), 500)
            }
            .onDenied {
                // A denial, even a permanent one, does not hold the splash: MainActivity opens as
                // after a grant.
                handler.postDelayed(SplashRunnable(), 500)
            }
            .request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE to getString(R.string.permission_storage),
                Manifest.permission.BLUETOOTH to getString(R.string.permission_bl),
                Manifest.permission.BLUETOOTH_ADMIN to getString(R.string.permission_bl),
                Manifest.permission.ACCESS_FINE_LOCATION to getString(R.string.permission_bl))
    }


    private inner class SplashRunnable : Runnable {
        override fun run() {
            MainActivity.start(this@SplashActivity)
            finish()
        }
    }
}
