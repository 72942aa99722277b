// Stand-in for the Sunmi printer library (a device; its library is served by no registry here).
package com.sunmi.peripheral.printer;

/** Binding to the printer service failed. */
public class InnerPrinterException extends Exception {
}
