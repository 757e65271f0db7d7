package com.torveren.library.ext

import java.text.DecimalFormat

object ValueExt {

    /**
     * Formats value with a DecimalFormat pattern such as "0.0".
     */
    fun df(value: Number, pattern: String): String = DecimalFormat(pattern).format(value)
}
