package com.torveren.core.help

/**
 * Progress callbacks for a compression run: onStart, then onProgress percentages, then onFinish.
 */
interface IZipCallback {

    fun onStart()

    /**
     * 完成压缩
     *
     * @param success 成功
     */
    fun onFinish(success: Boolean)

    /**
     * 进度
     *
     * @param percentDone 完成百分比
     */
    fun onProgress(percentDone: Int)
}
