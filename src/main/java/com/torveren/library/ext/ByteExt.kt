/*
 * Byte extensions that render a byte as hex or as bits, or read one bit; negative bytes show their
 * two's-complement bits.
 */
package com.torveren.library.ext

import java.util.Locale

object ByteExt {

    /**
     * 字节转换十六进制（不含空格）
     */
    fun Byte.toHexString(isUpper: Boolean = true): String {
        val str = StringBuilder("")
        // Masking with 0xFF keeps negative bytes in 0..255, so -1 gives "ff" rather than
        // "ffffffff".
        val num: Int = 0xFF and this.toInt()
        val hex = Integer.toHexString(num)
        // Pads single-digit results, so 10 gives "a" and becomes "0a".
        if (hex.length < 2) {
            str.append(0)
        }
        str.append(hex)
        return if (isUpper) {
            str.toString().toUpperCase(Locale.getDefault())
        } else {
            str.toString().toLowerCase(Locale.getDefault())
        }
    }

    /**
     * 字节转换二进制字符串
     */
    fun Byte.toBitString() =
        "${this.toInt() shr 7 and 1}${this.toInt() shr 6 and 1}" +
                "${this.toInt() shr 5 and 1}${this.toInt() shr 4 and 1}" +
                "${this.toInt() shr 3 and 1}${this.toInt() shr 2 and 1}" +
                "${this.toInt() shr 1 and 1}${this.toInt() and 1}"

    // 获取byte的8个补码
    fun Byte.getBoolArray(): ByteArray {
        val b = ByteArray(8)
        var value = this.toInt()
        for (i in 7 downTo 0) {
            // Fills from index 7 down, so index 0 holds the most significant bit: 5 gives
            // 0,0,0,0,0,1,0,1.
            b[i] = (value and 1).toByte()
            value = value shr 1
        }
        return b
    }

    /**
     * 获得指定索引处的值
     */
    fun Byte.getBit(bit: Int): Int {
        // Bit 0 is the least significant, so for the byte 6, getBit(1) returns 1.
        return (this.toInt() and (1 shl bit)) shr bit
    }
}
