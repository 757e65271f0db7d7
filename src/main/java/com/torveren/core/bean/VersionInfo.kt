/*
 * Mutable version record whose five String fields all default to empty strings.
 */
package com.torveren.core.bean

data class VersionInfo(
    var version: String = "",
    var url: String = "",
    var code: String = "",
    var readmeEn: String = "",
    var readmeCn: String = ""
)
