package com.pelralio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

/** Jobs 9, 12, 13 and 14: what window.android gives a page. */
public class BridgeTest extends AppTestBase {
    @Test
    public void receiptReachesPrinterAndWithoutPrinterSaysNotConnected() throws Exception {
        launch("127.0.0.1:8081", true);
        js("printReceipt", "TICKET\n1 x Pan 1,20\nTOTAL 1,20");
        assertEquals(Arrays.asList("init", "TICKET\n1 x Pan 1,20\nTOTAL 1,20", "wrap:4"), printer().paper);
        assertEquals("小票已打印", toast());

        InnerPrinterManager.getInstance().unBindService(activity, (InnerPrinterCallback) field(activity, "printerCallback"));
        js("printReceipt", "TICKET");
        assertEquals("打印机未连接", toast());
    }

    @Test
    public void pageHelpersGiveDeviceAndServerFacts() throws Exception {
        launch("127.0.0.1:8081", true);
        assertEquals(SN, js("getSN"));
        assertEquals("127.0.0.1:8081", js("getServerHost"));
        assertTrue(((String) js("getDate")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm.getConnectionInfo()).setInetAddress(java.net.InetAddress.getByName("192.0.2.15"));
        assertEquals("192.0.2.15", js("getIP"));
    }

    @Test
    public void httpGetAndPostForThePageAndTheirErrors() throws Exception {
        String base = serve(ex -> reply(ex, ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        launch(base.substring("http://".length()), true);
        assertEquals("GET /api/ping?a=1 ", js("httpGet", base + "/api/ping?a=1"));
        assertEquals("POST /api/save x=1&y=%C3%B1", js("httpPost", base + "/api/save", "x=1&y=%C3%B1"));
        prefs().edit().putString("host", "127.0.0.1:8081").commit();
        assertTrue(((String) js("httpGet", base + "/api/ping")).startsWith("{\"err\":"));
        assertTrue(((String) js("httpPost", base + "/api/save", "x=1")).startsWith("{\"err\":"));
        prefs().edit().putString("host", base.substring("http://".length())).commit();
        server.stop(0);
        assertTrue(((String) js("httpGet", base + "/api/ping")).startsWith("{\"err\":"));
        assertTrue(((String) js("httpPost", base + "/api/save", "x=1")).startsWith("{\"err\":"));
    }

    @Test
    public void beepPlaysShortTone() throws Exception {
        launch("127.0.0.1:8081", true);
        js("beep");
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(0).type());
    }
}
