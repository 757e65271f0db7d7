/*
 * Runs the page for changing the password, with three fields for the old password, the new one and
 * a confirmation. A watcher on each field re-runs isFormValid to enable or disable the confirm
 * button, and also sets that field's inline error. On confirm, the new password is kept in
 * pendingPassword and posted as the sticky bus event "TagBleSetPwd". The result comes back through
 * the sticky "TagActivityBleSetPwd" event to onSetPwd, which saves the password on success.
 * Navigating back clears the fields and posts a page change to "Settings", while doBusiness
 * enables the fields only while connected.
 */
package com.torveren.epowerfun.page

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.blankj.utilcode.util.BusUtils
import com.torveren.core.help.Common
import com.torveren.core.textfieldboxes.ExtendedEditText
import com.torveren.core.textfieldboxes.SimpleTextChangedWatcher
import com.torveren.core.textfieldboxes.TextFieldBoxes
import com.torveren.epowerfun.R
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.viewmodel.MainViewModel
import com.torveren.epowerfun.widget.DialogManager

class PasswordFragment : BaseFragment() {

    /**
     * Assigned in initView and read only by onSetPwd for its dialogs, so a result delivered before
     * initView runs would find it uninitialized.
     */
    private lateinit var ctx: Context
    /**
     * A shared singleton; SettingsFragment gets the same instance, so lastConnect and isConnected
     * are common to both pages.
     */
    private val viewModel = MainViewModel.getInstance()
    /**
     * Holds the value sent on confirm until the result arrives. It is copied into lastConnect only
     * on success, so a failed attempt leaves the stored password unchanged.
     */
    private var pendingPassword = ""

    // Valid only while connected, with the correct old password and a matching 6-character new one
    private fun isFormValid(): Boolean {
        // Uses requireView, so it may only be called while the view exists, as it is from the
        // watchers.
        val oldPassword = requireView().findViewById<ExtendedEditText>(R.id.etOldPassword).text.toString()
        val newPassword = requireView().findViewById<ExtendedEditText>(R.id.etNewPassword).text.toString()
        val confirmPassword = requireView().findViewById<ExtendedEditText>(R.id.etConfirmPassword).text.toString()
        // A null isConnected gives false. For example, connected with the right old password, new
        // "123456" and confirm "123456" gives true, but new "12345" gives false.
        return viewModel.isConnected.value?.let {
            it && viewModel.lastConnect.pwd == oldPassword && newPassword.length == 6 && newPassword == confirmPassword
        } ?: false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): PasswordFragment {
            val fragment = PasswordFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onWidgetClick(v: View) {

    }

    override fun bindLayout(): Int {
        return 2131558464
    }

    override fun initData(bundle: Bundle?) {

    }

    /**
     * Called both on back navigation and after a successful change, so the next visit starts with
     * empty fields.
     */
    fun clearInputs() {
        requireView().findViewById<ExtendedEditText>(R.id.etOldPassword).setText("")
        requireView().findViewById<ExtendedEditText>(R.id.etNewPassword).setText("")
        requireView().findViewById<ExtendedEditText>(R.id.etConfirmPassword).setText("")
    }

    override fun initView(savedInstanceState: Bundle?, rootView: View) {
        ctx = rootView.rootView.context
        // Clears the inputs before posting the page change, so typed passwords don't stay in the
        // fields after leaving.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            clearInputs()
            BusUtils.postSticky("TagActivityPageChange", "Settings")
        }
        requireView().findViewById<TextView>(R.id.title_content).apply {
            setText(2131820603)
        }
        requireView().findViewById<TextFieldBoxes>(R.id.oldPassword)
            .setSimpleTextChangeWatcher(object : SimpleTextChangedWatcher() {
                override fun onTextChanged(theNewText: String, isError: Boolean) {
                    // Every watcher re-checks the whole form, because an edit to any one field can
                    // change whether the form is valid.
                    requireView().findViewById<TextView>(R.id.btnConfirm)
                        .apply { isEnabled = isFormValid() }
                    // The mismatch error appears only once 6 characters are typed. For example,
                    // "12345" shows no error, while "123456" against a stored "654321" shows the
                    // error.
                    if (theNewText.length == 6) {
                        if (theNewText != viewModel.lastConnect.pwd) {
                            requireView().findViewById<TextFieldBoxes>(R.id.oldPassword)
                                .setError(getString(2131820725), true)
                        } else {
                            requireView().findViewById<TextFieldBoxes>(R.id.oldPassword)
                                .setError("", false)
                        }
                    } else {
                        requireView().findViewById<TextFieldBoxes>(R.id.oldPassword)
                            .setError("", false)
                    }
                }
            })
        requireView().findViewById<TextFieldBoxes>(R.id.newPassword)
            .setSimpleTextChangeWatcher(object : SimpleTextChangedWatcher() {
                override fun onTextChanged(theNewText: String, isError: Boolean) {
                    requireView().findViewById<TextView>(R.id.btnConfirm)
                        .apply { isEnabled = isFormValid() }
                    // This field always clears its own error, because a mismatch with the
                    // confirmation is reported only under the confirm field.
                    requireView().findViewById<TextFieldBoxes>(R.id.newPassword)
                        .setError("", false)
                }
            })
        requireView().findViewById<TextFieldBoxes>(R.id.confirmPassword)
            .setSimpleTextChangeWatcher(object : SimpleTextChangedWatcher() {
                override fun onTextChanged(theNewText: String, isError: Boolean) {
                    requireView().findViewById<TextView>(R.id.btnConfirm)
                        .apply { isEnabled = isFormValid() }
                    val newPassword =
                        requireView().findViewById<ExtendedEditText>(R.id.etNewPassword).text.toString()
                    // Shorter or longer input clears the error and returns, so a half-typed
                    // confirmation is not flagged.
                    if (theNewText.length != 6) {
                        requireView().findViewById<TextFieldBoxes>(R.id.confirmPassword)
                            .setError("", false)
                        return
                    }
                    if (theNewText != newPassword) {
                        requireView().findViewById<TextFieldBoxes>(R.id.confirmPassword)
                            .setError(getString(2131820718), true)
                    } else {
                        requireView().findViewById<TextFieldBoxes>(R.id.confirmPassword)
                            .setError("", false)
                    }
                }
            })
        requireView().findViewById<TextView>(R.id.btnConfirm).apply {
            setOnClickListener {
                // Reads the text at click time; the button can only be enabled if isFormValid
                // passed at the last edit.
                val newPassword =
                    requireView().findViewById<ExtendedEditText>(R.id.etNewPassword).text.toString()
                this@PasswordFragment.pendingPassword = newPassword
                // Sticky, so a subscriber that registers later still receives the request.
                BusUtils.postSticky("TagBleSetPwd", newPassword)
            }
        }
    }

    fun backOnClick() {
        activity?.run {
            clearInputs()
            BusUtils.postSticky("TagActivityPageChange", "Settings")
        }
    }

    /**
     * Toggles only the three boxes; the confirm button keeps the state set by the watchers.
     */
    private fun setInputsEnabled(enable: Boolean) {
        requireView().findViewById<TextFieldBoxes>(R.id.oldPassword).apply { isEnabled = enable }
        requireView().findViewById<TextFieldBoxes>(R.id.newPassword).apply { isEnabled = enable }
        requireView().findViewById<TextFieldBoxes>(R.id.confirmPassword)
            .apply { isEnabled = enable }
    }

    override fun doBusiness() {
        BusUtils.postSticky("WaitFirmware")
        viewModel.mEscInfo.observe(this) {
            it?.run {
                // Posts the request again whenever ESC info arrives with a non-empty controller.
                if (controller.isNotEmpty()) BusUtils.postSticky("WaitFirmware")
            }
        }
        viewModel.isConnected.observe(this) {
            // Any non-null value, true or false, posts both service events and then sets the
            // inputs to match the connection; a null value only disables them.
            it?.run {
                BusUtils.postSticky("TagServiceStopMonitoring")
                BusUtils.postSticky("WaitFirmware")
                setInputsEnabled(it)
            } ?: setInputsEnabled(false)
        }
    }

    @BusUtils.Bus(tag = "TagActivityBleSetPwd", sticky = true)
    fun onSetPwd(isSuccess: Boolean) {
        // Removing the sticky event first stops the same result from being delivered again when
        // the fragment re-registers.
        BusUtils.removeSticky("TagActivityBleSetPwd")
        if (isSuccess) {
            // The password is set before saving, so the persisted lastConnect already holds the
            // new value.
            viewModel.lastConnect.pwd = pendingPassword
            Common.save("lastConnect", viewModel.lastConnect)
            clearInputs()
        }
        if (isSuccess) {
            // Only the success dialog navigates to Settings. The failure dialog has no callback,
            // so the user stays on this page with the inputs kept for another try.
            DialogManager.showDialog(ctx, 2131820755, positiveRes = 2131820723, positiveCallback = {
                BusUtils.postSticky("TagActivityPageChange", "Settings")
            })
        } else {
            DialogManager.showDialog(ctx, 2131820754, positiveRes = 2131820723)
        }
    }


}
