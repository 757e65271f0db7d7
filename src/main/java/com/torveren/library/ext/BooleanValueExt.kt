/*
 * Maps a Boolean to 1 for true and 0 for false.
 */
package com.torveren.library.ext

object BooleanValueExt {

    fun Boolean.int_() =
        if (this) {
            1
        } else {
            0
        }
}
