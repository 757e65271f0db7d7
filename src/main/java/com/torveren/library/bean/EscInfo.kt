package com.torveren.library.bean

/**
 * The ESC info block; model is the controller string the device reports.
 */
data class EscInfo(
    var model: String = "",
    var hardware: String = "",
    var boot: String = "",
    var firmware: String = "",
    var uniquecode: String = ""
)
