/*
 * Keeps one shared Netty heap buffer that collects incoming bytes with append and hands them out
 * from the front through take or release. After each read the consumed bytes are discarded, so
 * unread data starts again at index 0.
 */
package com.torveren.core.help

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled

class DataBuffer {

    companion object {
        private val instanceLazy: Lazy<DataBuffer> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DataBuffer() }

        fun getInstance(): DataBuffer {
            return instanceLazy.value
        }
    }

    /**
     * Starts with a capacity of 1024 bytes.
     */
    var buffer: ByteBuf = Unpooled.buffer(1024)
        private set

    fun append(data: ByteArray) {
        if (data.isNotEmpty() && buffer.isWritable) {
            //可写方可写入
            buffer.writeBytes(data)
        }
    }

    fun getSize() = buffer.readableBytes()

    fun getAll(): ByteArray {
        // Returns the whole backing array, not just the readable bytes.
        return if (buffer.hasArray()) buffer.array() else byteArrayOf()
    }

    fun init() {
        buffer.clear()
        // 将所有项设置为零
        buffer.setZero(0, buffer.capacity())
    }

    fun take(len: Int): ByteArray {
        // Returns an empty array when fewer than len bytes are readable.
        if (buffer.hasArray() && getSize() >= len && buffer.isReadable) {
            val d = ByteArray(len).also { buffer.readBytes(it) }
            buffer.discardReadBytes()
            return d
        }
        return byteArrayOf()
    }

    fun release(len: Int) {
        if (buffer.hasArray() && getSize() >= len && buffer.isReadable) {
            //可读才读取方便释放
            buffer.readBytes(len)
            buffer.discardReadBytes()
        }
    }
}
