/*
 * Gson model for a JSON object whose "parameter" array becomes a list of Parameter entries, each
 * JSON key mapping by name through SerializedName.
 */
package com.torveren.core.bean

import com.google.gson.annotations.SerializedName

data class Params(
    @SerializedName("parameter")
    var parameter: List<Parameter> = listOf()
) {
    /**
     * Every constructor argument has a default, so Kotlin provides a no-argument constructor and
     * keys missing from the JSON keep zero, empty-string or empty-list values. The min, opv and
     * step fields take fractional numbers while max and now are integers. The value field is a
     * read-only list, but values can be changed after parsing.
     */
    data class Parameter(
        @SerializedName("address")
        var address: Int = 0,
        @SerializedName("bit")
        var bit: Int = 0,
        @SerializedName("max")
        var max: Int = 0,
        @SerializedName("min")
        var min: Double = 0.0,
        @SerializedName("mode")
        var mode: Int = 0,
        @SerializedName("name")
        var name: String = "",
        @SerializedName("no")
        var no: Int = 0,
        @SerializedName("now")
        var now: Int = 0,
        @SerializedName("opv")
        var opv: Double = 0.0,
        @SerializedName("real")
        var real: Int = 0,
        @SerializedName("step")
        var step: Double = 0.0,
        @SerializedName("unit")
        var unit: String = "",
        @SerializedName("value")
        var value: List<String> = listOf(),
        @SerializedName("values")
        var values: MutableList<String> = ArrayList()
    )
}
