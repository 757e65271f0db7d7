package com.torveren.core.help

/**
 * Integer event codes, from DEFAULT at 0 to SERVICE_MILEAGE at 11, each one a distinct
 * compile-time constant.
 */
object EventMode {
    const val DEFAULT = 0
    const val ESC_INFO = 1
    const val BAT_INFO = 2
    const val GET_PARAMETER = 3
    const val SET_PARAMETER = 4
    const val SET_FIRMWARE = 5
    const val WAIT_COMMAND = 6
    const val GET_MONITORING = 7
    const val INIT_FIRMWARE = 8
    const val ERASE_FIRMWARE = 9
    const val BOOT_EXIT = 10
    const val SERVICE_MILEAGE = 11
}
