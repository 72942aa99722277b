package com.pelralio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 4, 5, 10 and 11: the offline cashier, its settings, the catalogue and the employees. */
public class OfflineTest extends AppTestBase {
    static final String PAGE = "file:///android_asset/offline_pos.html";

    private void enterOffline(String password) {
        menu("离线收银设置");
        click(dialog(), "进入离线收银");
        if (password != null) {
            Dialog pw = dialog();
            fields(pw).get(0).setText(password);
            ok(pw);
        }
    }

    @Test
    public void offlineNeedsTheDaysPasswordAndThePageIsInTheAssets() throws Exception {
        launch("127.0.0.1:8081", true);
        prefs().edit().putInt("off_pwd_m", 2).putInt("off_pwd_d", 3).commit();
        Calendar c = Calendar.getInstance();
        String today = String.format(Locale.US, "%02d%02d", c.get(Calendar.MONTH) + 3, c.get(Calendar.DAY_OF_MONTH) + 3);

        enterOffline("0000");
        assertEquals("密码错误", toast());
        assertEquals("http://127.0.0.1:8081/", shadowOf(web).getLastLoadedUrl());

        enterOffline(today);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(activity.getAssets().open("offline_pos.html").read() > 0);
    }

    @Test
    public void withPasswordOffOfflineLoadsAtOnceAndUnregisteredAsksToRegister() throws Exception {
        launch("127.0.0.1:8081", true);
        prefs().edit().putBoolean("off_pwd_on", false).commit();
        enterOffline(null);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        prefs().edit().putString("reg_code", "").commit();
        web.loadUrl("http://127.0.0.1:8081/");
        js("openOffline");
        idle();
        assertTrue(findText(dialog(), "软件注册") != null);
        assertEquals("http://127.0.0.1:8081/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void offlineSettingsSaveSwitchAndOffsets() {
        launch("127.0.0.1:8081", true);
        menu("离线收银设置");
        Dialog d = dialog();
        click(d, "密码规则 ▾");
        assertTrue(findText(d, "今日密码预览: ") != null);
        ((CheckBox) findText(d, "离线收银需要密码")).setChecked(false);
        fields(d).get(0).setText("5");   // 月+
        fields(d).get(1).setText("7");   // 日+
        ok(d);
        assertFalse(prefs().getBoolean("off_pwd_on", true));
        assertEquals(5, prefs().getInt("off_pwd_m", 1));
        assertEquals(7, prefs().getInt("off_pwd_d", 1));
        assertEquals("已保存", toast());
    }

    @Test
    public void catalogueDownloadsEveryPageAndLooksCodesUpOffline() throws Exception {
        launch("127.0.0.1:8081", true);
        String base = serve(ex -> {
            String q = ex.getRequestURI().getQuery();
            int limit = Integer.parseInt(q.replaceAll(".*limit=(\\d+).*", "$1"));
            int offset = Integer.parseInt(q.replaceAll(".*offset=(\\d+).*", "$1"));
            StringBuilder rows = new StringBuilder();
            for (int i = offset; i < Math.min(650, offset + limit); i++) {
                String bar = i == 640 ? "" : "84100" + (10000 + i);
                rows.append(i).append('\t').append(bar).append("\t商品").append(i).append("\tProducto ").append(i)
                        .append('\t').append(i).append(".50\t1\t0\t20271231\r\n");
            }
            reply(ex, rows.toString());
        });
        assertEquals("{\"ok\":true,\"total\":650}", js("downloadProducts", base.substring("http://".length())));
        server.stop(0);

        JSONObject p = new JSONObject((String) js("lookupProduct", "8410010420"));
        assertEquals("Producto 420", p.getString("nombre_es"));
        assertEquals("420.50", p.getString("precio"));
        assertEquals("640", new JSONObject((String) js("lookupProduct", "640")).getString("barra"));
        assertEquals("null", js("lookupProduct", "0000"));
        JSONObject failed = new JSONObject((String) js("downloadProducts", base));
        assertFalse(failed.getBoolean("ok"));
        assertTrue(failed.has("err"));
    }

    @Test
    public void employeesComeAsTheServerGivesThemOrErr() throws Exception {
        launch("127.0.0.1:8081", true);
        String emps = "[{\"id\":\"1\",\"nombre\":\"Ana\"}]";
        String base = serve(ex -> reply(ex, ex.getRequestURI().getPath().equals("/api/emps") ? emps : "?"));
        assertEquals(emps, js("downloadEmps", base + "/"));
        server.stop(0);
        assertTrue(((String) js("downloadEmps", base)).startsWith("err:"));
    }
}
