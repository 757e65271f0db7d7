package com.torveren.library.myenum

/**
 * The BLE client behind Core. EasyBle is the engine of com.torveren.core (MyService).
 */
enum class ClientMode {
    EasyBle
}
