package com.torveren.epowerfun.base

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBinding

import com.torveren.epowerfun.model.MyViewModel

import java.lang.reflect.ParameterizedType

/**
 * Base of the app's screens. The binding is made from the type argument's static
 * inflate(LayoutInflater, ViewGroup, boolean). It is made once per fragment and kept while the
 * fragment waits on the back stack, so initView and initData run once: the collectors that
 * initData starts in lifecycleScope keep updating the same views and do not pile up on return.
 */
abstract class BaseFragment<VB : ViewBinding> : Fragment() {

    private var _binding: VB? = null
    val binding: VB
        get() = _binding!!

    lateinit var ctx: Context
    val navController: NavController
        get() = findNavController()
    val model = MyViewModel.instance
    val handler = Handler(Looper.getMainLooper())
    private var isInit = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ctx = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding?.let {
            // Back from the back stack: the kept views are shown again.
            (it.root.parent as? ViewGroup)?.removeView(it.root)
            return it.root
        }
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        val inflate = type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
        @Suppress("UNCHECKED_CAST")
        _binding = inflate.invoke(null, inflater, container, false) as VB
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isInit) {
            isInit = true
            initView(view, savedInstanceState)
            initData()
        }
    }

    open fun initView(view: View, savedInstanceState: Bundle?) {}

    open fun initData() {}
}
