/*
 * Builds a directory path for the app, on app-specific external storage when it is mounted and in
 * internal storage otherwise, and creates the directory if it is missing.
 */
package com.torveren.epowerfun.widget

import android.content.Context
import android.os.Environment
import android.util.Log

import com.blankj.utilcode.util.FileUtils

import java.io.File

/**
 * File Helper
 */
object FileHelper {
    fun getFilePath(ctx: Context, dir: String, fileName: String = ""): String {
        val filePath: String
        val state: String = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED == state) {
            filePath = ctx.getExternalFilesDir(dir)?.path ?: ""
        } else {
            filePath = ctx.filesDir.toString() + File.separator + dir
        }
        val saveDir = File(filePath)
        if (FileUtils.createOrExistsDir(saveDir)) {
            Log.d("App", "Dir Create: ${saveDir.absoluteFile}")
        }
        // An empty fileName gives the directory path ending in a slash.
        return if (fileName.isEmpty()) "$filePath/" else "$filePath/$fileName"
    }
}
