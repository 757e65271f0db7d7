/*
 * Reads a sectioned key=value text file into a map of section name to Properties, serves typed
 * reads and edits from that map, and rewrites the whole file on save. Parsing happens once, in the
 * constructor, line by line through parseLine, with curProperty tracking the section being filled.
 * Nothing reaches disk until save is called.
 */
package com.torveren.core.help

import android.content.Context

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Properties

class IniFile @JvmOverloads constructor(ctx: Context, private val filename: String, assets: Boolean = false, path: String = "") {

    /**
     * The map keeps insertion order, so save writes sections in the order they were read or added,
     * while keys inside a section follow Properties' hash order.
     */
    var sections: MutableMap<String, Properties> = mutableMapOf()
    /**
     * This is null until the first header, so key=value lines before any header are dropped.
     */
    @Transient
    private var curProperty: Properties? = null

    // A "[name]" line opens a new section; "key=value" lines fill the current one
    private fun parseLine(line: String) {
        val readline: String = line.trim { it <= ' ' }
        // Only a whole bracketed line counts as a header, so "[dev]" names section dev. A repeated
        // header replaces the earlier section with an empty one, and its keys are lost.
        if (Regex("\\[.*]").matches(readline)) {
            curProperty = Properties()
            sections[readline.replaceFirst(Regex("\\[(.*)]"), "$1")] = curProperty as Properties
        } else if (Regex(".*=.*").matches(readline) && null != curProperty) {
            // The line is split at the first '=', so "a=b=c" gives key a and value b=c. Both sides
            // are trimmed, and a repeated key keeps its last value.
            val index: Int = readline.indexOf('=')
            val key: String = readline.substring(0, index).trim { it <= ' ' }
            val value: String = readline.substring(index + 1).trim { it <= ' ' }
            curProperty!!.setProperty(key, value)
        }
    }

    fun getInteger(section: String, name: String): Int? {
        val value = getString(section, name)
        return if (null != value) {
            // toInt throws NumberFormatException for text such as "1.5". Only a missing section or
            // key gives null.
            value.toInt()
        } else {
            null
        }
    }

    fun getInteger(section: String, name: String, defValue: Int): Int {
        val value = getString(section, name)
        return if (null != value) {
            value.toInt()
        } else {
            defValue
        }
    }

    fun getFloat(section: String, name: String): Float? {
        val value = getString(section, name)
        return if (null != value) {
            value.toFloat()
        } else {
            null
        }
    }

    fun getBoolean(section: String, name: String, defValue: Boolean): Boolean {
        val value = getString(section, name)
        return if (null != value) {
            // toBoolean is true only for "true" in any letter case, so "1" or "yes" reads as
            // false.
            value.toBoolean()
        } else {
            defValue
        }
    }

    fun getCount(section: String): Int? {
        // The section must exist, because a missing one throws NullPointerException rather than
        // returning null.
        return sections[section]!!.size
    }

    fun getSection(section: String): Boolean {
        return sections[section] != null
    }

    fun getString(section: String, name: String): String? {
        val properties = sections[section]
        return if (null != properties) {
            properties.getProperty(name)
        } else {
            null
        }
    }

    fun getString(section: String, name: String, defValue: String): String {
        val properties = sections[section]
        return if (null != properties) {
            // An empty stored value is returned as it is, and the default applies only when the
            // key is absent.
            properties.getProperty(name) ?: defValue
        } else {
            defValue
        }
    }

    fun getString(section: String, index: Int): String? {
        val properties = sections[section]
        return if (null != properties) {
            // Indexes 0 to 3 read item1 to item4, and 4 to 7 read controller, hardware, firmware
            // and datetime. Any other index gives null.
            when (index) {
                0 -> {
                    properties.getProperty("item1")
                }
                1 -> {
                    properties.getProperty("item2")
                }
                2 -> {
                    properties.getProperty("item3")
                }
                3 -> {
                    properties.getProperty("item4")
                }
                4 -> {
                    properties.getProperty("controller")
                }
                5 -> {
                    properties.getProperty("hardware")
                }
                6 -> {
                    properties.getProperty("firmware")
                }
                7 -> {
                    properties.getProperty("datetime")
                }
                else -> null
            }
        } else {
            null
        }
    }

    fun putValue(section: String, name: String, value: String): Boolean {
        var properties: Properties? = sections[section]
        // The section is created on first use, so the result is always true.
        if (null == properties) {
            properties = Properties()
            sections[section] = properties
        }
        properties.setProperty(name, value)
        return true
    }

    fun remove(section: String) {
        sections.remove(key = section)
    }

    fun remove(section: String, key: String) {
        val properties = sections[section]
        properties?.remove(key)
    }

    /**
     * Returns false when the file could not be written.
     */
    fun save(): Boolean {
        try {
            // This always writes to filename as given, truncating it first. With assets true, that
            // can differ from the file that was read.
            val bw = BufferedWriter(FileWriter(filename))
            if (sections.isEmpty()) {
                bw.flush()
                bw.close()
                return true
            }
            for (key: String in sections.keys) {
                val properties: Properties? = sections[key]
                // Every section gets a header even when it is empty, so empty sections survive a
                // save and reload.
                bw.write("[$key]")
                bw.newLine()
                if (null != properties && properties.isNotEmpty()) {
                    for (item in properties.keys) {
                        val keyString: String = item as String
                        val valueString: String? = properties.getProperty(keyString)
                        bw.write("$keyString=")
                        bw.write(valueString)
                        bw.newLine()
                    }
                }
            }
            bw.flush()
            bw.close()
            return true
        } catch (exception: Exception) {
            exception.printStackTrace()
            return false
        }
    }

    /**
     * This runs after the property initializers above it, so sections is already an empty map when
     * parsing fills it.
     */
    init {
        val databasePath: String = ctx.filesDir.toString() + "/database/"
        try {
            val br: BufferedReader
            // When assets is false, filename is opened as given. Otherwise path is prefixed with
            // no separator added, or files/database/ is used when path is empty.
            if (!assets) {
                val input = FileInputStream(filename)
                br = BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8))
            } else {
                var input: FileInputStream? = null
                if (path.isNotEmpty()) {
                    input = FileInputStream(path + filename)
                } else {
                    input = FileInputStream(databasePath + filename)
                }
                br = BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8))
            }
            var line: String? = null
            while (null != br.readLine().also { line = it }) {
                parseLine(line!!)
            }
            br.close()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}
