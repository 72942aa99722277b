// Stand-in for the Sunmi printer library (a device; its library is served by no registry here).
package com.sunmi.peripheral.printer;

/** Told when the built-in printer service connects or goes away. */
public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
