package com.torveren.library.myenum

enum class ConnectStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    // The device answered the login with a wrong-password reply.
    PWD_FAILED,
    // The device did not answer the login password at all.
    PWD_TIMEOUT,
    CONNECT_FAIL_TYPE_NOT_DEVICE,
    CONNECTION_ERROR,
    CONNECTION_TIMEOUT__MORE_20_SECONDS
}
