/*
 * Copies a bundled asset to a file through StreamExt.saveTo, returning false instead of throwing
 * when the asset cannot be opened.
 */
package com.torveren.library.ext

import android.content.res.AssetManager
import com.torveren.library.ext.StreamExt.saveTo
import java.io.File

object FileExt {

    /**
     * 复制assets文件到dest
     */
    fun AssetManager.copyAssetsFile(assetName: String, dest: File): Boolean =
        try {
            open(assetName).saveTo(dest.path)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
}
