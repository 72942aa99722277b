// Stand-in for the Sunmi printer library (a device; its library is served by no registry here).
package com.sunmi.peripheral.printer;

import android.content.Context;

/** Binds to the built-in printer: here the printer is always present and connects at once. */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        callback.onConnected(new SunmiPrinterService());
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
        callback.onDisconnected();
    }
}
