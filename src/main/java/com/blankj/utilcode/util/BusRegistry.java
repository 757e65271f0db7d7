// Registers the app's @BusUtils.Bus handlers at start, the table utilcode's Gradle bus plugin would generate.
package com.blankj.utilcode.util;

/**
 * BusUtils finds no handler by itself: every @BusUtils.Bus method of the build is listed here and
 * must be registered before its class is first passed to BusUtils.register. Handlers of one tag
 * run in the order listed.
 */
public final class BusRegistry {

    /**
     * Class names are passed as text; nothing here checks that the class exists.
     */
    private static final String SERVICE = "com.torveren.core.MyService";
    private static final String CORE = "com.torveren.library.Core";

    /**
     * Read and set only under the class lock of registerAll, so the table is added at most once,
     * even across threads.
     */
    private static boolean registered = false;

    private BusRegistry() {
    }

    /**
     * Later calls return at once; the first call adds every entry in the order written.
     */
    public static synchronized void registerAll() {
        if (registered) return;
        // Set before any registration, so if a registration throws, a later call adds nothing.
        registered = true;

        // Handlers on the service class are registered sticky (true); those on the other class are
        // not. paramType is a class name, a primitive name, or empty when there is no parameter.
        sticky("TagBleScan", SERVICE, "onBleScan", "boolean");
        sticky("TagBleConnect", SERVICE, "onBleConnect", "com.torveren.core.bean.NameAndPwd");
        sticky("TagBleSetPwd", SERVICE, "onBleSetPwd", "java.lang.String");
        sticky("TagBleSetName", SERVICE, "onBleSetName", "java.lang.String");
        // Core first: it reports why the link is dropped before MyService reports the drop.
        bus("TagBleDisconnect", CORE, "onBleDisconnect", "int");
        // TagBleDisconnect is the only tag with two handlers: a non-sticky one on Core and a
        // sticky one on the service.
        sticky("TagBleDisconnect", SERVICE, "onBleDisconnect", "int");
        sticky("HandlerAtTimeout", SERVICE, "onAtTimeout", "");
        sticky("HandlerParsing", SERVICE, "onParsing", "no.nordicsemi.android.ble.data.Data");
        sticky("HandlerBle", SERVICE, "onParsingBle", "no.nordicsemi.android.ble.data.Data");
        sticky("HandlerMonitor", SERVICE, "onBusMonitor", "");
        sticky("HandlerWait", SERVICE, "onBusWait", "");
        sticky("HandlerTimeout", SERVICE, "onBusTimeout", "");
        sticky("HandlerTestStart", SERVICE, "onBusTestStart", "");
        sticky("HandlerTestStop", SERVICE, "onBusTestStop", "");
        // The same method names appear on both classes under different tags, e.g. onGetEscInfo
        // takes no parameter under TagServiceGetEscInfo and takes an EscInfo under
        // TagActivityGetEscInfo.
        sticky("TagServiceGetEscInfo", SERVICE, "onGetEscInfo", "");
        sticky("TagServiceSetParams", SERVICE, "onSetParams", "com.torveren.core.bean.SetParams");
        sticky("TagServiceGetFirmwares", SERVICE, "onGetFirmwares", "");
        sticky("StartUpdateFirmware", SERVICE, "onStartFwUpdate", "java.lang.String");
        sticky("TagServiceStopFirmware", SERVICE, "onStopFirmware", "");
        sticky("TagServiceStartGetParams", SERVICE, "onStartGetParams", "");
        sticky("TagServiceStopGetParams", SERVICE, "onStopGetParams", "");
        sticky("TagServiceSetMonitor", SERVICE, "onSetMonitor", "com.torveren.core.bean.SetMonitor");
        sticky("TagServiceSetSettings", SERVICE, "onSetSettings", "com.torveren.core.bean.SetSettings");
        sticky("TagServiceStartMonitoring", SERVICE, "onStartMonitoring", "");
        sticky("TagServiceStopMonitoring", SERVICE, "onStopMonitoring", "");
        sticky("WaitFirmware", SERVICE, "onWaitFw", "");
        sticky("TagServiceSetMtu", SERVICE, "onSetMtu", "boolean");
        sticky("TagServiceSeekbarChange", SERVICE, "onSeekbarEnabled", "boolean");
        sticky("TagServiceGetBatInfo", SERVICE, "onGetBatInfo", "");

        // Every handler from here to the end is on the other class and not sticky.
        bus("TagBleFound", CORE, "onBleFound", "no.nordicsemi.android.support.v18.scanner.ScanResult");
        bus("TagBleConnecting", CORE, "onBleConnecting", "");
        bus("TagBleConnected", CORE, "onBleConnected", "com.torveren.core.bean.NameAndPwd");
        bus("TagBleDisconnected", CORE, "onBleDisconnected", "java.lang.String");
        bus("TagBleFailed", CORE, "onBleFailed", "int");
        bus("TagActivityTooFast", CORE, "onTooFast", "");
        bus("TagActivityBleSetPwd", CORE, "onSetPwd", "boolean");
        bus("TagActivityBleSetName", CORE, "onSetName", "boolean");
        bus("TagActivityGetMonitoring", CORE, "onGetMonitoring", "com.torveren.core.bean.Monitor");
        bus("TagActivityGetMonitoring2", CORE, "onGetMonitoring2", "com.torveren.core.bean.Monitor2");
        bus("TagActivityParamChange", CORE, "onParamChange", "com.torveren.core.bean.ParamChange");
        bus("TagActivityGetEscInfo", CORE, "onGetEscInfo", "com.torveren.core.bean.EscInfo");
        // The raw type java.util.List is given, with no element type.
        bus("TagActivityGetFirmwares", CORE, "onGetFirmwares", "java.util.List");
        bus("UpdateFirmwarePercent", CORE, "onFwPercent", "int");
        bus("UpdateFirmwareSuccessfully", CORE, "onFwSuccess", "");
        bus("UpdateFirmwareFailed", CORE, "onFwFail", "");
        bus("UpdateFirmwareUnzipFailed", CORE, "onFwUnzipFail", "");
    }

    private static void sticky(String tag, String className, String funName, String paramType) {
        // An empty paramType also gives an empty parameter name; otherwise the parameter is named
        // data. Every entry uses thread mode POSTING and priority 0.
        BusUtils.registerBus4Test(tag, className, funName, paramType, paramType.isEmpty() ? "" : "data", true, "POSTING", 0);
    }

    private static void bus(String tag, String className, String funName, String paramType) {
        // Same as sticky, with the sticky flag false.
        BusUtils.registerBus4Test(tag, className, funName, paramType, paramType.isEmpty() ? "" : "data", false, "POSTING", 0);
    }
}
