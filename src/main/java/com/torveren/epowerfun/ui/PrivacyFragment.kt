/*
 * Shows a bundled privacy-policy HTML page in a WebView, picked from the integer that
 * LanguagesHelper returns for the current context. initView sets the back arrow to pop the
 * navigation stack, fits the page to the screen width, clears the view's background, then loads
 * exactly one asset file. initData does nothing.
 */
package com.torveren.epowerfun.ui

import android.os.Bundle
import android.view.View

import com.torveren.epowerfun.R
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.databinding.FragmentPrivacyBinding
import com.torveren.epowerfun.widget.LanguagesHelper

class PrivacyFragment : BaseFragment<FragmentPrivacyBinding>() {
    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener { navController.popBackStack() }
        // Together with loadWithOverviewMode, the page lays out at its own viewport width and
        // starts zoomed out, so its full width fits the view.
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.setBackgroundColor(ctx.getColor(R.color.transparent))
        // Values 1 through 9 each load their own asset file. Any other value falls through to the
        // English page, so a new language needs both a new branch and a matching asset.
        when (LanguagesHelper.instance.getLocale(ctx)) {
            1 -> {
                binding.webView.loadUrl("file:///android_asset/policy_cn.html") // 中文
            }

            2 -> {
                binding.webView.loadUrl("file:///android_asset/policy_de.html") // 德语
            }

            3 -> {
                binding.webView.loadUrl("file:///android_asset/policy_fr.html") // 法语

            }

            4 -> {
                binding.webView.loadUrl("file:///android_asset/policy_caFR.html") // 法语加拿大
            }

            5 -> {
                binding.webView.loadUrl("file:///android_asset/policy_ru.html") // 俄语
            }

            6 -> {
                binding.webView.loadUrl("file:///android_asset/policy_ko.html") // 韩语
            }

            7 -> {
                binding.webView.loadUrl("file:///android_asset/policy_it.html") // 意大利语
            }

            8 -> {
                binding.webView.loadUrl("file:///android_asset/policy_nl.html") // 荷兰语
            }

            9 -> {
                binding.webView.loadUrl("file:///android_asset/policy_es.html") // 西班牙语
            }

            else -> {
                binding.webView.loadUrl("file:///android_asset/policy_en.html")
            } // 默认语言
        }
    }

    override fun initData() {

    }
}
