package com.torveren.core.help

import android.content.Context

/**
 * Byte and number conversions for the ESC frames. Multi-byte values are big-endian.
 */
object Convert {

    /**
     * Bit number bit of value, 0 or 1.
     */
    fun getBit(value: Int, bit: Int): Int = (value shr bit) and 1

    /**
     * Unsigned 16-bit value of two bytes, high byte first.
     */
    fun toUnSign(hi: Byte, lo: Byte): Int = ((hi.toInt() and 0xFF) shl 8) or (lo.toInt() and 0xFF)

    /**
     * Unsigned 32-bit value of four bytes, most significant first.
     */
    fun toUnSign(b0: Byte, b1: Byte, b2: Byte, b3: Byte): Long =
        ((toUnSign(b0, b1).toLong()) shl 16) or toUnSign(b2, b3).toLong()

    /**
     * Signed 16-bit value of two bytes, high byte first.
     */
    fun toSign(hi: Byte, lo: Byte): Int = toUnSign(hi, lo).toShort().toInt()

    /**
     * Upper-case hex, one space between bytes, e.g. "AB 00 19".
     */
    fun toHexString(bytes: ByteArray): String =
        bytes.joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }

    /**
     * Rounds half up to one decimal, e.g. 0.47 gives 0.5 and 0.44 gives 0.4.
     */
    fun addHalf(value: Double): Double = Math.floor(value * 10 + 0.5) / 10

    /**
     * The two bytes of a register value, high byte first unless littleEndian. The value is taken
     * as unsigned (0 to 65535) unless unsigned is false; the two bytes are the same either way.
     */
    fun toBytes(value: Short, littleEndian: Boolean = false, unsigned: Boolean = true): ByteArray {
        val v = if (unsigned) value.toInt() and 0xFFFF else value.toInt()
        val hi = (v shr 8).toByte()
        val lo = v.toByte()
        return if (littleEndian) byteArrayOf(lo, hi) else byteArrayOf(hi, lo)
    }

    /**
     * Pixels to scaled pixels, rounded.
     */
    fun px2sp(context: Context, px: Float): Int =
        (px / context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
}
