/*
 * Unlike the AppTestBase tests, builds MainActivity directly, so its own signature check runs
 * against the test APK. The test expects the blocking dialog with its exact title, message and
 * single exit button. Pressing that button must finish the activity.
 */
package com.pelralio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the real signature check refuses an APK not signed by the maker. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void unsignedApkShowsLicenceErrorAndExitFinishes() {
        // setup() runs create, start and resume, so the check and its dialog happen during
        // startup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(AppTestBase.findText(d, "授权错误") != null);
        assertEquals("本程序未经授权（签名校验失败），无法运行。", ((ShadowAlertDialog) shadowOf(d)).getMessage().toString());
        assertEquals("退出", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicks the positive button, the only way out the dialog offers.
        AppTestBase.ok(d);
        assertTrue(activity.isFinishing());
    }
}
