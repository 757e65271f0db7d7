/*
 * Callback taking a ModelParamsSb and a progress value; the default body does nothing.
 */
package com.torveren.epowerfun.base

import com.torveren.epowerfun.model.ModelParamsSb

interface SeekListener {
    fun onChanged(data: ModelParamsSb, progress: Int) {}
}
