/*
 * Integer codes for language choice, with AUTO as 0.
 */
package com.torveren.core.help

object Lang {
    const val AUTO: Int = 0
    const val EN: Int = 1
    const val CHS: Int = 2
    const val CHT: Int = 3
}
