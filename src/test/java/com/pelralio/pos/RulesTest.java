/*
 * Feeds hand-picked inputs to the static helpers in MainUtils and BitmapUtils and asserts exact
 * outputs. The helpers covered are query-string parsing, number extraction, image scaling, greying
 * and barcode drawing. Any change to decoding, rounding, overflow or null handling fails here
 * first.
 */
package com.pelralio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that label printing rests on: MainUtils and BitmapUtils. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void urlValuesAreDecodedAsUtf8AndAbsentQueryGivesNull() {
        // The query mixes percent-encoded UTF-8, '+' for a space, an empty value ("nota="), a bare
        // key ("fx") and a trailing "#top" fragment.
        Map<String, String> v = MainUtils.getUrlValue(
                "http://pos/impremir.asp?ac=imp&nombrees=Jam%C3%B3n+ib%C3%A9rico&preciodetalle=12.50&nota=&fx#top");
        assertEquals("imp", v.get("ac"));
        assertEquals("Jamón ibérico", v.get("nombrees"));
        assertEquals("12.50", v.get("preciodetalle"));
        assertEquals("", v.get("nota"));
        // A key with no '=' still maps to an empty string, and the fragment is not glued onto its
        // value.
        assertEquals("", v.get("fx"));
        // Exactly five entries, so neither the fragment nor the path adds a key.
        assertEquals(5, v.size());
        // With no query, or a '?' followed by nothing, the result is null rather than an empty
        // map.
        assertNull(MainUtils.getUrlValue("http://pos/impremir.asp"));
        assertNull(MainUtils.getUrlValue("http://pos/impremir.asp?"));
    }

    @Test
    public void numberIsTheWholeNumberInTheTextOrZero() {
        assertEquals(3, MainUtils.getNumber("3"));
        // Digits are pulled out of surrounding text, so "x12 uds" gives 12.
        assertEquals(12, MainUtils.getNumber("x12 uds"));
        assertEquals(0, MainUtils.getNumber("ninguna"));
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it gives 0 instead of
        // wrapping.
        assertEquals(0, MainUtils.getNumber("99999999999"));
    }

    @Test
    public void imagesAreScaledToPaperKeepingAspectAndGreyedOnWhite() {
        Bitmap src = Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888);
        // Target width 576 from 320 is a factor of 1.8, so the height becomes 100 * 1.8 = 180.
        Bitmap scaled = MainUtils.resizeImage(src, 576);
        assertEquals(576, scaled.getWidth());
        assertEquals(180, scaled.getHeight());

        src.setPixel(0, 0, Color.RED);
        src.setPixel(1, 0, Color.TRANSPARENT);
        src.setPixel(2, 0, Color.BLACK);
        Bitmap grey = MainUtils.convertGreyImg(src);
        // Pure red greys to 76, about 0.299 * 255, the red weight of the usual luma formula.
        assertEquals(Color.rgb(76, 76, 76), grey.getPixel(0, 0));
        // A transparent pixel comes out white, so alpha is flattened onto white paper rather than
        // black.
        assertEquals(Color.WHITE, grey.getPixel(1, 0));
        assertEquals(Color.BLACK, grey.getPixel(2, 0));
    }

    @Test
    public void barcodesAreBlackOnWhiteAtTheAskedSizeOrNull() {
        // The 13-digit code is drawn into exactly the requested 500 x 60.
        Bitmap bars = BitmapUtils.createBarcode(RuntimeEnvironment.getApplication(), "8412345678905", 500, 60, false, 1);
        assertEquals(500, bars.getWidth());
        assertEquals(60, bars.getHeight());
        int dark = 0;
        // Scanning the middle row (y = 30) checks that every pixel is pure black or pure white,
        // with no grey edges.
        for (int x = 0; x < 500; x++) {
            int c = bars.getPixel(x, 30);
            if (c == Color.BLACK) dark++;
            else assertEquals(Color.WHITE, c);
        }
        // Between 100 and 400 dark pixels out of 500 means bars were really drawn, neither blank
        // nor solid.
        assertEquals(true, dark > 100 && dark < 400);
        // The call with a last argument of 2 is kept as qr and must fill a square 200 x 200.
        Bitmap qr = BitmapUtils.createBarcode(RuntimeEnvironment.getApplication(), "8412345678905", 200, 200, false, 2);
        assertEquals(200, qr.getWidth());
        assertEquals(200, qr.getHeight());
        // Empty, null, or non-digit text with non-ASCII characters makes the helper return null
        // rather than throw.
        assertNull(BitmapUtils.createBarcode(RuntimeEnvironment.getApplication(), "", 500, 60, false, 1));
        assertNull(BitmapUtils.createBarcode(RuntimeEnvironment.getApplication(), null, 200, 200, false, 2));
        assertNull(BitmapUtils.createBarcode(RuntimeEnvironment.getApplication(), "Jamón €", 500, 60, false, 1));
    }
}
