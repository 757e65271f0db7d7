/*
 * Wraps one mutable text field that toString prints after an "Info:" label.
 */
package com.torveren.core.bean

data class BatInfo(
    var info: String = ""
) {
    override fun toString(): String {
        return "Info: $info"
    }
}
