/*
 * Data class pairing an index and name with an optional value.
 */
package com.torveren.core.bean

data class MyItem(
    var index: Int,
    var name: String,
    var value: String = ""
)
