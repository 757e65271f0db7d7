/*
 * Shows the connected controller's version details and runs a firmware update through sticky
 * BusUtils events and the shared MainViewModel. doBusiness asks the service to stop monitoring,
 * then observes four LiveData values: ESC info fills the info rows or triggers a new request, the
 * firmware list seeds mTarget and a version chooser, mTarget wires and enables the update button,
 * and a lost connection closes the loading spinner. A zip picked from storage is checked, unzipped
 * into the database folder, and followed by a TagServiceGetFirmwares post. Progress, success and
 * failure come back as sticky bus events, which the handlers remove once they consume them.
 */
package com.torveren.epowerfun.page

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.torveren.core.help.Common
import com.torveren.core.help.IZipCallback
import com.torveren.core.help.ZipManager
import com.torveren.epowerfun.R
import com.torveren.epowerfun.base.BaseFragment
import com.torveren.epowerfun.viewmodel.MainViewModel
import com.torveren.epowerfun.widget.DialogManager
import com.torveren.epowerfun.widget.MyTextView
import java.io.File

class FirmwareFragment : BaseFragment() {
    private lateinit var ctx:Context
    /**
     * Obtained through getInstance rather than created per fragment, so on observe each LiveData
     * hands over whatever value it already holds.
     */
    private val viewModel: MainViewModel=MainViewModel.getInstance()
    /**
     * Set to true when the user confirms an update; reset to false only in the OK callbacks of the
     * result dialogs.
     */
    private var updating:Boolean=false
    companion object{
        fun newInstance():FirmwareFragment{
            val args=Bundle()
            val fragment=FirmwareFragment()
            fragment.arguments=args
            return fragment
        }
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_firmware
    }

    override fun initView(savedInstanceState: Bundle?, contentView: View) {
        ctx=contentView.rootView.context
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { BusUtils.postSticky("TagActivityPageChange", "Settings") }
        requireView().findViewById<TextView>(R.id.title_content).setText(R.string.en_firmware)

        requireView().findViewById<MyTextView>(R.id.load_firmware).setOnClickListener(this)

    }

    /**
     * Resets the progress bar to 0 before closing it, so the next showProgress starts from empty.
     */
    private fun showFailedDialog(){
        DialogManager.setProgress(0)
        DialogManager.closeProgress()
        DialogManager.showDialog(ctx, R.string.en_update_failed, null, 0, null, R.string.en_ok, null, { updating=false })
    }

    private fun showFinishedDialog(){
        DialogManager.setProgress(0)
        DialogManager.closeProgress()
        // Dismissing the success dialog ends the update state and posts TagBleDisconnect with 3.
        DialogManager.showDialog(ctx, R.string.en_update_finished, null, 0, null, R.string.en_ok, null, {
            updating=false
            BusUtils.postSticky("TagBleDisconnect", 3)
        })
    }

    fun backOnClick(){
        // Does nothing once the fragment is detached from its activity.
        activity?:return
        BusUtils.postSticky("TagActivityPageChange", "Settings")
    }

    private fun setUpdateButtonEnabled(enabled:Boolean){
        requireView().findViewById<TextView>(R.id.btn_update).isEnabled=enabled
    }

    override fun doBusiness() {
        BusUtils.postSticky("TagServiceStopMonitoring")
        viewModel.mEscInfo.observe(this, Observer {
            // A null value, or one whose controller is empty, counts as missing and leads to
            // requestEscInfo instead of filling the rows.
            if(it!=null){
                if(it.controller.isNotEmpty()) {
                    DialogManager.closeLoading()
                    // Skipped during an update, so new info arriving mid-update does not post
                    // WaitFirmware.
                    if(!updating) BusUtils.postSticky("WaitFirmware")
                    requireView().findViewById<MyTextView>(R.id.esc_controller).setValue(it.controller)
                    requireView().findViewById<MyTextView>(R.id.esc_hardware).setValue(it.hardware)
                    requireView().findViewById<MyTextView>(R.id.esc_boot).setValue(it.boot)
                    requireView().findViewById<MyTextView>(R.id.esc_firmware).setValue(it.firmware)
                    requireView().findViewById<MyTextView>(R.id.esc_unique_code).setValue(it.uniquecode)
                }
                else requestEscInfo()
            }
            else requestEscInfo()
        })
        viewModel.firmwares.observe(this, Observer{ list ->
            if(list!=null){
                LogUtils.w("firmwares: $list")
                // The first entry becomes the default target. The chooser preselects the version
                // matching the current firmware, falling back to 0: for list ["1.2","1.3"] with
                // current "1.3", pos is 1; with current "1.0", pos is 0.
                if(list.size>0) {
                    viewModel.mTarget.postValue(list[0])
                    requireView().findViewById<MyTextView>(R.id.esc_target).setOnClickListener {
                        val currentFirmware=viewModel.mEscInfo.value?.firmware;
                        var pos=list.indexOf(currentFirmware)
                        if(pos==-1) pos=0
                        DialogManager.showChoiceDialog(ctx, R.string.en_choose_firmware_version,choiceItems=list,initSelectedPosition = pos,ok={dialog,index,_->
                            viewModel.mTarget.postValue(list[index])
                            dialog.cancel()
                        })
                    }
                }
                else setUpdateButtonEnabled(false)
            }
            else setUpdateButtonEnabled(false)
        })
        viewModel.mTarget.observe(this, Observer{ target ->
            if(target!=null){
                // The update button is enabled only for a non-empty target; a null or empty target
                // disables it.
                if(target.isNotEmpty()) {
                    requireView().findViewById<MyTextView>(R.id.esc_target).setValue(target)
                    requireView().findViewById<TextView>(R.id.btn_update).setOnClickListener {
                        // Ask for confirmation before starting the update
                        DialogManager.showDialog(ctx, R.string.en_firmware, null, R.string.en_update_warning, null, R.string.en_ok, null, {
                            // Closes the confirmation dialog, marks the update as running and
                            // opens the progress dialog before posting StartUpdateFirmware, so
                            // progress events have a dialog to update.
                            DialogManager.closeCommon()
                            updating=true
                            DialogManager.showProgress(requireContext())
                            BusUtils.postSticky("StartUpdateFirmware", target)
                        }, R.string.en_cancel)
                    }
                    setUpdateButtonEnabled(true)
                }
                else setUpdateButtonEnabled(false)
            }
            else setUpdateButtonEnabled(false)
        })


        viewModel.isConnected().observe(this, Observer{
            // Treats null the same as false, so a spinner from requestEscInfo is closed when the
            // connection drops.
            if(it==null || it==false){
                DialogManager.closeLoading()
            }
        })
    }

    private fun requestEscInfo(){
        // Only a value of true sends the request; a null or false connection state does nothing.
        if(viewModel.isConnected().value==true){
            BusUtils.postSticky("TagServiceGetEscInfo")
            DialogManager.showLoading(ctx)
        }
    }


    override fun initData(bundle: Bundle?) {
    }

    @BusUtils.Bus(tag= "UpdateFirmwarePercent", sticky =true)
    fun onFwPercent(percent:Int){
        // Removing the sticky event stops it from being delivered again when this handler is
        // registered later.
        BusUtils.removeSticky("UpdateFirmwarePercent")
        DialogManager.setProgress(percent)
    }


    @BusUtils.Bus(tag= "UpdateFirmwareSuccessfully", sticky =true)
    fun onFwSuccess(){
        BusUtils.removeSticky("UpdateFirmwareSuccessfully")
        showFinishedDialog()
    }

    @BusUtils.Bus(tag= "UpdateFirmwareFailed", sticky =true)
    fun onFwFail(){
        BusUtils.removeSticky("UpdateFirmwareFailed")
        DialogManager.setProgress(0)
        DialogManager.closeProgress()
        // Unlike showFailedDialog, OK here also posts null to mEscInfo. The info observer then
        // sees null and calls requestEscInfo, so the version rows are read again after a failed
        // update.
        DialogManager.showDialog(ctx, R.string.en_update_failed, null, 0, null, R.string.en_ok, null, {
            updating=false
            viewModel.mEscInfo.postValue(null)
        })
    }

    @BusUtils.Bus(tag= "UpdateFirmwareUnzipFailed", sticky =true)
    fun onFwUnzipFail(){
        BusUtils.removeSticky("UpdateFirmwareUnzipFailed")
        showFailedDialog()
    }

    override fun onWidgetClick(v: View) {
        when(v.id){
            // The picker starts at the storage path and lists only directories and files with the
            // extension zip. A file that ZipManager.checkFile rejects shows a toast and is not
            // unzipped.
            R.id.load_firmware->DialogManager.showFile(ctx,File("${Common.getStoragePath(ctx)}/"),filter = {
                (it.isDirectory || it.extension=="zip")
            },ok={ dialog, file ->
                dialog.cancel()
                if(ZipManager.checkFile(file.absolutePath)){
                    unzipFirmware(file)
                }
                else ToastUtils.showLong(R.string.en_wrong_firmware)
            })
        }
    }

    private fun unzipFirmware(file: File){
        ZipManager.unzip(file.absolutePath,Common.getFilePath(ctx,"/database/"),object: IZipCallback {
            override fun onStart() {
                LogUtils.d("Unzip file start")
            }

            override fun onFinish(success: Boolean) {
                // Posted whether success is true or false, so the firmware list is requested even
                // after a failed unzip.
                BusUtils.postSticky("TagServiceGetFirmwares")
            }

            override fun onProgress(percentDone: Int) {
                LogUtils.d("Unzip file percent:$percentDone")
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
