/*
 * Carries one snapshot of mutable readings and switch flags, with counts and flags as Int,
 * measured quantities as Float and one text field; as a data class, its equality and copy cover
 * every field.
 */
package com.torveren.core.bean

/**
 * Defaults are not all zero: gear and gearPosition start at 1, everything else at 0 or empty.
 */
data class Monitor(
    var rawByte3: Int = 0,
    var gear: Int = 1,
    var battery: Int = 0,
    var speed: Float = 0.0f,
    var voltage: Float = 0.0f,
    var current: Float = 0.0f,
    var temperature: Int = 0,
    var rawByte15: Int = 0,
    var tripDistance: Float = 0.0f,
    var odometer: Float = 0.0f,

    var registerZeroHex: String = "",
    var gearPosition: Int = 1,
    var headLightSw: Int = 0,
    var atmosphereLightSw: Int = 0,
    var cruiseControlSw: Int = 0,
    var bootMode: Int = 0,
    var metricInchSw: Int = 0,
    var lockSw: Int = 0
) {
    /**
     * Replaces the generated string, so a field added later is printed only if it is added here
     * too; all eighteen current fields appear.
     */
    override fun toString(): String {
        // Each piece ends in a separator space, so names from adjacent pieces never run together.
        return "Monitor(" +
                "rawByte3=$rawByte3, gear=$gear, battery=$battery, speed=$speed, voltage=$voltage, " +
                "current=$current, temperature=$temperature, rawByte15=$rawByte15, " +
                "tripDistance=$tripDistance, odometer=$odometer, registerZeroHex=$registerZeroHex, " +
                "gearPosition=$gearPosition, headLightSw=$headLightSw, atmosphereLightSw=$atmosphereLightSw, " +
                "cruiseControlSw=$cruiseControlSw, bootMode=$bootMode, metricInchSw=$metricInchSw, lockSw=$lockSw)"
    }
}
