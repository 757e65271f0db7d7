/*
 * Holds five mutable text fields, each defaulting to empty, so an instance can be built first and
 * filled in later.
 */
package com.torveren.core.bean

// --- ESCInfo 資料類 ---
data class EscInfo(
    var controller: String = "",
    var hardware: String = "",
    var firmware: String = "",
    var boot: String = "",
    var uniquecode: String = ""
) {
    /**
     * The output has no class name, unlike the generated form, and labels uniquecode as
     * UniqueCode.
     */
    override fun toString(): String {
        return "Controller: $controller, Hardware: $hardware, Firmware: $firmware, Boot: $boot, UniqueCode: $uniquecode"
    }
}
