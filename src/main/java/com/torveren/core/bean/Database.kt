/*
 * Groups four immutable strings, paired as a path and a file for each of two targets, with no
 * defaults.
 */
package com.torveren.core.bean

data class Database(
    val dbPath: String,
    val dbFile: String,
    val iniPath: String,
    val iniFile: String
) {
    override fun toString(): String {
        return "Database(dbPath=$dbPath, dbFile=$dbFile, iniPath=$iniPath, iniFile=$iniFile)"
    }
}
