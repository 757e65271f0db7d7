/*
 * The two scan states reported through onScanStatusChanged.
 */
package com.torveren.library.myenum

enum class ScanStatus {
    Scanning,
    Stopped
}
