/*
 * Turns a SetParams into a 16-bit value and sends it as a data frame to the register at address.
 * The mode decides how the value is encoded. Modes 0 and 1 patch a single bit of registerZero.
 * Modes 2 to 6 send the value truncated to a Short. Mode 7 sends it through a different byte
 * conversion. Any other mode sends nothing. It is meant to run only after the ping sent by
 * SetParamsRunnable.
 */
package com.torveren.core

import com.blankj.utilcode.util.LogUtils
import com.torveren.core.help.Convert

class SetParamsWriteRunnable(private val outer: SetParamsRunnable) : Runnable {
    override fun run() {
        with(outer.service) {
            with(outer.params) {
                val code: Short
                when (mode) {
                    0, 1 -> {
                        // Replace one bit of register_zero with the new value and set bit 11
                        val b = registerZero and (1 shl bit).inv() or (value.toInt() shl bit) or 0x800
                        // Worked example: with registerZero 0x0005, bit 1 and value 1, clearing
                        // bit 1 gives 0x0005, setting it gives 0x0007, and adding bit 11 gives
                        // 0x0807.
                        code = b.toShort()
                        val bytes = Convert.toBytes(code)
                        LogUtils.w("write bit address: $address  registerZero: $registerZero  value: $value    b: $b")
                        sendDataFrame(1, 0x0010, address, bytes, true)
                    }
                    2, 3, 4, 5, 6 -> {
                        // Values outside the Short range keep only their low 16 bits.
                        code = value.toInt().toShort()
                        val bytes = Convert.toBytes(code)
                        sendDataFrame(1, 0x0010, address, bytes, true)
                    }
                    7 -> {
                        LogUtils.d("复位服务里程")
                        code = value.toInt().toShort()
                        val bytes = Convert.toBytes(code, false, true)
                        sendDataFrame(1, 0x0010, address, bytes, true)
                    }
                }
            }

        }

    }

}
