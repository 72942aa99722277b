package com.pelralio.pos;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-only: lets tests begin behind the APK signature check and accept one licence code that
 * only the tests know. Every other code still goes through the real verifyLicense.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    static final String TEST_LICENCE = "ZC1.tests-only.licence";

    @RealObject private MainActivity real;

    @Implementation
    protected boolean verifyApkSignature() {
        return true;
    }

    @Implementation
    protected boolean verifyLicense(String code, String machineCode) {
        return TEST_LICENCE.equals(code) || reflector(Real.class, real).verifyLicense(code, machineCode);
    }

    @ForType(MainActivity.class)
    interface Real {
        @Direct
        boolean verifyLicense(String code, String machineCode);
    }
}
