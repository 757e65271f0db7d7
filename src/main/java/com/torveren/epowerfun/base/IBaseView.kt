/*
 * Contract that `BaseActivity` drives: `initData`, `bindLayout`, `initView`, then `doBusiness` in
 * `onCreate`; debounced clicks go to `onWidgetClick`.
 */
package com.torveren.epowerfun.base

import android.os.Bundle
import android.view.View

interface IBaseView : View.OnClickListener {
    // 绑定页面布局文件
    fun bindLayout(): Int

    // 初始化Widget相关
    fun initView(savedInstanceState: Bundle?, view: View)

    // 处理业务逻辑，状态恢复等操作
    fun doBusiness()

    // 处理Widget点击事件
    fun onWidgetClick(view: View)

    // 处理intent传递过来的数据
    fun initData(bundle: Bundle?)
}
