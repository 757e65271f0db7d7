/*
 * Lets the user set a new BLE password by typing the old password once and the new one twice. Each
 * of the three fields has a watcher. When its field reports no error, the watcher recomputes
 * whether confirm is enabled through checkPassword() and sets the inline errors. The old password
 * is checked against model.lastConnect.pwd. A mismatch between new and confirm is always shown on
 * the confirm field. Pressing confirm sends the new password through Core.instance.setBlePwd and
 * clears all three fields. The connection flow enables or disables the inputs.
 */
package com.torveren.epowerfun.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.torveren.epowerfun.R
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.databinding.FragmentPasswordBinding
import com.torveren.library.Core
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PasswordFragment : BaseFragment<FragmentPasswordBinding>() {

    private var isConnected: Boolean = false
    private var pwd = ""
    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener { navController.popBackStack() }
        // Nothing happens while the field itself reports an error, so the button state and error
        // text keep their last values.
        binding.oldPassword.setSimpleTextChangeWatcher { text, isError ->
            if (!isError) {
                binding.btnConfirm.isEnabled = checkPassword()
                // The old password is compared only at exactly six characters; shorter input
                // clears the error. When no stored password exists, no mismatch is shown.
                if (text!!.length == 6) {
                    if (model.lastConnect.pwd.isNotEmpty() && text != model.lastConnect.pwd) {
                        binding.oldPassword.setError(getString(R.string.old_password_error), true)
                    } else {
                        binding.oldPassword.setError("", false)
                    }
                } else {
                    binding.oldPassword.setError("", false)
                }
            }
        }
        binding.newPassword.setSimpleTextChangeWatcher { text, isError ->
            if (!isError) {
                binding.btnConfirm.isEnabled = checkPassword()
                binding.newPassword.setError("", false)
                // The new-password watcher also sets the confirm field's error. Retyping either
                // field keeps the mismatch message current: new 123456 with confirm 123457 shows
                // the error.
                val confirmPwd = binding.etConfirmPassword.text.toString()
                if (text!!.length != 6) {
                    binding.confirmPassword.setError("", false)
                } else {
                    // An empty confirm field shows no error, so the message does not appear before
                    // the user reaches that field.
                    if (text != confirmPwd && confirmPwd.isNotEmpty()) {
                        binding.confirmPassword.setError(
                            getString(R.string.new_password_error),
                            true
                        )
                    } else {
                        binding.confirmPassword.setError("", false)
                    }
                }
            }
        }
        binding.confirmPassword.setSimpleTextChangeWatcher { text, isError ->
            if (!isError) {
                binding.btnConfirm.isEnabled = checkPassword()
                val newPwd = binding.etNewPassword.text.toString()
                // Until confirm has six characters its error stays cleared; after that, any
                // difference from the new password shows the error.
                if (text!!.length != 6) {
                    binding.confirmPassword.setError("", false)
                } else {
                    if (text != newPwd) {
                        binding.confirmPassword.setError(
                            getString(R.string.new_password_error),
                            true
                        )
                    } else {
                        binding.confirmPassword.setError("", false)
                    }
                }
            }
        }
        // The new password is sent without waiting for a reply, and the fields are cleared right
        // away.
        binding.btnConfirm.setOnClickListener {
            pwd = binding.etNewPassword.text.toString()
            Core.instance.setBlePwd(pwd)
            initEdit()
        }
    }

    override fun initData() {
        lifecycleScope.launch(Dispatchers.Main) {
            model.isConnected.collect {
                isConnected = it
                // Editing is disabled while disconnected. checkPassword() also requires
                // isConnected, so confirm is disabled offline, also when the link drops.
                binding.oldPassword.isEnabled = it
                binding.newPassword.isEnabled = it
                binding.confirmPassword.isEnabled = it
                // The button is recomputed here because connection is one of the conditions
                // checkPassword() requires.
                binding.btnConfirm.isEnabled = checkPassword()
            }
        }
    }

    override fun onDestroyView() {
        // Clearing runs before super.onDestroyView(), while the binding is still available.
        initEdit()
        super.onDestroyView()
    }

    private fun initEdit() {
        binding.etOldPassword.setText("")
        binding.etNewPassword.setText("")
        binding.etConfirmPassword.setText("")
    }

    private fun setBtn(enable: Boolean) {
        initEdit()
        binding.oldPassword.isEnabled = enable
        binding.newPassword.isEnabled = enable
        binding.confirmPassword.isEnabled = enable
    }

    /**
     * Enables confirm only if every condition holds. Example: with stored 123456, old 123456, new
     * 654321 and confirm 654321, it returns true. A confirm of 65432, or a disconnected link,
     * gives false.
     */
    private fun checkPassword(): Boolean {
        val old = binding.etOldPassword.text.toString()
        val newPwd = binding.etNewPassword.text.toString()
        val confirmPwd = binding.etConfirmPassword.text.toString()
        return (isConnected
                && model.lastConnect.pwd == old
                && newPwd.length == 6
                && newPwd == confirmPwd)
    }
}
