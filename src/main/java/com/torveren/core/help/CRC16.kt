package com.torveren.core.help

/**
 * CRC-16/MODBUS: init 0xFFFF, reflected polynomial 0xA001, no final XOR. Frames carry the low
 * byte first.
 */
object CRC16 {

    /**
     * @param len number of bytes from offset that are covered
     * @return the 16-bit CRC in the low bits of an Int
     */
    fun MODBUS(data: ByteArray, offset: Int, len: Int): Int {
        var crc = 0xFFFF
        for (i in offset until offset + len) {
            crc = crc xor (data[i].toInt() and 0xFF)
            for (j in 0 until 8) {
                crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1
            }
        }
        return crc
    }
}
