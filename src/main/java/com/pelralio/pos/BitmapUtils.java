package com.pelralio.pos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Codigos de barras de las etiquetas: negro sobre blanco.
 */
public class BitmapUtils {

    /**
     * type 1 = Code 128, type 2 = QR. withText: todas las llamadas pasan false, asi que no se dibujan
     * digitos bajo las barras (las etiquetas los ponen en mNumbers). Contenido vacio o no codificable: null.
     */
    public static Bitmap createBarcode(Context context, String content, int width, int height, boolean withText, int type) {
        if (TextUtils.isEmpty(content)) return null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, type == 2 ? 1 : 0);
            BarcodeFormat format = type == 2 ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128;
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(px, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
