package com.torveren.library.bean

/**
 * Live values of one status frame. Distances in km or miles, as the device reports them.
 */
data class Monitor(
    var speed: Float = 0f,
    var electricity: Int = 0,
    var voltage: Float = 0f,
    var current: Float = 0f,
    var power: Float = 0f,
    var escTemperature: Int = 0,
    var mileage: Float = 0f,
    var totalMileage: Float = 0f
)
