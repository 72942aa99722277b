/*
 * Starts MainActivity through AppTestBase's launch(address, registered) and checks what the web
 * shell does. It checks the URL and header the WebView gets, its cookies, the settings menu
 * dialogs, and the WebChromeClient hooks for file input and page permissions. Everything is
 * observed through Robolectric shadows: the last loaded URL, the next started intent, the latest
 * dialog and toasts. The registered case is seen to carry ShadowMainActivity's test licence in a
 * cookie.
 */
package com.pelralio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.EditText;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2, 3, 7 and 15: the web shell, its server address, the update check and photo upload. */
public class ShellTest extends AppTestBase {

    @Test
    public void registeredLoadsSavedAddressWithDeviceHeaderAndCookiesAndClearsSession() {
        // A stale session cookie is planted before launch so the test can see that a fresh start
        // removes it.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8081/", "ASPSESSIONID=old");
        launch("127.0.0.1:8081", true);
        // An address with a port loads over plain http, with a trailing slash added.
        assertEquals("http://127.0.0.1:8081/", shadowOf(web).getLastLoadedUrl());
        assertEquals(SN, shadowOf(web).getLastAdditionalHttpHeaders().get("X-Device-HardwareId"));
        String cookies = CookieManager.getInstance().getCookie("http://127.0.0.1:8081/");
        // The serial is sent both as a request header and as a cookie, next to the device and
        // licence cookies.
        assertTrue(cookies, cookies.contains("wkdevhw=" + SN));
        assertTrue(cookies, cookies.contains("wkdev=DEV"));
        assertTrue(cookies, cookies.contains("wklc=" + ShadowMainActivity.TEST_LICENCE));
        assertTrue("fresh start clears the session", !cookies.contains("ASPSESSIONID"));

        // A new session cookie is set after start so that destroying the activity has something to
        // clear.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8081/", "ASPSESSIONID=new");
        activity.finish();
        controller.destroy();
        // String.valueOf turns a null getCookie, when no cookies are left at all, into text that
        // contains no session.
        assertTrue("exit clears the session", !String.valueOf(CookieManager.getInstance().getCookie("http://127.0.0.1:8081/")).contains("ASPSESSIONID"));
    }

    @Test
    public void hostNameLoadsOverHttps() {
        launch("precios.store.example", true);
        // A host name without a port is loaded over https instead.
        assertEquals("https://precios.store.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void unregisteredHidesShellAndAsksForRegistration() {
        launch("127.0.0.1:8081", false);
        // When unregistered, the WebView is hidden and never loads, and the registration dialog
        // shows the device serial.
        assertEquals(View.GONE, web.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertTrue(findText(dialog(), "软件注册") != null);
        assertTrue(findText(dialog(), "SN:" + SN) != null);
    }

    @Test
    public void settingsButtonShowsOnLoginOrErrorOnlyAndBackGoesBack() {
        launch("127.0.0.1:8081", true);
        View gear = gear();
        // The gear button shows once the login page has finished loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8081/login.asp");
        assertEquals(View.VISIBLE, gear.getVisibility());
        // onPageStarted comes before the finish, as in a real load, and another page hides the
        // gear.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:8081/venta.asp", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8081/venta.asp");
        assertEquals(View.GONE, gear.getVisibility());
        // After a load error, the following finish on the root URL must show the gear again.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://127.0.0.1:8081/");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8081/");
        assertEquals(View.VISIBLE, gear.getVisibility());

        // Two history entries make canGoBack true, so back must call goBack once rather than
        // finish the activity.
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8081/");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8081/venta.asp");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void networkSettingsSavesAddressAndReloadsButIgnoresEmpty() {
        launch("127.0.0.1:8081", true);
        menu("网络设置");
        AlertDialog d = (AlertDialog) dialog();
        ((EditText) findText(d, "127.0.0.1:8081")).setText("  ");
        ok(d);
        assertEquals("127.0.0.1:8081", prefs().getString("host", ""));

        menu("网络设置");
        d = (AlertDialog) dialog();
        ((EditText) findText(d, "127.0.0.1:8081")).setText("127.0.0.1:9090");
        ok(d);
        assertEquals("127.0.0.1:9090", prefs().getString("host", ""));
        assertEquals("http://127.0.0.1:9090/", shadowOf(web).getLastLoadedUrl());
        assertEquals("已保存", toast());
    }

    @Test
    public void updateCheckWithoutUpdateServerSaysSo() throws Exception {
        launch("127.0.0.1:8081", true);
        // The menu item is found by its full label, version included, so a version change breaks
        // this lookup.
        menu("检查更新 / Actualizar  (v1.0)");
        // The failure toast is waited for and matched by its prefix, since the result comes after
        // the click.
        assertEquals("检查更新失败：连不上更新服务器", waitToast("检查更新失败"));
    }

    @Test
    public void fileInputOpensChooserAndHandsPhotoOrPickedImageBackOrNullOnCancel() throws Exception {
        launch("127.0.0.1:8081", true);
        AtomicReference<Uri[]> got = new AtomicReference<>();
        // The callback records whatever Uri[] the activity hands back, or null.
        ValueCallback<Uri[]> cb = got::set;
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The camera intent is offered as the chooser's first extra option, and its output Uri
        // must use the app's FileProvider "images" path.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.pelralio.pos.fileprovider/images/" + out.getLastPathSegment(), out.toString());

        // Writes the two bytes that open a JPEG into the output, as if a photo had been taken.
        try (OutputStream os = activity.getContentResolver().openOutputStream(out)) { os.write(new byte[]{(byte) 0xFF, (byte) 0xD8}); }
        // OK with no data intent means the camera path, so the prepared output Uri comes back.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(out, got.get()[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, null);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // OK with a data Uri means a picked image, which is handed back as it is.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, got.get()[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, null);
        // A cancelled chooser must still answer the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(got.get());
    }

    @Test
    public void pageCameraRequestIsGrantedToTheServerOnly() {
        launch("127.0.0.1:8081", true);
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        AtomicReference<String[]> granted = new AtomicReference<>();
        // The same camera request comes first from the server's own origin and then from a foreign
        // one.
        for (String origin : new String[]{"http://127.0.0.1:8081", "http://192.0.2.9"}) {
            shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return asked; }
                @Override public void grant(String[] resources) { granted.set(resources); }
                @Override public void deny() { granted.set(new String[0]); }
            });
            // Runs posted main-thread work, in case the grant or deny is answered later.
            idle();
            // Only the server origin gets the one asked resource; the foreign origin is denied
            // with an empty array.
            assertEquals(origin, origin.endsWith("8081") ? 1 : 0, granted.get().length);
        }
    }
}
