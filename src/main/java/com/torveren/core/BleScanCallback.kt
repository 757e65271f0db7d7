/*
 * Filters scan results down to devices that report both a non-empty name and a non-empty address.
 * It forwards each of these as a sticky TagBleFound event that carries the whole ScanResult. Batch
 * results and scan failures are only logged, so a batch-mode scan publishes nothing to the bus.
 */
package com.torveren.core

import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.LogUtils
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult

class BleScanCallback : ScanCallback() {
    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        super.onBatchScanResults(results)
        LogUtils.e("Ble onBatchScanResults : $results")
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        LogUtils.e("Ble onScanFailed : $errorCode")
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)
        // If the name or the address is null, the result is skipped, and an empty string is
        // skipped as well.
        if (result.device?.name != null && result.device?.address != null) {
            if (result.device?.name.orEmpty().isNotEmpty() && result.device?.address.orEmpty().isNotEmpty()) {
                LogUtils.d("Ble Found : ${result.device?.name}")
                // Sticky, so a subscriber registering after the scan still gets the device (with its RSSI).
                BusUtils.postSticky("TagBleFound", result)
            }
        }
    }
}
