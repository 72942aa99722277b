package com.pelralio.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sunmi.peripheral.printer.SunmiPrinterService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as Android launches it, behind the signature check (see ShadowMainActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainActivity.class, instrumentedPackages = "com.pelralio.pos")
public abstract class AppTestBase {
    static final String SN = "a1b2c3d4e5f60718";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    HttpServer server;

    /** Starts a server on 127.0.0.1 for the test and gives its base URL. */
    String serve(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers a request with the given text. */
    static void reply(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("hiper_pda", 0);
    }

    void launch(String host, boolean registered) {
        launch(host, registered, null);
    }

    void launch(String host, boolean registered, android.content.Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, SN);
        SharedPreferences.Editor e = prefs().edit().putBoolean("auto_done", true);
        if (host != null) e.putString("host", host);
        if (registered) e.putString("reg_code", ShadowMainActivity.TEST_LICENCE);
        e.commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = (WebView) field(activity, "webView");
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a background thread's toast. */
    static String waitToast(String prefix) throws InterruptedException {
        String t = toast();
        for (int i = 0; i < 600 && (t == null || !t.startsWith(prefix)); i++) {
            Thread.sleep(50);
            t = toast();
        }
        return t;
    }

    /** Calls the page bridge that MainActivity adds as window.android. */
    Object js(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    SunmiPrinterService printer() {
        return (SunmiPrinterService) field(activity, "printerService");
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view in the tree whose text starts with the given text, or null. */
    static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static TextView findText(Dialog d, String text) {
        return findText(d.getWindow().getDecorView(), text);
    }

    /** The dialog's visible text fields, in order. */
    static List<EditText> fields(Dialog d) {
        List<EditText> out = new ArrayList<>();
        for (View v : d.getWindow().getDecorView().getTouchables()) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog d, String text) {
        findText(d, text).performClick();
        idle();
    }

    /** Presses the dialog's positive button (its click arrives through the main looper). */
    static void ok(Dialog d) {
        ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The ⚙ button over the WebView. */
    View gear() {
        return ((ViewGroup) web.getParent()).getChildAt(1);
    }

    /** Opens the ⚙ menu and picks a row. */
    void menu(String row) {
        gear().performClick();
        click(dialog(), row);
    }
}
