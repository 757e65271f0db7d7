package com.torveren.library.ext

import java.io.File
import java.io.InputStream

object StreamExt {

    /**
     * Writes the whole stream to path, replacing any file there, and closes the stream. False when
     * it could not be read or written.
     */
    fun InputStream.saveTo(path: String): Boolean {
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            use { input -> file.outputStream().use { input.copyTo(it) } }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
