/*
 * Builds one printable label view per label type. Each public tipo method inflates its own layout
 * at the requested print width, fills the TextViews from a map of string fields, and most of them
 * set a barcode bitmap made from "articuloid". Prices pass through setPriceUnit: the decimal dot
 * becomes a comma, getUnit picks the unit, and "billeteantes" decides whether the unit goes before
 * or after the number. The "fx" field becomes an arrow through applyArrow and arrowMark. tipo18
 * reads a size and an alignment key for each field, and tipo19, tipo20 and tipo90 fill numbered
 * lines, some of them looked up by name through idOf. Every method is static and holds no shared
 * state, so each call returns a new, independent view.
 */
package com.pelralio.pos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

/**
 * Genera la vista de la pegatina segun el "tipo" de la etiqueta.
 */
public class PrintViewUtils {

    /**
     * Turns a missing map value into an empty string, so an absent key prints as blank text and
     * the later replace or trim calls never run on null.
     */
    private static String nz(String v) { return v == null ? "" : v; }

    // Unidad del precio: "billete" si viene y "dbillete" esta vacio o es "yes"; si no, el euro.
    private static String getUnit(String billete, String dbillete) {
        // An empty or null dbillete means the shop's own unit is used whenever it exists. For
        // example, billete "$" with dbillete null gives "$", and billete "" with dbillete "" gives
        // "€".
        if (TextUtils.isEmpty(dbillete))
            return TextUtils.isEmpty(billete) ? "€" : billete;
        // The value is trimmed and compared without case, so " YES " counts. Any other non-empty
        // dbillete, such as "no", gives "€" even when billete is set, as does "yes" with an empty
        // billete.
        if (dbillete.trim().equalsIgnoreCase("yes") && !TextUtils.isEmpty(billete))
            return billete;
        return "€";
    }

    // Precio con la unidad: "billeteantes" = "1" -> delante, cualquier otro -> detras.
    private static String setPriceUnit(String price, String billete, String billeteantes, String dbillete) {
        // Passing "" as the price returns the unit alone, which is how tipo13, tipo14 and tipo18
        // fill their separate unit views.
        String unit = getUnit(billete, dbillete);
        // Only the exact string "1" puts the unit first. For example, "3,50" with unit "€" gives
        // "€3,50". A null, "0" or " 1" value gives "3,50€".
        if (billeteantes != null && billeteantes.equals("1")) return unit + price;
        return price + unit;
    }

    // ────────────────────────── Alineacion y tamano

    private static void setTextAlign(TextView textView, String align) {
        // An empty value, or any value other than the three lowercase words, leaves the gravity
        // from the layout unchanged, because the switch has no default branch. The match is
        // case-sensitive, so "Center" is ignored here, unlike in tipo90.
        if (TextUtils.isEmpty(align)) return;
        switch (align) {
            case "center": textView.setGravity(Gravity.CENTER); break;
            case "right": textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); break;
            case "left": textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); break;
        }
    }

    /**
     * The value goes to TextView.setTextSize(float), which reads it in scaled pixels (sp), so
     * "12.5" means 12.5sp.
     */
    private static void setTextSize(TextView textView, String size) {
        if (TextUtils.isEmpty(size)) return;
        // A value that does not parse, such as "12px", is swallowed and the size from the layout
        // stays.
        try { textView.setTextSize(Float.parseFloat(size)); } catch (Exception ignore) {}
    }

    // ────────────────────────── Mostrar la flecha del "fx"
    // Convierte el codigo fx a su flecha; otros codigos numericos -> "", texto -> tal cual.
    private static void applyArrow(TextView v, String fx) {
        // The null check lets a layout that has no arrow view pass through without failing.
        if (v == null) return;
        v.setText(arrowMark(fx));
    }

    /**
     * Works on the trimmed code. "1" gives "↑" and " 2 " gives "↓". Any other all-digit code, such
     * as "7", gives an empty string. Null gives "". Text that is not all digits is shown as it is,
     * so "-1" or "+3%" print literally, because the pattern only accepts the digits 0 to 9.
     */
    private static String arrowMark(String fx) {
        String f = fx == null ? "" : fx.trim();
        if (f.equals("1")) return "↑";
        if (f.equals("2")) return "↓";
        if (f.length() > 0 && f.matches("\\d+")) return "";
        return f;
    }

    /**
     * The layout is inflated without a parent, so the XML size of its root is not applied. The
     * width is therefore set here to printWidth and the height to wrap content.
     */
    private static View inflate(Activity activity, int layoutId, int printWidth) {
        View view = LayoutInflater.from(activity).inflate(layoutId, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(printWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    // ────────────────────────────────────────── TIPO 1

    public static View tipo1(Activity activity, int printWidth, Map<String, String> row) {
        // The barcode uses the raw articuloid, not the nz value, so a missing key reaches
        // BitmapUtils as null. The bitmap is built before the layout is inflated and then handed
        // to the ImageView.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 500, 60, false, 1);
        View view = inflate(activity, R.layout.gatesdk_layout_item_concept, printWidth);
        ((TextView) view.findViewById(R.id.mTitle)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.name2)).setText(nz(row.get("name2")));
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        TextView mPrice = view.findViewById(R.id.mPrice);
        // String.replace swaps every dot, so "12.5" becomes "12,5" and, with the default unit, the
        // label shows "12,5€". An input such as "1.000.50" would become "1,000,50".
        mPrice.setText(setPriceUnit(nz(row.get("preciodetalle")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        // Bold is drawn through the paint's fake-bold flag instead of a bold typeface, so the
        // layout's font stays the same.
        mPrice.getPaint().setFakeBoldText(true);
        applyArrow(view.findViewById(R.id.arrow), row.get("fx"));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        ((TextView) view.findViewById(R.id.tiendaname)).setText(nz(row.get("tiendaname")).trim());
        return view;
    }

    // ────────────────────────────────────────── TIPO 2

    public static View tipo2(Activity activity, int printWidth, Map<String, String> row) {
        // The same fields as tipo1 but a larger barcode, 800 by 120, a different layout and no
        // arrow. A change to the field mapping here does not reach tipo1.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 800, 120, false, 1);
        View view = inflate(activity, R.layout.generate_print_paster, printWidth);
        ((TextView) view.findViewById(R.id.name2)).setText(nz(row.get("name2")));
        ((TextView) view.findViewById(R.id.mTitle)).setText(nz(row.get("nombrees")));
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        TextView mPrice = view.findViewById(R.id.mPrice);
        mPrice.setText(setPriceUnit(nz(row.get("preciodetalle")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(true);
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        ((TextView) view.findViewById(R.id.tiendaname)).setText(nz(row.get("tiendaname")).trim());
        return view;
    }

    // ────────────────────────────────────────── TIPO 1 variante

    public static View tipo1Style2(Activity activity, int printWidth, Map<String, String> row) {
        // The same fields as tipo1, but a narrower barcode of 300 by 60 and its own layout.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 300, 60, false, 1);
        View view = inflate(activity, R.layout.generate_print_paster2, printWidth);
        ((TextView) view.findViewById(R.id.mTitle)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.name2)).setText(nz(row.get("name2")));
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        TextView mPrice = view.findViewById(R.id.mPrice);
        mPrice.setText(setPriceUnit(nz(row.get("preciodetalle")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(false);  // precio sin negrita
        applyArrow(view.findViewById(R.id.arrow), row.get("fx"));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        ((TextView) view.findViewById(R.id.tiendaname)).setText(nz(row.get("tiendaname")).trim());
        return view;
    }

    // ────────────────────────────────────────── TIPO 3

    public static View tipo3(Activity activity, int printWidth, Map<String, String> row) {
        // An offer label with no barcode. The heading is the fixed word "OFERTA", and the title
        // comes from "dtotipo", not from the product name.
        View view = inflate(activity, R.layout.generate_print_paster3, printWidth);
        ((TextView) view.findViewById(R.id.text1)).setText("OFERTA");
        ((TextView) view.findViewById(R.id.mTitle)).setText(nz(row.get("dtotipo")));
        ((TextView) view.findViewById(R.id.text2)).setText(nz(row.get("text2")));
        TextView price1 = view.findViewById(R.id.price1);
        // The earlier price comes from "preantes" and gets the same unit rules as the current
        // price.
        String sPrice1 = setPriceUnit(nz(row.get("preantes")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete"));
        // Only an exact "1" in "borra" strikes the earlier price through. A null or any other
        // value leaves it plain.
        if ("1".equals(row.get("borra"))) {  // precio anterior tachado
            // Three no-break spaces are added after the price before the strike flag is set, so
            // the struck text also takes in that trailing padding.
            price1.setText(sPrice1 + "\u00a0\u00a0\u00a0");
            // The strike flag is ORed into the existing paint flags, so the layout's other flags,
            // such as underline or anti-aliasing, are kept.
            price1.setPaintFlags(price1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price1.setText(sPrice1);
        }
        ((TextView) view.findViewById(R.id.name1)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.fecha)).setText(nz(row.get("fecha")));
        ((TextView) view.findViewById(R.id.text3)).setText(nz(row.get("text3")));
        TextView mPrice = view.findViewById(R.id.mPrice);
        // The current price comes from "preciodetalle" and is drawn in fake bold, while the struck
        // earlier price above keeps the layout's weight.
        mPrice.setText(setPriceUnit(nz(row.get("preciodetalle")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(true);
        return view;
    }

    // ────────────────────────────────────────── TIPO 4

    public static View tipo4(Activity activity, int printWidth, Map<String, String> row) {
        // No barcode. The price is taken from "dtext2" rather than "preciodetalle", and the shop
        // name is not trimmed, unlike in tipo1.
        View view = inflate(activity, R.layout.generate_print_paster4, printWidth);
        ((TextView) view.findViewById(R.id.text1)).setText(nz(row.get("dtext1")));
        ((TextView) view.findViewById(R.id.mPrice))
                .setText(setPriceUnit(nz(row.get("dtext2")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        ((TextView) view.findViewById(R.id.tiendaname)).setText(nz(row.get("tiendaname")));
        return view;
    }

    // ────────────────────────────────────────── TIPO 5

    public static View tipo5(Activity activity, int printWidth, Map<String, String> row) {
        // Copies the name, the code and the five ptext lines straight from the map. There is no
        // price and no unit handling.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 800, 100, false, 1);
        View view = inflate(activity, R.layout.generate_print_paster5, printWidth);
        ((TextView) view.findViewById(R.id.text1)).setText(nz(row.get("nombrees")));
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.ptext1)).setText(nz(row.get("ptext1")));
        ((TextView) view.findViewById(R.id.ptext2)).setText(nz(row.get("ptext2")));
        ((TextView) view.findViewById(R.id.ptext3)).setText(nz(row.get("ptext3")));
        ((TextView) view.findViewById(R.id.ptext4)).setText(nz(row.get("ptext4")));
        ((TextView) view.findViewById(R.id.ptext5)).setText(nz(row.get("ptext5")));
        return view;
    }

    // ────────────────────────────────────────── TIPO 6 — redirige al TIPO 18

    /** Se sirve con el mismo layout/logica del TIPO 18 (generate_print_paster18). */
    public static View tipo6(Activity activity, int printWidth, Map<String, String> row) {
        // Changes to tipo18 or to its layout also change every label printed as tipo6.
        return tipo18(activity, printWidth, row);
    }

    // ────────────────────────────────────────── TIPO 7

    public static View tipo7(Activity activity, int printWidth, Map<String, String> row) {
        // The same offer layout logic as tipo3, plus a barcode of 460 by 65. Here "text1" and
        // "nota" are read from the map instead of using a fixed heading.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 460, 65, false, 1);
        View view = inflate(activity, R.layout.generate_print_paster7, printWidth);
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.text1)).setText(nz(row.get("text1")));
        ((TextView) view.findViewById(R.id.mTitle)).setText(nz(row.get("dtotipo")));
        ((TextView) view.findViewById(R.id.text2)).setText(nz(row.get("text2")));
        TextView price1 = view.findViewById(R.id.price1);
        String sPrice1 = setPriceUnit(nz(row.get("preantes")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete"));
        // The same strike rule as tipo3: an exact "1" strikes the earlier price and pads it with
        // three no-break spaces.
        if ("1".equals(row.get("borra"))) {
            price1.setText(sPrice1 + "\u00a0\u00a0\u00a0");
            price1.setPaintFlags(price1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price1.setText(sPrice1);
        }
        ((TextView) view.findViewById(R.id.name1)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.fecha)).setText(nz(row.get("fecha")));
        ((TextView) view.findViewById(R.id.text3)).setText(nz(row.get("text3")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        TextView mPrice = view.findViewById(R.id.mPrice);
        mPrice.setText(setPriceUnit(nz(row.get("preciodetalle")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(true);
        return view;
    }

    // ────────────────────────────────────────── TIPO 8

    public static View tipo8(Activity activity, int printWidth, Map<String, String> row) {
        // The product name goes to a view with the id nombrees, and "fecha" and "nota" follow the
        // price. There is no arrow and no shop name.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 800, 80, false, 1);
        View view = inflate(activity, R.layout.generate_print_paster8, printWidth);
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.nombrees)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.name2)).setText(nz(row.get("name2")));
        TextView mPrice = view.findViewById(R.id.mPrice);
        mPrice.setText(setPriceUnit(nz(row.get("preciodetalle")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(true);
        ((TextView) view.findViewById(R.id.fecha)).setText(nz(row.get("fecha")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        return view;
    }

    // ────────────────────────────────────────── TIPO 80

    public static View tipo80(Activity activity, int printWidth, Map<String, String> row) {
        // The smallest barcode, 400 by 28. Unlike tipo1, the shop name is written without
        // trimming.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 400, 28, false, 1);
        View view = inflate(activity, R.layout.generate_print_paster80, printWidth);
        ((TextView) view.findViewById(R.id.mTitle)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.name2)).setText(nz(row.get("name2")));
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        TextView mPrice = view.findViewById(R.id.mPrice);
        mPrice.setText(setPriceUnit(nz(row.get("preciodetalle")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(true);
        applyArrow(view.findViewById(R.id.arrow), row.get("fx"));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        ((TextView) view.findViewById(R.id.tiendaname)).setText(nz(row.get("tiendaname")));
        return view;
    }

    // ────────────────────────────────────────── TIPO 11

    public static View tipo11(Activity activity, int printWidth, Map<String, String> row) {
        // The keys and the views do not share names here. The view text2 shows "text1", the view
        // text3 shows "text2", and the two prices come from "precio1" (earlier) and "precio2"
        // (current).
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 460, 65, false, 1);
        View view = inflate(activity, R.layout.generate_print_paster11, printWidth);
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.text2)).setText(nz(row.get("text1")));
        TextView price1 = view.findViewById(R.id.price1);
        String sPrice1 = setPriceUnit(nz(row.get("precio1")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete"));
        // As in tipo3, an exact "1" in "borra" strikes through "precio1" and adds the padding
        // spaces.
        if ("1".equals(row.get("borra"))) {  // precio1 tachado
            price1.setText(sPrice1 + "\u00a0\u00a0\u00a0");
            price1.setPaintFlags(price1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price1.setText(sPrice1);
        }
        ((TextView) view.findViewById(R.id.name1)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.fecha)).setText(nz(row.get("fecha")));
        ((TextView) view.findViewById(R.id.text3)).setText(nz(row.get("text2")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        TextView mPrice = view.findViewById(R.id.mPrice);
        // The bold main price comes from "precio2", not "preciodetalle".
        mPrice.setText(setPriceUnit(nz(row.get("precio2")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(true);
        return view;
    }

    // ────────────────────────────────────────── TIPO 12

    public static View tipo12(Activity activity, int printWidth, Map<String, String> row) {
        // The same as tipo11, except that the title view shows the shop name.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 460, 65, false, 1);
        View view = inflate(activity, R.layout.generate_print_paster12, printWidth);
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.mTitle)).setText(nz(row.get("tiendaname")));
        ((TextView) view.findViewById(R.id.text2)).setText(nz(row.get("text1")));
        TextView price1 = view.findViewById(R.id.price1);
        String sPrice1 = setPriceUnit(nz(row.get("precio1")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete"));
        if ("1".equals(row.get("borra"))) {  // precio1 tachado
            price1.setText(sPrice1 + "\u00a0\u00a0\u00a0");
            price1.setPaintFlags(price1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price1.setText(sPrice1);
        }
        ((TextView) view.findViewById(R.id.name1)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.fecha)).setText(nz(row.get("fecha")));
        ((TextView) view.findViewById(R.id.text3)).setText(nz(row.get("text2")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        TextView mPrice = view.findViewById(R.id.mPrice);
        mPrice.setText(setPriceUnit(nz(row.get("precio2")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(true);
        return view;
    }

    // ────────────────────────────────────────── TIPO 13

    public static View tipo13(Activity activity, int printWidth, Map<String, String> row) {
        // Uses a square 200 by 200 barcode and a different last argument to BitmapUtils than most
        // types. The price and its unit go to separate views.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 200, 200, false, 2);
        View view = inflate(activity, R.layout.generate_print_paster13, printWidth);
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.name1)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.name2)).setText(nz(row.get("name2")));
        TextView price = view.findViewById(R.id.price);
        // The price text has no unit here. The unit is shown in unit1 or unit2, so each can be
        // styled and placed on its own.
        String sPrice = nz(row.get("preciodetalle")).replace(".", ",");
        if ("1".equals(row.get("borra"))) {  // precio tachado
            // A struck price here gets no padding spaces, unlike the other offer types. Both
            // branches set the same text.
            price.setText(sPrice);
            price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price.setText(sPrice);
        }
        // Unidad: billeteantes=1 -> prefijo (unit1, antes); otro -> sufijo (unit2, detras)
        TextView unit1 = view.findViewById(R.id.unit1);
        TextView unit2 = view.findViewById(R.id.unit2);
        // Exactly one unit view stays visible. Because the price argument is empty, setPriceUnit
        // returns the unit alone on either side, for example "$" when billete is "$" and dbillete
        // is empty.
        if ("1".equals(row.get("billeteantes"))) {
            unit2.setVisibility(View.GONE);
            unit1.setVisibility(View.VISIBLE);
            unit1.setText(setPriceUnit("", row.get("billete"), row.get("billeteantes"), row.get("dbillete")));  // solo unidad
        } else {
            unit1.setVisibility(View.GONE);
            unit2.setVisibility(View.VISIBLE);
            unit2.setText(setPriceUnit("", row.get("billete"), row.get("billeteantes"), row.get("dbillete")));  // solo unidad
        }
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        // The arrow text comes from arrowMark, so fx "1" shows "↑". Compare tipo14, which shows
        // the raw value.
        applyArrow(view.findViewById(R.id.arrow), row.get("fx"));
        return view;
    }

    // ────────────────────────────────────────── TIPO 14

    public static View tipo14(Activity activity, int printWidth, Map<String, String> row) {
        // Built the same way as tipo13, except for how the arrow is shown.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 200, 200, false, 2);
        View view = inflate(activity, R.layout.generate_print_paster14, printWidth);
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.name1)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.name2)).setText(nz(row.get("name2")));
        TextView price = view.findViewById(R.id.price);
        String sPrice = nz(row.get("preciodetalle")).replace(".", ",");
        if ("1".equals(row.get("borra"))) {  // precio tachado
            price.setText(sPrice);
            price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price.setText(sPrice);
        }
        // Unidad: billeteantes=1 -> prefijo (unit1, antes); otro/vacio -> sufijo (unit2, detras)
        TextView unit1 = view.findViewById(R.id.unit1);
        TextView unit2 = view.findViewById(R.id.unit2);
        if ("1".equals(row.get("billeteantes"))) {
            unit2.setVisibility(View.GONE);
            unit1.setVisibility(View.VISIBLE);
            unit1.setText(setPriceUnit("", row.get("billete"), row.get("billeteantes"), row.get("dbillete")));  // solo unidad
        } else {
            unit1.setVisibility(View.GONE);
            unit2.setVisibility(View.VISIBLE);
            unit2.setText(setPriceUnit("", row.get("billete"), row.get("billeteantes"), row.get("dbillete")));  // solo unidad
        }
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        // The "fx" field bypasses arrowMark, so "1" prints as "1" and not as an arrow. An empty or
        // missing value hides the view instead of leaving it blank.
        TextView arrow = view.findViewById(R.id.arrow);  // fx se muestra tal cual; vacio -> oculto
        if (TextUtils.isEmpty(row.get("fx"))) { arrow.setVisibility(View.GONE); } else { arrow.setVisibility(View.VISIBLE); arrow.setText(row.get("fx")); }
        return view;
    }

    // ────────────────────────────────────────── TIPO 15

    public static View tipo15(Activity activity, int printWidth, Map<String, String> row) {
        // An offer layout with a square barcode. The title shows "text1", and the earlier and
        // current prices come from "preantes" and "preciodetalle".
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 200, 200, false, 2);
        View view = inflate(activity, R.layout.generate_print_paster15, printWidth);
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.mTitle)).setText(nz(row.get("text1")));
        ((TextView) view.findViewById(R.id.text2)).setText(nz(row.get("text2")));
        TextView price1 = view.findViewById(R.id.price1);
        String sPrice1 = setPriceUnit(nz(row.get("preantes")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete"));
        if ("1".equals(row.get("borra"))) {  // precio1 tachado
            price1.setText(sPrice1 + "\u00a0\u00a0\u00a0");
            price1.setPaintFlags(price1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price1.setText(sPrice1);
        }
        ((TextView) view.findViewById(R.id.name1)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.fecha)).setText(nz(row.get("fecha")));
        ((TextView) view.findViewById(R.id.text3)).setText(nz(row.get("text3")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        TextView mPrice = view.findViewById(R.id.mPrice);
        mPrice.setText(setPriceUnit(nz(row.get("preciodetalle")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(true);
        return view;
    }

    // ────────────────────────────────────────── TIPO 16

    public static View tipo16(Activity activity, int printWidth, Map<String, String> row) {
        // The same key mapping as tipo12 (shop name as title, precio1 and precio2, text1 and text2
        // moved one view over), but with a square barcode.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 200, 200, false, 2);
        View view = inflate(activity, R.layout.generate_print_paster16, printWidth);
        ((ImageView) view.findViewById(R.id.mCodeIv)).setImageBitmap(bitmap);
        ((TextView) view.findViewById(R.id.mTitle)).setText(nz(row.get("tiendaname")));
        ((TextView) view.findViewById(R.id.text2)).setText(nz(row.get("text1")));
        TextView price1 = view.findViewById(R.id.price1);
        String sPrice1 = setPriceUnit(nz(row.get("precio1")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete"));
        if ("1".equals(row.get("borra"))) {  // precio1 tachado
            price1.setText(sPrice1 + "\u00a0\u00a0\u00a0");
            price1.setPaintFlags(price1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price1.setText(sPrice1);
        }
        ((TextView) view.findViewById(R.id.name1)).setText(nz(row.get("nombrees")));
        ((TextView) view.findViewById(R.id.mNumbers)).setText(nz(row.get("articuloid")));
        ((TextView) view.findViewById(R.id.fecha)).setText(nz(row.get("fecha")));
        ((TextView) view.findViewById(R.id.text3)).setText(nz(row.get("text2")));
        ((TextView) view.findViewById(R.id.nota)).setText(nz(row.get("nota")));
        TextView mPrice = view.findViewById(R.id.mPrice);
        mPrice.setText(setPriceUnit(nz(row.get("precio2")).replace(".", ","), row.get("billete"), row.get("billeteantes"), row.get("dbillete")));
        mPrice.getPaint().setFakeBoldText(true);
        return view;
    }

    // ────────────────────────────────────────── TIPO 18
    // Cada campo admite tamano ("...size") y alineacion ("...align") propios.

    public static View tipo18(Activity activity, int printWidth, Map<String, String> row) {
        // Also serves tipo6. Each block follows the same order: it sets the size, then the
        // alignment, then the text. A missing size or alignment key leaves that view as the layout
        // defines it.
        Bitmap bitmap = BitmapUtils.createBarcode(activity, row.get("articuloid"), 800, 150, false, 1);
        View view = inflate(activity, R.layout.generate_print_paster18, printWidth);

        // nombrees
        TextView text1 = view.findViewById(R.id.text1);
        setTextSize(text1, row.get("name1size"));
        setTextAlign(text1, row.get("name1align"));
        text1.setText(nz(row.get("nombrees")));

        ImageView mCodeIv = view.findViewById(R.id.mCodeIv);
        ViewGroup.LayoutParams ivLp = mCodeIv.getLayoutParams();
        // Empty or unparsable codebarwidth or codebarheight falls back to 400 by 70, as the size
        // fields keep their size; decimals are cut to whole pixels. Only the view's box changes;
        // the bitmap above is still created at 800 by 150.
        ivLp.width = 400; ivLp.height = 70;
        // A missing key also falls back, because parseFloat on null throws and the exception is
        // caught. For example, "250.7" gives a width of 250.
        try { ivLp.width = (int) Float.parseFloat(row.get("codebarwidth")); } catch (Exception ignore) {}
        try { ivLp.height = (int) Float.parseFloat(row.get("codebarheight")); } catch (Exception ignore) {}
        // The edited params are assigned back so the view takes its new box size on the next
        // layout pass.
        mCodeIv.setLayoutParams(ivLp);
        mCodeIv.setImageBitmap(bitmap);

        TextView mNumbers = view.findViewById(R.id.mNumbers);
        setTextSize(mNumbers, row.get("codesize"));
        setTextAlign(mNumbers, row.get("codealign"));
        mNumbers.setText(nz(row.get("articuloid")));

        TextView name2 = view.findViewById(R.id.name2);
        setTextSize(name2, row.get("name2size"));
        setTextAlign(name2, row.get("name2align"));
        name2.setText(nz(row.get("name2")));

        TextView arrow = view.findViewById(R.id.arrow);
        setTextSize(arrow, row.get("fxsize"));
        setTextAlign(arrow, row.get("fxalign"));
        // Size and alignment are applied before the text, and the text then goes through
        // arrowMark.
        applyArrow(arrow, row.get("fx"));


        TextView price = view.findViewById(R.id.price);
        setTextSize(price, row.get("preciosize"));          setTextAlign(price, row.get("precioalign"));
        // As in tipo13, the price text carries no unit. Its own size and alignment keys are
        // "preciosize" and "precioalign".
        price.setText(nz(row.get("preciodetalle")).replace(".", ","));
        price.getPaint().setFakeBoldText(true);


        // unidad del precio: billeteantes=1 -> prefijo (unit1); otro -> sufijo (unit2)
        TextView unit1 = view.findViewById(R.id.unit1);
        TextView unit2 = view.findViewById(R.id.unit2);
        // "billetesize" and "billetealign" are applied only to whichever unit view is shown. The
        // hidden one keeps its layout styling.
        if ("1".equals(row.get("billeteantes"))) {
            unit1.setVisibility(View.VISIBLE);
            unit2.setVisibility(View.GONE);
            setTextSize(unit1, row.get("billetesize"));
            setTextAlign(unit1, row.get("billetealign"));
            unit1.setText(setPriceUnit("", row.get("billete"), row.get("billeteantes"), row.get("dbillete")));  // solo unidad
        } else {
            unit1.setVisibility(View.GONE);
            unit2.setVisibility(View.VISIBLE);
            setTextSize(unit2, row.get("billetesize"));
            setTextAlign(unit2, row.get("billetealign"));
            unit2.setText(setPriceUnit("", row.get("billete"), row.get("billeteantes"), row.get("dbillete")));  // solo unidad
        }

        // nota
        TextView ptext3 = view.findViewById(R.id.ptext3);
        // The note is written into the view with id ptext3.
        setTextSize(ptext3, row.get("notasize"));           setTextAlign(ptext3, row.get("notaalign"));
        ptext3.setText(nz(row.get("nota")));

        // nombre de tienda
        TextView name1 = view.findViewById(R.id.name1);
        // The shop name goes into the view with id name1, while the product name went into text1
        // above.
        setTextSize(name1, row.get("tiendanamesize"));           setTextAlign(name1, row.get("tiendanamealign"));
        name1.setText(nz(row.get("tiendaname")));

        return view;
    }


    // Rellena una linea de texto; vacia -> oculta
    private static void setLine(View root, int resId, Map<String, String> row, String key) {
        // A zero id is what idOf returns for a name it cannot find, and the line is then skipped.
        if (resId == 0) return;
        View v = root.findViewById(resId);
        // The instanceof test also rejects a null result, so a missing view or a view that is not
        // text is skipped quietly.
        if (!(v instanceof TextView)) return;
        TextView tv = (TextView) v;
        String val = nz(row.get(key));
        tv.setText(val);
        // The text is still set, but a value that is blank or only whitespace hides the line
        // entirely (GONE), so the lines below move up.
        tv.setVisibility(val.trim().length() == 0 ? View.GONE : View.VISIBLE);
    }


    /**
     * Resolves the view by its resource name at runtime and sets strike-through on its paint. A
     * name that does not resolve, or a view that is not text, does nothing.
     */
    private static void strikeLine(View root, String idName) {
        int resId = idOf(root, idName);
        if (resId == 0) return;
        View v = root.findViewById(resId);
        if (v instanceof TextView) {
            ((TextView) v).getPaint().setStrikeThruText(true);
        }
    }


    // ────────────────────────────────────────── TIPO 19
    public static View tipo19(Activity activity, int printWidth, Map<String, String> row) {
        // Five fixed lines, t1 to t5, each filled from the key of the same name and hidden when
        // blank.
        View v = inflate(activity, R.layout.generate_print_paster19, printWidth);
        setLine(v, R.id.t1, row, "t1");
        setLine(v, R.id.t2, row, "t2");
        setLine(v, R.id.t3, row, "t3");
        setLine(v, R.id.t4, row, "t4");
        setLine(v, R.id.t5, row, "t5");
        return v;
    }

    // ────────────────────────────────────────── TIPO 20
    public static View tipo20(Activity activity, int printWidth, Map<String, String> row) {
        View v = inflate(activity, R.layout.generate_print_paster20, printWidth);
        // The header line is filled and hidden by the same blank rule as the numbered lines.
        setLine(v, R.id.hdr, row, "hdr");
        // The ids t1 to t7 are looked up by name at runtime, so a layout without one of them gives
        // id 0 and setLine skips that line.
        for (int i = 1; i <= 7; i++) {
            setLine(v, idOf(v, "t" + i), row, "t" + i);
        }
        // linea t2 tachada
        TextView t2 = v.findViewById(R.id.t2);
        // Applied after setLine, whether or not t2 ended up hidden. t2 is null when the layout has
        // no t2 view.
        if (t2 != null) { t2.getPaint().setStrikeThruText(true); t2.getPaint().setAntiAlias(true); }
        return v;
    }

    // ────────────────────────────────────────── TIPO 90  Maquetado libre / personalizado
    public static View tipo90(Activity activity, int printWidth, Map<String, String> row) {
        View v = inflate(activity, R.layout.generate_print_custom, printWidth);

        // The line count from "n" is clamped to the range 0 to 12. For example, "15" gives 12,
        // "-3" gives 0, " 4 " gives 4, and a missing or non-numeric value gives 0, so nothing is
        // filled.
        int n = 0;
        try {
            n = Integer.parseInt(nz(row.get("n")).trim());
        } catch (Exception ignored) { }
        if (n < 0) n = 0;
        if (n > 12) n = 12;

        for (int i = 1; i <= n; i++) {
            int resId = idOf(v, "t" + i);
            // An id that does not resolve, or a view that is not found, is skipped without
            // stopping the loop.
            if (resId == 0) continue;
            TextView tv = v.findViewById(resId);
            if (tv == null) continue;

            String val = nz(row.get("t" + i));
            // A blank line is hidden and none of its size, alignment or bold keys are read.
            if (val.trim().length() == 0) {
                tv.setVisibility(View.GONE);
                continue;
            }
            tv.setVisibility(View.VISIBLE);
            tv.setText(val);

            // tamaño
            try {
                // A size is used only from 8 to 160 inclusive. For example, "7" or "200" are
                // ignored and the layout's size stays, while "12.5" is applied in sp.
                double s = Double.parseDouble(nz(row.get("s" + i)).trim());
                if (s >= 8 && s <= 160) tv.setTextSize((float) s);
            } catch (Exception ignored) { }

            // alineación
            String a = nz(row.get("a" + i)).trim().toLowerCase();
            // Unlike setTextAlign, the value is trimmed and lowercased, so "Center" works. Any
            // other value, even an empty one, forces left alignment. Right and left use no
            // vertical flag here.
            if ("center".equals(a)) tv.setGravity(Gravity.CENTER);
            else if ("right".equals(a)) tv.setGravity(Gravity.RIGHT);
            else tv.setGravity(Gravity.LEFT);

            // negrita
            boolean bold = "1".equals(nz(row.get("b" + i)).trim());
            // Only a trimmed "1" makes a line bold. Any other value sets the default typeface,
            // which replaces whatever typeface the layout gave that view.
            if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
            else tv.setTypeface(Typeface.DEFAULT);
        }
        return v;
    }

    /**
     * Looks up an id by resource name in the view's own package. Resources.getIdentifier returns 0
     * for an unknown name, and any exception is also mapped to 0, so callers treat 0 as "not
     * present".
     */
    private static int idOf(View v, String idName) {
        try {
            return v.getResources().getIdentifier(idName, "id", v.getContext().getPackageName());
        } catch (Exception e) { return 0; }
    }

}
