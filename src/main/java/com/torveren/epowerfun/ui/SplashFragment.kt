/*
 * Holds the splash screen until the app is in the foreground, then navigates to the home
 * destination. On the first show, when App.instance.needSplash is true, it clears the flag and
 * waits one second in lifecycleScope before posting the check. Later shows post the check at once.
 * If the app is in the background, navigation waits for the foreground listener, which unregisters
 * itself after it fires; onDestroy also unregisters it.
 */
package com.torveren.epowerfun.ui

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.torveren.epowerfun.App
import com.torveren.epowerfun.R
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.databinding.SplashBinding

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashFragment : BaseFragment<SplashBinding>() {

    override fun initView(view: View, savedInstanceState: Bundle?) {
        LogUtils.d("needSplash: ${App.instance.needSplash}")
        if (App.instance.needSplash) {
            lifecycleScope.launch {
                // The flag is cleared before the delay, so a fragment recreated during the wait
                // skips the pause.
                App.instance.needSplash = false
                delay(1000)
                handler.post(SplashRunnable())
            }
        } else handler.post(SplashRunnable())
    }

    private inner class SplashRunnable : Runnable {
        override fun run() {
            if (AppUtils.isAppForeground()) {
                navController.navigate(R.id.navHome)
            } else AppUtils.registerAppStatusChangedListener(listener)
        }
    }

    override fun onDestroy() {
        // A listener still waiting for the foreground must not navigate from a destroyed fragment.
        AppUtils.unregisterAppStatusChangedListener(listener)
        super.onDestroy()
    }

    private val listener = object : Utils.OnAppStatusChangedListener {
        override fun onForeground(activity: Activity) {
            navController.navigate(R.id.navHome)
            AppUtils.unregisterAppStatusChangedListener(this)
        }

        override fun onBackground(activity: Activity) {}
    }
}
