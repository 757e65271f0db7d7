/*
 * Wraps runtime permission requests for a FragmentActivity in a fluent builder. Callers obtain an
 * instance through with, register the onGranted and onDenied callbacks, then call request with
 * pairs of a permission name and a display label. The combined result leads to one of three
 * outcomes. A grant runs the granted callback. A rationale-eligible denial shows a dialog whose
 * confirm requests again. A permanent denial shows a dialog whose confirm opens the app's settings
 * page. Cancelling either dialog runs the denied callback, so callbacks should be set before
 * request.
 */
package my.meltenix.permission

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions2.RxPermissions

class GPermission private constructor() {
    companion object {
        /**
         * This is the only way to build an instance, and it sets both lateinit fields that every
         * other method reads.
         */
        fun with(activity: FragmentActivity): GPermission {
            val gp = GPermission()
            gp.context = activity
            gp.permissionUtil = RxPermissions(activity)
            return gp
        }
    }

    private lateinit var context: FragmentActivity
    private lateinit var permissionUtil: RxPermissions
    private var grantedCallback: (() -> Unit)? = null
    private var deniedCallback: (() -> Unit)? = null

    private fun isPermissionDenied(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context.applicationContext, permission) == PackageManager.PERMISSION_DENIED
    }

    /**
     * Each pair is a permission and its label, and only the labels of still-denied permissions are
     * returned. For example, with camera granted and storage denied, only the storage label goes
     * into the dialog message.
     */
    private fun getDeniedPermissions(vararg permissions: Pair<String, String>): List<String> {
        val allDenied = mutableListOf<Pair<String, String>>()
        permissions.forEach {
            if (isPermissionDenied(it.first)) {
                allDenied.add(it)
            }
        }
        return allDenied.map {
            it.second
        }
    }

    private fun openAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The package URI points the settings screen at this app's own details page.
        intent.data = Uri.parse("package:${context.packageName}")
        context.startActivity(intent)
    }

    fun onDenied(block: () -> Unit): GPermission {
        deniedCallback = block
        return this
    }

    fun onGranted(block: () -> Unit): GPermission {
        grantedCallback = block
        return this
    }

    private fun showSettingsDialog(vararg permissions: Pair<String, String>) {
        val fragment = GPermissionDialog.Builder()
                .message("由于系统无法获取${getDeniedPermissions(*permissions)}权限，不能正常运行，请开启权限后再使用！")
                .onConfirm {
                    openAppSettings()
                }
                .onCancel {
                    deniedCallback?.invoke()
                }.create()
        fragment.show(context.supportFragmentManager, GPermissionDialog::class.java.name)
    }

    private fun showRationaleDialog(vararg permissions: Pair<String, String>) {
        val fragment = GPermissionDialog.Builder()
                .message("请允许系统获取${getDeniedPermissions(*permissions)}权限")
                .onConfirm {
                    // Requests the same pairs again, so the whole flow repeats and may show
                    // another dialog.
                    request(*permissions)
                }
                .onCancel {
                    deniedCallback?.invoke()
                }.create()
        fragment.show(context.supportFragmentManager, GPermissionDialog::class.java.name)
    }

    @SuppressLint("CheckResult")
    fun request(vararg permissions: Pair<String, String>) {
        // requestEachCombined emits one combined result, which counts as granted only when every
        // listed permission was granted.
        permissionUtil.requestEachCombined(*permissions.map {
            it.first
        }.toTypedArray()).subscribe {
            when {
                it.granted -> grantedCallback?.invoke()
                it.shouldShowRequestPermissionRationale -> showRationaleDialog(*permissions)
                // Denied permanently: only the system settings can grant it now
                else -> showSettingsDialog(*permissions)
            }
        }
    }
}
