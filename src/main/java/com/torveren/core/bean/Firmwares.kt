/*
 * An immutable record of four text values, each defaulting to empty.
 */
package com.torveren.core.bean

data class Firmwares(
    val model: String = "",
    val hardware: String = "",
    val firmware: String = "",
    val boot: String = "",
) {
    /**
     * Matches the generated data class format exactly.
     */
    override fun toString(): String {
        return "Firmwares(model=$model, hardware=$hardware, firmware=$firmware, boot=$boot)"
    }
}
