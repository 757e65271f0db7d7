/*
 * Holds string keys as compile-time constants, so they can appear in when branches and annotation
 * arguments. Each value spells its constant name in camel case. The names fall into prefix groups:
 * UPDATE_FIRMWARE, HANDLER, TAG_S, TAG_BLE and TAG_A.
 */
package com.torveren.core.help

object BusConfig {
    /**
     * Firmware update keys share the UpdateFirmware value prefix, and an unzip failure has its own
     * key, separate from the general failure key.
     */
    const val UPDATE_FIRMWARE_PERCENT = "UpdateFirmwarePercent"
    const val UPDATE_FIRMWARE_SUCCESSFULLY = "UpdateFirmwareSuccessfully"
    const val UPDATE_FIRMWARE_FAILED = "UpdateFirmwareFailed"
    const val UPDATE_FIRMWARE_UNZIP_FAILED = "UpdateFirmwareUnzipFailed"
    /**
     * HANDLER keys start their values with Handler and carry no Tag part, so none of them can
     * equal a TAG key.
     */
    const val HANDLER_BLE = "HandlerBle"
    const val HANDLER_PARSING = "HandlerParsing"
    const val HANDLER_MONITOR = "HandlerMonitor"
    const val HANDLER_TIMEOUT = "HandlerTimeout"
    const val HANDLER_WAIT = "HandlerWait"
    const val HANDLER_AT_TIMEOUT = "HandlerAtTimeout"
    const val HANDLER_TEST_START = "HandlerTestStart"
    const val HANDLER_TEST_STOP = "HandlerTestStop"
    const val START_UPDATE_FIRMWARE = "StartUpdateFirmware"
    const val WAIT_FIRMWARE = "WaitFirmware"
    /**
     * TAG_S values expand the prefix to TagService, and the TAG_A keys below use TagActivity, so
     * pairs such as TAG_S_GET_BAT_INFO and TAG_A_GET_BAT_INFO stay distinct strings.
     */
    const val TAG_S_BASE = "TagServiceBase"
    const val TAG_S_COMMON="TagServiceCommon"
    const val TAG_S_SET_MTU = "TagServiceSetMtu"
    const val TAG_S_STOP_FIRMWARE = "TagServiceStopFirmware"
    const val TAG_S_SEEKBAR_CHANGE = "TagServiceSeekbarChange"
    const val TAG_S_START_GET_PARAMS = "TagServiceStartGetParams"
    const val TAG_S_STOP_GET_PARAMS = "TagServiceStopGetParams"
    const val TAG_S_START_MONITORING = "TagServiceStartMonitoring"
    const val TAG_S_STOP_MONITORING = "TagServiceStopMonitoring"
    const val TAG_S_SET_MONITOR = "TagServiceSetMonitor"
    const val TAG_S_SET_SETTINGS = "TagServiceSetSettings"
    const val TAG_S_GET_BAT_INFO = "TagServiceGetBatInfo"
    const val TAG_S_GET_ESC_INFO = "TagServiceGetEscInfo"
    const val TAG_S_GET_FIRMWARES = "TagServiceGetFirmwares"
    const val TAG_S_SET_PARAMS = "TagServiceSetParams"
    /**
     * TAG_BLE values keep the short TagBle prefix, and TAG_BLE_SET_PWD differs from
     * TAG_A_BLE_SET_PWD only by the Activity part of its value.
     */
    const val TAG_BLE_STATUS = "TagBleStatus"
    const val TAG_BLE_CONNECTED = "TagBleConnected"
    const val TAG_BLE_CONNECTING = "TagBleConnecting"
    const val TAG_BLE_DISCONNECTED = "TagBleDisconnected"
    const val TAG_BLE_FAILED = "TagBleFailed"
    const val TAG_BLE_NOT_ENABLED = "TagBleNotEnabled"
    const val TAG_BLE_CONNECT = "TagBleConnect"
    const val TAG_BLE_DISCONNECT = "TagBleDisconnect"
    const val TAG_BLE_FOUND = "TagBleFound"
    const val TAG_BLE_SCAN = "TagBleScan"
    const val TAG_BLE_SET_NAME = "TagBleSetName"
    const val TAG_BLE_SET_PWD = "TagBleSetPwd"
    const val TAG_BLE_PWD_FAILED = "TagBlePwdFailed"
    const val TAG_A_GET_BAT_INFO = "TagActivityGetBatInfo"
    const val TAG_A_GET_ESC_INFO = "TagActivityGetEscInfo"
    const val TAG_A_GET_FIRMWARES = "TagActivityGetFirmwares"
    const val TAG_A_SHOW_DEVICE = "TagActivityShowDevice"
    const val TAG_A_PAGE_CHANGE = "TagActivityPageChange"
    const val TAG_A_SHOW_LOADING = "TagActivityShowLoading"
    const val TAG_A_TOO_FAST = "TagActivityTooFast"
    const val TAG_A_GET_MONITORING = "TagActivityGetMonitoring"
    /**
     * Its value differs from TAG_A_GET_MONITORING only by the trailing 2, so the two are told
     * apart only when the whole strings are compared.
     */
    const val TAG_A_GET_MONITORING2 = "TagActivityGetMonitoring2"
    const val TAG_A_PARAM_CHANGE = "TagActivityParamChange"
    const val TAG_A_CHANGE_TOOLBAR = "TagActivityChangeToolbar"
    const val TAG_A_BLE_SET_PWD = "TagActivityBleSetPwd"
    const val TAG_A_RESET_NEXT_SERVICE = "TagActivityResetNextService"
    /**
     * Const values are inlined into callers at compile time, so a changed string takes effect only
     * after the callers are rebuilt; when adding keys, keep every value unique.
     */
    const val TAG_A_RECREATE = "TagActivityRecreate"
}
