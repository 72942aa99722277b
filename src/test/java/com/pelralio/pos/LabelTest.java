package com.pelralio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 8: a page's print URL becomes a label on the Sunmi printer (stand-in). */
public class LabelTest extends AppTestBase {
    static final String FIELDS = "&articuloid=8412345678905&nombrees=Pan+de+leña&preciodetalle=1.20&preantes=1.50"
            + "&precio1=1.50&precio2=1.20&borra=1&dtext1=Oferta&dtext2=0.99&ptext1=Origen+Espa%C3%B1a"
            + "&n=2&t1=Linea+uno&t2=Linea+dos&hdr=Cabecera&cantidad=2";

    private void printed() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int darkPixels(Bitmap b) {
        int dark = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) if (Color.red(b.getPixel(x, y)) < 128) dark++;
        return dark;
    }

    @Test
    public void everyTipoPrintsItsLabelAtItsWidthCantidadTimes() throws Exception {
        launch("127.0.0.1:8081", true);
        List<String> labels = Arrays.asList("2", "4", "5", "6", "7", "8", "12", "14", "15", "16", "18");
        for (String tipo : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "18", "19", "20", "90"}) {
            printer().paper.clear();
            String url = "http://127.0.0.1:8081/impremir.asp?ac=imp&tipo=" + tipo + FIELDS;
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            printed();
            int width = "10".equals(tipo) ? 576 : Arrays.asList("2", "4", "5", "8").contains(tipo) ? 280 : 384;
            List<Object> paper = printer().paper;
            assertEquals("tipo " + tipo, "init", paper.get(0));
            List<String> shape = new ArrayList<>();
            for (Object o : paper.subList(2, paper.size())) {
                if (o instanceof Bitmap) {
                    Bitmap b = (Bitmap) o;
                    assertEquals("tipo " + tipo, width, b.getWidth());
                    assertTrue("tipo " + tipo + " is blank", darkPixels(b) > 200);
                    shape.add("bitmap");
                } else if (!((String) o).startsWith("wrap")) {
                    shape.add((String) o);
                }
            }
            List<String> once = labels.contains(tipo) ? Arrays.asList("locate", "bitmap", "output") : Arrays.asList("bitmap");
            List<String> twice = new ArrayList<>(once);
            twice.addAll(once);
            assertEquals("tipo " + tipo, twice, shape);
        }

        printer().paper.clear();
        Object built = field(activity, "labelBitmap");
        Thread bridge = new Thread(() -> { try { js("print"); } catch (Exception e) { throw new AssertionError(e); } });
        bridge.start();
        bridge.join();
        assertTrue("label built off the UI thread", built == field(activity, "labelBitmap"));
        printed();
        assertEquals(2, printer().paper.stream().filter(o -> o instanceof Bitmap).count());
    }

    @Test
    public void urlsThatAreNoLabelPrintNothing() throws Exception {
        launch("127.0.0.1:8081", true);
        for (String url : new String[]{"http://127.0.0.1:8081/impremir.asp?ac=ver&tipo=1" + FIELDS,
                "http://127.0.0.1:8081/impremir.asp?ac=imp&tipo=1&cantidad=1",
                "http://127.0.0.1:8081/articulos.asp?ac=imp" + FIELDS}) {
            assertFalse(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        }
        printed();
        assertTrue(printer().paper.isEmpty());
    }

    // ── the rules that labels rest on, read from the drawn views

    private View label(String tipo, String... kv) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
        switch (tipo) {
            case "1": return PrintViewUtils.tipo1(activity, 384, row);
            case "3": return PrintViewUtils.tipo3(activity, 384, row);
            case "13": return PrintViewUtils.tipo13(activity, 384, row);
            case "18": return PrintViewUtils.tipo18(activity, 384, row);
            case "20": return PrintViewUtils.tipo20(activity, 384, row);
            default: return PrintViewUtils.tipo90(activity, 384, row);
        }
    }

    private static TextView tv(View v, int id) {
        return v.findViewById(id);
    }

    @Test
    public void priceUnitGoesBeforeOrAfterThePriceEuroByDefault() {
        launch("127.0.0.1:8081", true);
        assertEquals("2,50€", tv(label("1", "preciodetalle", "2.50"), R.id.mPrice).getText().toString());
        assertEquals("2,50$", tv(label("1", "preciodetalle", "2.50", "billete", "$"), R.id.mPrice).getText().toString());
        assertEquals("$2,50", tv(label("1", "preciodetalle", "2.50", "billete", "$", "dbillete", " YES ", "billeteantes", "1"), R.id.mPrice).getText().toString());
        assertEquals("€2,50", tv(label("1", "preciodetalle", "2.50", "billete", "$", "dbillete", "no", "billeteantes", "1"), R.id.mPrice).getText().toString());

        View after = label("13", "preciodetalle", "2.50", "billete", "Bs");
        assertEquals(View.GONE, after.findViewById(R.id.unit1).getVisibility());
        assertEquals("Bs", tv(after, R.id.unit2).getText().toString());
        View before = label("13", "preciodetalle", "2.50", "billeteantes", "1");
        assertEquals(View.GONE, before.findViewById(R.id.unit2).getVisibility());
        assertEquals("€", tv(before, R.id.unit1).getText().toString());
        assertEquals("2,50", tv(before, R.id.price).getText().toString());
    }

    @Test
    public void borraStrikesTheOldPriceAndFxShowsArrows() {
        launch("127.0.0.1:8081", true);
        TextView struck = tv(label("3", "preantes", "3.00", "borra", "1"), R.id.price1);
        assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("3,00€\u00a0\u00a0\u00a0", struck.getText().toString());
        TextView plain = tv(label("3", "preantes", "3.00", "borra", "0"), R.id.price1);
        assertEquals(0, plain.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("3,00€", plain.getText().toString());

        assertEquals("↑", tv(label("1", "fx", " 1 "), R.id.arrow).getText().toString());
        assertEquals("↓", tv(label("1", "fx", "2"), R.id.arrow).getText().toString());
        assertEquals("", tv(label("1", "fx", "3"), R.id.arrow).getText().toString());
        assertEquals("-1", tv(label("1", "fx", "-1"), R.id.arrow).getText().toString());
    }

    @Test
    public void tipo18TakesSizesAlignmentsAndBarcodeBoxFromTheUrl() {
        launch("127.0.0.1:8081", true);
        View v = label("18", "nombrees", "Pan", "name1size", "30", "name1align", "right", "codealign", "Center",
                "preciosize", "x", "billetesize", "12", "codebarwidth", "300", "codebarheight", "90");
        TextView text1 = tv(v, R.id.text1);
        assertEquals(30f, text1.getTextSize(), 0.01f);
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, text1.getGravity());
        assertEquals(Gravity.CENTER, tv(v, R.id.mNumbers).getGravity());
        assertEquals(44f, tv(v, R.id.price).getTextSize(), 0.01f);
        assertEquals(12f, tv(v, R.id.unit2).getTextSize(), 0.01f);
        assertEquals(300, v.findViewById(R.id.mCodeIv).getLayoutParams().width);
        assertEquals(90, v.findViewById(R.id.mCodeIv).getLayoutParams().height);
        View box = label("18", "nombrees", "Pan", "codebarheight", "x");
        assertEquals(400, box.findViewById(R.id.mCodeIv).getLayoutParams().width);
        assertEquals(70, box.findViewById(R.id.mCodeIv).getLayoutParams().height);
        box = label("18", "codebarwidth", " 300 ", "codebarheight", "90.5");
        assertEquals(300, box.findViewById(R.id.mCodeIv).getLayoutParams().width);
        assertEquals(90, box.findViewById(R.id.mCodeIv).getLayoutParams().height);
    }

    @Test
    public void tipo20StrikesT2AndHidesEmptyLines() {
        launch("127.0.0.1:8081", true);
        View v = label("20", "hdr", "Oferta", "t1", "Pan", "t2", "1,50", "t3", "  ");
        assertTrue(tv(v, R.id.t2).getPaint().isStrikeThruText());
        assertEquals(View.VISIBLE, v.findViewById(R.id.t1).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.t3).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.t7).getVisibility());
    }

    @Test
    public void tipo90ShowsNLinesWithTheirSizeAlignmentAndBold() {
        launch("127.0.0.1:8081", true);
        View v = label("90", "n", "13", "t1", "Grande", "s1", "40", "a1", " Center ", "b1", "1",
                "t2", "Normal", "s2", "500", "a2", "x", "t3", " ", "t12", "Doce");
        TextView t1 = tv(v, R.id.t1), t2 = tv(v, R.id.t2);
        assertEquals(40f, t1.getTextSize(), 0.01f);
        assertEquals(Gravity.CENTER, t1.getGravity());
        assertEquals(Typeface.DEFAULT_BOLD, t1.getTypeface());
        assertEquals(16f, t2.getTextSize(), 0.01f);
        assertEquals(Gravity.TOP | Gravity.LEFT, t2.getGravity());
        assertEquals(Typeface.DEFAULT, t2.getTypeface());
        assertEquals(View.GONE, v.findViewById(R.id.t3).getVisibility());
        assertEquals("Doce", tv(v, R.id.t12).getText().toString());
        View none = label("90", "n", "dos", "t1", "Pan");
        assertEquals("", tv(none, R.id.t1).getText().toString());
    }
}
