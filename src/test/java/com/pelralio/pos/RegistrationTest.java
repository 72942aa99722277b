package com.pelralio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;

/** Job 6: registration by typed code, link and page; the real licence check refuses a wrong code. */
public class RegistrationTest extends AppTestBase {
    static final String WRONG = "ZC1.U046MTIzfHh8.c2lnbmF0dXJl";

    private Dialog typeCode(String code) {
        Dialog d = dialog();
        fields(d).get(0).setText(code);
        ok(d);
        return d;
    }

    @Test
    public void wrongCodeIsRefusedEverywhereAndStoresNothing() throws Exception {
        launch("127.0.0.1:8081", false);
        Dialog d = typeCode(WRONG);
        assertEquals("注册码错误，请联系供应商", toast());
        assertTrue(d.isShowing());

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zcbreg://reg?code=" + WRONG)));
        assertEquals("注册码无效或与本机不符", toast());
        assertEquals("false", js("applyLicense", WRONG));
        assertEquals("", prefs().getString("reg_code", ""));
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void goodCodeIsStoredClosesDialogAndLoadsHome() {
        launch("127.0.0.1:8081", false);
        Dialog d = typeCode(" " + ShadowMainActivity.TEST_LICENCE + " ");
        assertEquals("注册成功", toast());
        assertFalse(d.isShowing());
        assertEquals(ShadowMainActivity.TEST_LICENCE, prefs().getString("reg_code", ""));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://127.0.0.1:8081/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void registrationLinkAndPageRegisterAndLoadHome() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zcbreg://reg?code=" + ShadowMainActivity.TEST_LICENCE));
        launch("127.0.0.1:8081", false, link);
        assertEquals(ShadowMainActivity.TEST_LICENCE, prefs().getString("reg_code", ""));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://127.0.0.1:8081/", shadowOf(web).getLastLoadedUrl());

        prefs().edit().putString("reg_code", "").commit();
        assertEquals("true", js("applyLicense", ShadowMainActivity.TEST_LICENCE));
        assertEquals(ShadowMainActivity.TEST_LICENCE, prefs().getString("reg_code", ""));
    }

    @Test
    public void onlineRegistrationWithoutLicenceServerGetsNoLicence() throws Exception {
        launch("127.0.0.1:8081", false);
        click(dialog(), "在线注册");
        assertEquals("在线注册失败: 连不上服务器", waitToast("在线注册失败"));
        assertEquals("", prefs().getString("reg_code", ""));
    }

    @Test
    public void copyPutsMachineCodeOnClipboard() {
        launch("127.0.0.1:8081", false);
        click(dialog(), "复制机器码");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SN:" + SN, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("机器码已复制", toast());
    }
}
