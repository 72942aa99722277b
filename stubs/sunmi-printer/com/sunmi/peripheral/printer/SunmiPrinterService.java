// Stand-in for the Sunmi printer library (a device; its library is served by no registry here).
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in printer. In place of paper it keeps, in order, what it is sent: a Bitmap for each
 * image, a String for each text, and "init", "align:N", "locate", "wrap:N", "output" for the
 * commands. The callback arguments are unused (every caller passes null).
 */
public class SunmiPrinterService {
    public final List<Object> paper = new ArrayList<>();

    public void printerInit(Object callback) { paper.add("init"); }

    public void setAlignment(int alignment, Object callback) { paper.add("align:" + alignment); }

    public void labelLocate() { paper.add("locate"); }

    public void printBitmap(Bitmap bitmap, Object callback) { paper.add(bitmap); }

    public void lineWrap(int lines, Object callback) { paper.add("wrap:" + lines); }

    public void labelOutput() { paper.add("output"); }

    public void printText(String text, Object callback) { paper.add(text); }
}
