/*
 * Runs a WebView point-of-sale front end on a handheld with a built-in printer. At start it checks
 * the APK's own signing certificate, then gates the web UI behind an ECDSA-signed license bound to
 * this device, and loads the configured server's home page only once registered. Navigations to a
 * print URL are intercepted and their query parameters are kept in shared fields (mPrintData,
 * tipo, cantidad). A main-thread Handler then renders a label view to a bitmap (message 1) and
 * sends that bitmap to the printer service (message 2). A JavaScript bridge named "android" lets
 * pages print, look up a cached product catalog, call the configured server and apply a license.
 * Settings and the license code live in the "hiper_pda" preferences, and background threads post
 * their results back through runOnUiThread or the handler.
 */
package com.pelralio.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView webView;

    private ImageView imgCaishen, imgCash, imgLan;
    private LinearLayout printContainer;
    /**
     * Set by the bind callback when the printer service connects and cleared on disconnect. While
     * it is null, printLabel and printReceipt only toast, and printLabel also starts a new bind.
     */
    private SunmiPrinterService printerService;
    /**
     * Kept so that bindPrinter and onDestroy unbind the same callback instance that was bound.
     */
    private InnerPrinterCallback printerCallback;
    /**
     * Query map of the last parsed URL. handlePrintUrl writes it on every page start whose URL
     * parses, even when that page is not a print page. doDirectPrint writes it too. drawImg and
     * the bridge print() read whatever was stored last.
     */
    private Map<String, String> mPrintData;
    /**
     * Grey-converted label render produced by drawImg. It is set to null after a failed render, so
     * printLabel reports the problem instead of printing a stale label.
     */
    private Bitmap labelBitmap;
    /**
     * tipo picks both the view layout in drawImg and the paper handling in printLabel. cantidad is
     * the raw copy-count text from the URL.
     */
    private String tipo, cantidad;
    private static final int DLG_THEME = android.R.style.Theme_Material_Light_Dialog_Alert;

    /**
     * Main-looper handler that drives the two-stage print pipeline on the UI thread. Message 1
     * renders the label. drawImg itself queues message 2 after 100 ms to send the result to the
     * printer. toast also posts here, so it can be called from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                drawImg();
            } else if (msg.what == 2) {
                printLabel();
            }
        }
    };

    /**
     * Set on entry to drawImg and cleared before printing is queued. A drawImg call that arrives
     * while it is set returns without rendering.
     */
    private boolean printLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The signature check comes before any other setup. On a mismatch the dialog cannot be
        // cancelled and its only button finishes the activity. The return skips WebView creation,
        // which is why onBackPressed and onDestroy check webView for null.
        if (!verifyApkSignature()) {
            new AlertDialog.Builder(MainActivity.this, DLG_THEME)
                    .setCustomTitle(brandTitle("授权错误"))
                    .setMessage("本程序未经授权（签名校验失败），无法运行。")
                    .setCancelable(false)
                    .setPositiveButton("退出", (d, w) -> finish())
                    .show();
            return;
        }

        // Pedir permiso de cámara en Android 6+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Camera access is requested up front so that the capture intent from the file
                // chooser and web camera permission requests can work. 9001 only tags this
                // request.
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 9001);
            }
        }

        // Permitir dibujar el documento completo del WebView
        WebView.enableSlowWholeDocumentDraw();

        // Inicializar WebView
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed by the web app and by the injected print hook.
        // Wide viewport with overview mode fits the page to the screen width, and every zoom
        // control is turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);              // localStorage/sessionStorage
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);

        // These flags let pages loaded from file URLs, such as the bundled offline page opened by
        // loadOffline, read other file URLs and make requests from that origin.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Contenedor invisible para generar la imagen de la etiqueta
        printContainer = new LinearLayout(this);
        // This layout is never attached to the window. drawImg adds the label view to it only so
        // the view has a parent while it is measured and drawn, then empties it again.
        printContainer.setOrientation(LinearLayout.VERTICAL);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset at the start of every navigation, so an earlier failure does not keep the
                // gear visible once a later page loads.
                loadError = false;
                // Interceptar URL de impresión: tomar datos e imprimir directo
                handlePrintUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Injected again on every finished load because each new document gets a fresh
                // window. The __printHooked flag stops a second wrap within the same document.
                injectPrintBridge();
                if (btnSettings != null) {
                    // A URL containing "login" anywhere, or a failed main-frame load, shows the
                    // gear. After a normal load of any other page it is hidden, so settings are
                    // only reachable from the login screen or an error page.
                    boolean onLogin = url != null && url.contains("login");
                    btnSettings.setVisibility((onLogin || loadError) ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures count. A missing image or script on an otherwise
                // working page leaves the gear hidden.
                if (request != null && request.isForMainFrame()) loadError = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Older callback used by earlier WebView versions. It carries no frame
                // information, so any error it reports sets the flag.
                loadError = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so the current page stays on screen while
                // the label prints from the URL's query. Any other URL returns false and loads
                // normally.
                String u = (request != null && request.getUrl() != null) ? request.getUrl().toString() : null;
                // URL de impresión: anular la navegación e imprimir directo
                if (isPrintUrl(u)) { doDirectPrint(u); return true; }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Deprecated String overload, still called by older WebView builds, with the same
                // print-URL rule.
                if (isPrintUrl(url)) { doDirectPrint(url); return true; }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Cancelar callback anterior si existe
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                    MainActivity.this.filePathCallback = null;
                }
                MainActivity.this.filePathCallback = filePathCallback;

                try {
                    // Intents
                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    galleryIntent.setType("image/*");

                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The URI is kept in a field because the camera app writes to it and
                    // onActivityResult reads it back. When it is null, the camera is never offered
                    // and only the gallery picker opens.
                    cameraOutputUri = createCameraOutputUri();
                    if (cameraOutputUri != null) {
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // Si el HTML pide "capture", abrir cámara directo
                    if (fileChooserParams != null && fileChooserParams.isCaptureEnabled() && cameraOutputUri != null) {
                        startActivityForResult(captureIntent, REQ_FILE_CHOOSER);
                    } else {
                        // Selector: Galería + Cámara (cámara con EXTRA_OUTPUT)
                        Intent chooser = Intent.createChooser(galleryIntent, "选择照片");
                        if (cameraOutputUri != null) {
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
                        }
                        startActivityForResult(chooser, REQ_FILE_CHOOSER);
                    }
                    return true;
                } catch (Exception e) {
                    // If launching throws, the callback is dropped and false is returned. That
                    // tells the WebView no chooser was shown, so it resolves the request itself.
                    MainActivity.this.filePathCallback = null;
                    return false;
                }
            }

            @Override
            public void onPermissionRequest(final android.webkit.PermissionRequest request) {
                // Conceder los recursos pedidos (p. ej. cámara) solo a las páginas del servidor configurado
                handler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            // Runs on the main thread. Resources are granted only when the
                            // requesting origin's host[:port] equals the configured home URL's,
                            // and every other origin is denied. Exceptions are swallowed.
                            if (isServerAuthority(request.getOrigin().getAuthority())) request.grant(request.getResources());
                            else request.deny();
                        } catch (Exception e) { /* ignorar */ }
                    }
                });
            }
        });

        // The injected print hook calls window.android.print(), so this name must stay "android".
        webView.addJavascriptInterface(new AndroidBridge(this), "android");

        // Overlay de configuración (botón discreto ⚙ + menú de ajustes)
        FrameLayout root = new FrameLayout(this);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int dpi = getResources().getDisplayMetrics().densityDpi;
        // Integer scale from densityDpi / 160, floored and clamped to at least 1. For example, 120
        // dpi gives 0 and is clamped to 1, 240 dpi gives 1 and 320 dpi gives 2. Only the gear's
        // padding and margins use it; dialogs use dp(), which scales by the float density.
        int dens = dpi / DisplayMetrics.DENSITY_DEFAULT; if (dens < 1) dens = 1;
        imgCash = null; imgLan = null;  // no usados (se usa botón ⚙ único)
        btnSettings = new TextView(this);
        btnSettings.setText("⚙");
        btnSettings.setTextSize(22);
        btnSettings.setTextColor(0xFF444444);
        btnSettings.setAlpha(0.5f);
        btnSettings.setPadding(10*dens, 4*dens, 10*dens, 4*dens);
        // Stays hidden until onPageFinished decides, based on the URL and loadError.
        btnSettings.setVisibility(View.GONE);   // visible en el login o si falla la carga
        btnSettings.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showSettingsMenu(); } });
        FrameLayout.LayoutParams fpb = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fpb.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
        fpb.topMargin = 4*dens; fpb.rightMargin = 4*dens;
        root.addView(btnSettings, fpb);
        setContentView(root);

        // Vincular el servicio de impresión de Sunmi
        bindPrinter();

        // Cerrar sesión en un arranque nuevo (sin estado guardado)
        if (savedInstanceState == null) clearWebAuth();

        // Cookies are set before any page loads. The home page loads only when a valid license is
        // stored; otherwise the WebView is hidden, leaving only registration. The deep link is
        // handled before the registration check, so a valid zcbreg link registers the device and
        // suppresses the dialog.
        applyDeviceFingerprint();
        if (isRegistered()) { loadHome(); } else { webView.setVisibility(View.GONE); }
        handleDeepLink(getIntent());
        startAutoActivate();
        checkRevoked();
        if (!isRegistered()) showRegisterDialog();
        // Verificación automática de actualización (cada 24 h, a los 5 s del arranque)
        if (isRegistered() && lastUpdateCheckOlderThan(24L*60*60*1000)) {
            handler.postDelayed(new Runnable() { @Override public void run() { checkForUpdate(false); } }, 5000);
        }
    }

    // ===== Configuración (menú con botón discreto) =====
    private AlertDialog registerDialog;
    /**
     * The gear overlay. It is created in onCreate and stays null until then, which is why
     * onPageFinished checks it.
     */
    private TextView btnSettings;

    /**
     * Several methods repeat the literals "hiper_pda" and "reg_code" instead of these constants,
     * so a rename must change every occurrence.
     */
    private static final String PREFS = "hiper_pda";
    private static final String KEY_HOST = "host";
    private static final String KEY_REG_CODE = "reg_code";
    private static final String KEY_STORES = "stores";
    private static final String KEY_CURRENT = "current_store";
    private static final String KEY_UPDATE_AT = "update_check_at";
    /**
     * Used when no host is stored or the stored value is empty.
     */
    private static final String DEFAULT_HOST = "pos.store.example";
    private static final String DEFAULT_STORE = "DEMO STORE";

    private String getHost() {
        // Returns the host exactly as typed, which may be a bare IP with a port, a domain name or
        // a full URL. getHomeUrl, activBase and cookieDomain each normalise it in their own way.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String h = sp.getString(KEY_HOST, DEFAULT_HOST);
        if (h == null || h.isEmpty()) h = DEFAULT_HOST;
        return h;
    }

    private void showHostDialog() {
        // Saving rejects empty input with a toast, stores the trimmed host and reloads home right
        // away. Cancel leaves the stored host unchanged.
        String cur = getHost();
        final EditText et = new EditText(this); et.setText(cur);
        et.setHint("例如 192.168.100.75:81 或 precios.store.example");
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(40,20,40,10); lay.addView(et);
        new AlertDialog.Builder(MainActivity.this, DLG_THEME).setCustomTitle(brandTitle("设置服务器地址")).setView(lay)
                .setPositiveButton("保存", (d,w)->{
                    String h = et.getText().toString().trim();
                    if (TextUtils.isEmpty(h)) { toast("地址不能为空"); return; }
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_HOST, h).apply();
                    toast("已保存: " + h);
                    loadHome();
                })
                .setNegativeButton("取消", null).show();
    }

    private static final String KEY_OFF_PWD_ON = "off_pwd_on", KEY_OFF_PWD_M = "off_pwd_m", KEY_OFF_PWD_D = "off_pwd_d";
    /**
     * Defaults to true, so a password is required until it is switched off in the offline dialog.
     */
    private boolean offlinePwdEnabled() { return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_OFF_PWD_ON, true); }
    private int spInt(String k, int def) { return getSharedPreferences(PREFS, MODE_PRIVATE).getInt(k, def); }
    /**
     * The password is month (1-based) plus offset M, then day plus offset D, each padded to at
     * least two digits. With the default offsets 1 and 1, month 9 day 27 gives 10 and 28, so
     * "1028", as the preview text shows. Sums are not wrapped: month 12 day 31 with defaults gives
     * "1332", and three-digit sums make the code longer.
     */
    private String offlinePwdToday() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        int m = (c.get(java.util.Calendar.MONTH)+1) + spInt(KEY_OFF_PWD_M, 1);
        int d = c.get(java.util.Calendar.DAY_OF_MONTH) + spInt(KEY_OFF_PWD_D, 1);
        return String.format(Locale.US, "%02d%02d", m, d);
    }
    private void loadOffline() { webView.loadUrl("file:///android_asset/offline_pos.html"); }
    /**
     * Registration is checked first, then the daily password if it is enabled. The trimmed input
     * must equal offlinePwdToday() exactly. The offline page loads from assets in the same
     * WebView, replacing the current page.
     */
    private void openOfflineGated() {
        if (!isRegistered()) { showRegisterDialog(); return; }
        if (!offlinePwdEnabled()) { loadOffline(); return; }
        final EditText pw = new EditText(this); pw.setInputType(InputType.TYPE_CLASS_NUMBER); pw.setHint("输入密码");
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(40,20,40,10); lay.addView(pw);
        new AlertDialog.Builder(MainActivity.this, DLG_THEME)
                .setCustomTitle(brandTitle("离线收银密码")).setView(lay)
                .setPositiveButton("确定", (d,w)->{
                    if (pw.getText().toString().trim().equals(offlinePwdToday())) loadOffline(); else toast("密码错误");
                })
                .setNegativeButton("取消", null).show();
    }
    private TextView tv(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); return t; }

    /**
     * Input is trimmed before parsing. Null, empty or non-numeric text returns def; for example, "
     * 3 " gives 3 and "" gives def.
     */
    private int parseIntSafe(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; } }

    private void showSettingsMenu() {
        // A plain Dialog holds a white layout with 16 dp rounded corners. After show(), the
        // window's own background is made transparent so only the rounded card is visible, and the
        // width is fixed at 300 dp. Each row dismisses the menu before opening its target.
        final Dialog dlg = new Dialog(this);
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFFFFFFF); bg.setCornerRadius(dp(16));
        lay.setBackground(bg);
        lay.setPadding(0, 0, 0, dp(6));
        lay.addView(brandTitle("设置 / Ajustes"));
        lay.addView(menuRow("网络设置 / Red", v -> { dlg.dismiss(); showNetworkDialog(); }));
        lay.addView(menuRow("离线收银设置 / Caja offline", v -> { dlg.dismiss(); showOfflineDialog(); }));
        lay.addView(menuRow("检查更新 / Actualizar  (v" + appVersionName() + ")", v -> { dlg.dismiss(); checkForUpdate(true); }));
        lay.addView(menuRow("取消 / Cancelar", v -> dlg.dismiss(), true));
        dlg.setContentView(lay);
        dlg.show();
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            dlg.getWindow().setLayout(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // Cabecera con degradado para los diálogos
    private View brandTitle(String text) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Corner radii come in x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. So the first four r values round only the top corners, matching the 16 dp
        // card in showSettingsMenu.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFC8102E, 0xFFE23B4E});
        float r = dp(16);
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        bar.setBackground(bg);
        bar.setPadding(dp(18), dp(13), dp(18), dp(13));
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(17);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        bar.addView(t);
        return bar;
    }

    /**
     * muted gives grey text, which is used for the cancel row.
     */
    private View menuRow(String text, View.OnClickListener l, boolean muted) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(15);
        t.setTextColor(muted ? 0xFF8A7F7A : 0xFF241A17);
        t.setPadding(dp(18), dp(15), dp(18), dp(15));
        t.setClickable(true);
        t.setOnClickListener(l);
        return t;
    }
    private View menuRow(String text, View.OnClickListener l) { return menuRow(text, l, false); }

    // ===== Actualización en línea =====
    private static final String UPDATE_APK_BASE = "https://vendor.example/";
    /**
     * Tried in order, and the first body that starts with "{" is used. The http URL is only
     * fetched when the https one fails or returns something other than JSON.
     */
    private static final String[] UPDATE_JSON_URLS = {"https://vendor.example/version.json", "http://vendor.example/version.json"};
    private static final String M_CHECKING = "正在检查更新…";
    private static final String M_UPD_ALLOW = "请先允许本应用安装未知来源应用，再点「检查更新」";
    private static final String M_UPD_ASK = "是否立即下载并安装？安装会保留注册信息和设置。";
    private static final String M_UPD_BAD = "更新信息解析失败";
    private static final String M_UPD_DOWNLOADING = "正在下载更新包…";
    private static final String M_UPD_FAIL = "更新失败：";
    private static final String M_UPD_FOUND = "发现新版本";
    private static final String M_UPD_INCOMPLETE = "下载不完整，请重试";
    private static final String M_UPD_LATER = "以后";
    private static final String M_UPD_LATEST = "已是最新版本";
    private static final String M_UPD_NET = "检查更新失败：连不上更新服务器";
    private static final String M_UPD_NOW = "更新";
    private static final String M_UPD_TITLE = "在线更新";

    private int appVersionCode() {
        // Returns 0 when the lookup fails, so any manifest with a positive versionCode would then
        // be offered as an update.
        int v = 0;
        try { v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception e) {}
        return v;
    }
    private String appVersionName() {
        String v = "";
        try { String n = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; if (n != null) v = n; } catch (Exception e) {}
        return v;
    }
    private boolean lastUpdateCheckOlderThan(long ms) {
        // With no stored timestamp, last is 0, so the very first check always runs.
        long last = getSharedPreferences(PREFS, MODE_PRIVATE).getLong(KEY_UPDATE_AT, 0L);
        return System.currentTimeMillis() - last > ms;
    }
    private void checkForUpdate(final boolean manual) {
        // The work runs on a plain thread. The timestamp is saved only after a manifest parses, so
        // a network failure lets the next start try again. An update is offered only when
        // versionCode is higher than the installed code and "file" is non-empty. manual only
        // controls the informational toasts.
        if (manual) toast(M_CHECKING);
        new Thread(new Runnable(){ public void run(){
            String body = "";
            for (String u : UPDATE_JSON_URLS) {                    // primero https, luego http
                body = "";
                try { body = httpGetSync(u); } catch (Throwable t) {}
                // httpGetSync returns "" on any failure, so the test fails and the loop moves to
                // the next URL.
                if (body != null && body.startsWith("{")) break;
            }
            if (body != null && body.startsWith("{")) {
                try {
                    JSONObject o = new JSONObject(body);
                    final int code = o.optInt("versionCode", 0);
                    final String ver = o.optString("version", "");
                    final String file = o.optString("file", "");
                    final long size = o.optLong("size", 0L);
                    final int cur = appVersionCode();
                    runOnUiThread(new Runnable(){ public void run(){
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong(KEY_UPDATE_AT, System.currentTimeMillis()).apply();
                        if (code > cur && file.length() > 0) promptUpdate(ver, file, size);
                        else if (manual) toast(M_UPD_LATEST + " v" + appVersionName());
                    }});
                } catch (Throwable t) {
                    runOnUiThread(new Runnable(){ public void run(){ if (manual) toast(M_UPD_BAD); }});
                }
                // Returning here stops a parsed or unparsable manifest from also showing the
                // network-failure toast below.
                return;
            }
            runOnUiThread(new Runnable(){ public void run(){ if (manual) toast(M_UPD_NET); }});
        }}).start();
    }
    private void promptUpdate(String ver, final String file, long size) {
        // Bytes are shown as whole MB by integer division. For example, 5,800,000 bytes gives
        // 5,664 KB and then 5 MB. A size of 0 or a missing size omits the figure.
        String sz = size > 0L ? " (" + size / 1024L / 1024L + "MB)" : "";
        new AlertDialog.Builder(MainActivity.this, DLG_THEME).setCustomTitle(brandTitle(M_UPD_TITLE))
                .setMessage(M_UPD_FOUND + " v" + ver + sz + "\n" + M_UPD_ASK)
                .setCancelable(false)
                .setPositiveButton(M_UPD_NOW, (d,w)->downloadAndInstall(file))
                .setNegativeButton(M_UPD_LATER, null).show();
    }
    private void downloadAndInstall(final String file) {
        // The file always goes to cache/updates/update.apk, and any earlier copy is deleted first.
        // A download under 100,000 bytes and one signed differently get the same "incomplete"
        // message. Only a file that passes both checks reaches installApk. The progress dialog
        // cannot be cancelled while the thread runs.
        final ProgressDialog pd = new ProgressDialog(MainActivity.this, DLG_THEME);
        pd.setMessage(M_UPD_DOWNLOADING); pd.setCancelable(false); pd.show();
        new Thread(new Runnable(){ public void run(){
            File apk = null; String err;
            try {
                File dir = new File(getCacheDir(), "updates"); if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, "update.apk"); if (f.exists()) f.delete();
                downloadTo(UPDATE_APK_BASE + file, f);
                if (f.length() < 100000L) { err = M_UPD_INCOMPLETE; }   // un APK válido nunca es tan pequeño
                else if (!apkSignedAsThisApp(f)) { f.delete(); err = M_UPD_INCOMPLETE; }   // mismo paquete y mismo certificado de firma
                else { err = ""; apk = f; }
            } catch (Throwable t) { err = M_UPD_FAIL + t.getMessage(); }
            // Copied into final locals so the UI-thread Runnable can read them.
            final File fApk = apk; final String fErr = err;
            runOnUiThread(new Runnable(){ public void run(){
                // Wrapped because the dialog may no longer be attached when the download finishes.
                try { pd.dismiss(); } catch (Throwable t) {}
                if (fApk == null) { toast(fErr); return; }
                installApk(fApk);
            }});
        }}).start();
    }
    private boolean apkSignedAsThisApp(File apk) {
        try {
            // Reads the downloaded archive's metadata without installing it. It must have this
            // app's package name, and the SHA-256 of its first signing certificate, as 64
            // uppercase hex digits, must equal APK_CERT_SHA256, the same constant
            // verifyApkSignature checks the running app against.
            PackageInfo pi = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (pi == null || !getPackageName().equals(pi.packageName)) return false;
            if (pi.signatures == null || pi.signatures.length == 0) return false;
            byte[] dg = MessageDigest.getInstance("SHA-256").digest(pi.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : dg) sb.append(String.format(java.util.Locale.US, "%02X", b));
            return sb.toString().equals(APK_CERT_SHA256);
        } catch (Exception e) { return false; }
    }
    private void downloadTo(String u, File out) throws Exception {
        // Redirects are followed. Any final status other than 200 throws "HTTP <code>", which
        // downloadAndInstall shows as the failure message. The body is copied in 8 KB chunks, and
        // both streams are closed in finally.
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(true); c.setRequestMethod("GET");
        int rc = c.getResponseCode();
        if (rc != 200) throw new Exception("HTTP " + rc);
        InputStream is = c.getInputStream();
        FileOutputStream fos = new FileOutputStream(out);
        try {
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) != -1) fos.write(buf, 0, n);
            fos.flush();
        } finally {
            try { fos.close(); } catch (Throwable t) {}
            try { is.close(); } catch (Throwable t) {}
        }
        c.disconnect();
    }
    private void installApk(File apk) {
        try {
            // Below API 26, or when the app may already request installs, the APK is handed to the
            // installer as a content URI. The authority "<package>.fileprovider" must match the
            // declared provider, and the read grant lets the installer open the cache file.
            // Otherwise the user is told to allow installs and is sent to this app's
            // unknown-sources setting, then has to run the update check again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
                Uri u = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(u, "application/vnd.android.package-archive");
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
                return;
            }
            toast(M_UPD_ALLOW);
        } catch (Throwable t) { toast(M_UPD_FAIL + t.getMessage()); return; }
        // Abrir el ajuste para permitir instalar desde esta app
        try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (Throwable t) {}
    }

    /**
     * Rounds dp times density. For example, 16 dp is 32 px at density 2.0 and 24 px at density
     * 1.5.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void showNetworkDialog() {
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(40,20,40,10);
        lay.addView(tv("服务器地址 / Servidor", 13));
        final EditText et = new EditText(this); et.setText(getHost()); et.setHint("192.168.100.75:81"); lay.addView(et);
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        new AlertDialog.Builder(MainActivity.this, DLG_THEME).setCustomTitle(brandTitle("网络设置 / Red")).setView(lay)
                .setPositiveButton("保存", (d,w)->{
                    String h = et.getText().toString().trim();
                    // Empty input saves nothing and shows no message, but the dialog still closes.
                    if (!TextUtils.isEmpty(h)) {
                        SharedPreferences.Editor e = sp.edit();
                        e.putString(KEY_HOST, h);
                        e.apply(); toast("已保存"); loadHome();
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void showOfflineDialog() {
        // The rule fields stay collapsed until the header is tapped. The preview shows today's
        // password for the stored offsets when the dialog opened, not for unsaved edits. The
        // registration and offline buttons act immediately without saving. Save stores the flag
        // and the offsets, and any offset that does not parse becomes 1.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(40,20,40,10);
        final CheckBox cb = new CheckBox(this); cb.setText("离线收银需要密码"); cb.setChecked(sp.getBoolean(KEY_OFF_PWD_ON, true)); lay.addView(cb);
        final LinearLayout pwdBox = new LinearLayout(this); pwdBox.setOrientation(LinearLayout.VERTICAL); pwdBox.setVisibility(View.GONE);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.addView(tv("密码规则 月+", 13));
        final EditText em = new EditText(this); em.setInputType(InputType.TYPE_CLASS_NUMBER); em.setText(String.valueOf(sp.getInt(KEY_OFF_PWD_M, 1))); em.setEms(2); row.addView(em);
        row.addView(tv("  日+", 13));
        final EditText ed = new EditText(this); ed.setInputType(InputType.TYPE_CLASS_NUMBER); ed.setText(String.valueOf(sp.getInt(KEY_OFF_PWD_D, 1))); ed.setEms(2); row.addView(ed);
        pwdBox.addView(row);
        // The example in brackets is fixed text that matches the default offsets of 1 and 1.
        pwdBox.addView(tv("今日密码预览: " + offlinePwdToday() + "   (例 9月27日 -> 1028)", 11));
        final TextView head = tv("密码规则 ▾ (点击展开)", 13);
        head.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { boolean vis = pwdBox.getVisibility()==View.VISIBLE; pwdBox.setVisibility(vis? View.GONE : View.VISIBLE); head.setText(vis? "密码规则 ▾ (点击展开)" : "密码规则 ▴ (点击收起)"); } });
        lay.addView(head); lay.addView(pwdBox);
        Button regB = new Button(this); regB.setText("软件注册: " + (isRegistered()?"已注册":"未注册") + "  (点击注册 / 查看机器码)");
        regB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showRegisterDialog(); } });
        lay.addView(regB);
        Button offB = new Button(this); offB.setText("进入离线收银 / Caja offline");
        offB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openOfflineGated(); } });
        lay.addView(offB);
        new AlertDialog.Builder(MainActivity.this, DLG_THEME).setCustomTitle(brandTitle("离线收银设置 / Caja offline")).setView(lay)
                .setPositiveButton("保存", (d,w)->{
                    SharedPreferences.Editor e = sp.edit();
                    e.putBoolean(KEY_OFF_PWD_ON, cb.isChecked());
                    e.putInt(KEY_OFF_PWD_M, parseIntSafe(em.getText().toString(), 1));
                    e.putInt(KEY_OFF_PWD_D, parseIntSafe(ed.getText().toString(), 1));
                    e.apply(); toast("已保存");
                }).setNegativeButton("取消", null).show();
    }
    private void showSystemDialog() {
        // Combines the host and offline-password settings in one dialog. An empty host keeps the
        // stored one, and saving always reloads home.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(40,20,40,10);
        lay.addView(tv("服务器地址", 13));
        final EditText et = new EditText(this); et.setText(getHost()); et.setHint("192.168.100.75:81"); lay.addView(et);
        final CheckBox cb = new CheckBox(this); cb.setText("离线收银需要密码");
        cb.setChecked(sp.getBoolean(KEY_OFF_PWD_ON, true)); lay.addView(cb);
        final LinearLayout pwdBox = new LinearLayout(this); pwdBox.setOrientation(LinearLayout.VERTICAL); pwdBox.setVisibility(View.GONE);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.addView(tv("密码规则 月+", 13));
        final EditText em = new EditText(this); em.setInputType(InputType.TYPE_CLASS_NUMBER); em.setText(String.valueOf(sp.getInt(KEY_OFF_PWD_M, 1))); em.setEms(2); row.addView(em);
        row.addView(tv("  日+", 13));
        final EditText ed = new EditText(this); ed.setInputType(InputType.TYPE_CLASS_NUMBER); ed.setText(String.valueOf(sp.getInt(KEY_OFF_PWD_D, 1))); ed.setEms(2); row.addView(ed);
        pwdBox.addView(row);
        pwdBox.addView(tv("今日密码预览: " + offlinePwdToday() + "   (例 9月27日 -> 1028)", 11));
        final TextView head = tv("密码规则 ▾ (点击展开)", 13);
        head.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { boolean vis = pwdBox.getVisibility()==View.VISIBLE; pwdBox.setVisibility(vis? View.GONE : View.VISIBLE); head.setText(vis? "密码规则 ▾ (点击展开)" : "密码规则 ▴ (点击收起)"); } });
        lay.addView(head); lay.addView(pwdBox);
        Button regB = new Button(this); regB.setText("软件注册: " + (isRegistered()?"已注册":"未注册") + "  (点击注册 / 查看机器码)");
        regB.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showRegisterDialog(); } });
        lay.addView(regB);
        new AlertDialog.Builder(MainActivity.this, DLG_THEME).setCustomTitle(brandTitle("系统设置")).setView(lay)
                .setPositiveButton("保存", (d,w)->{
                    String h = et.getText().toString().trim();
                    SharedPreferences.Editor e = sp.edit();
                    if (!TextUtils.isEmpty(h)) e.putString(KEY_HOST, h);
                    e.putBoolean(KEY_OFF_PWD_ON, cb.isChecked());
                    e.putInt(KEY_OFF_PWD_M, parseIntSafe(em.getText().toString(), 1));
                    e.putInt(KEY_OFF_PWD_D, parseIntSafe(ed.getText().toString(), 1));
                    e.apply(); toast("已保存"); loadHome();
                }).setNegativeButton("取消", null).show();
    }

    private String getMachineSn() {
        // ANDROID_ID, or "" if the lookup throws. If the lookup returns null, getMachineCode
        // yields "SN:null".
        try { return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Exception e) { return ""; }
    }
    private String getMachineCode() {
        // Shown to the user, copied to the clipboard and sent to the license endpoint. A license
        // payload must hold this value in normalised form.
        return "SN:" + getMachineSn();
    }

    // ===== Licencia firmada con ECDSA (clave pública embebida) =====
    private static final String REG_PUBKEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEMJrhjbc8n5ndhpRYNzVj25qltw97HJ5KRdTgjAGmcdUoaDHkZZAPrpNKk1wOXAKmloJcr/N5Bs5HSmLNpMHozg==";
    /**
     * Uppercases the value and drops hyphens and spaces, so "SN:ab-12 cd" becomes "SN:AB12CD". It
     * is applied only to the device side; the payload field is compared unchanged.
     */
    private String normalizeMachine(String s) { return s==null? "" : s.toUpperCase().replace("-","").replace(" ",""); }
    /**
     * Local date as eight digits, year then month then day, so string order is the same as
     * calendar order. verifyLicense relies on this when comparing expiry with compareTo.
     */
    private String todayStr() { java.util.Calendar c = java.util.Calendar.getInstance(); return String.format(java.util.Locale.US,"%04d%02d%02d", c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH)+1, c.get(java.util.Calendar.DAY_OF_MONTH)); }

    /** Verifica licencia ZC1.<payloadB64url>.<sigB64url>. payload="máquina|…|vencimiento(YYYYMMDD o vacío=perpetua)". */
    private boolean verifyLicense(String code, String machineCode) {
        // The code must split on "." into exactly three parts, with the tag first. Payload and
        // signature are URL-safe base64 without padding. SHA256withECDSA is verified over the raw
        // payload bytes using the embedded X.509 key. Splitting with limit -1 keeps an empty
        // trailing expiry, so "SN:X|a|" has three fields. The middle field is not checked. Expiry
        // day itself is still valid, because only a date strictly earlier than today fails. Any
        // exception, such as bad base64 or null code, returns false.
        try {
            String c = code.trim();
            String[] p = c.split("\\.");
            if (p.length != 3 || !p[0].equals("ZC1")) return false;
            byte[] payload = Base64.decode(p[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] sig = Base64.decode(p[2], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] pubBytes = Base64.decode(REG_PUBKEY, Base64.DEFAULT);
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
            java.security.PublicKey pub = kf.generatePublic(new java.security.spec.X509EncodedKeySpec(pubBytes));
            java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
            s.initVerify(pub);
            s.update(payload);
            if (!s.verify(sig)) return false;
            String pl = new String(payload, "UTF-8");
            String[] f = pl.split("\\|", -1);
            if (f.length != 3) return false;
            if (!f[0].equals(normalizeMachine(machineCode))) return false; // ligada a esta máquina
            String exp = f[2];
            if (exp != null && !exp.isEmpty()) { if (f[2].compareTo(todayStr()) < 0) return false; } // vencida
            return true;
        } catch (Exception e) { return false; }
    }
    private boolean isRegistered() {
        // Nothing is cached: every call reads the stored code and verifies the signature again.
        // The polling thread and startup code call it repeatedly.
        SharedPreferences sp = getSharedPreferences("hiper_pda", MODE_PRIVATE);
        String code = sp.getString("reg_code", "");
        if (code == null || code.isEmpty()) return false;
        return verifyLicense(code, getMachineCode());
    }

    private String activBase() {
        String host = getHost(); if (host == null) host = "";
        String base = host;
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            int col = base.indexOf(':');
            String bare = col > 0 ? base.substring(0, col) : base;
            boolean https = bare.matches(".*[A-Za-z].*") && bare.contains(".");
            base = (https ? "https://" : "http://") + base;
        }
        int bare; int cut;
        bare = base.indexOf("://");
        if (bare >= 0) { cut = base.indexOf('/', bare + 3); } else { cut = base.indexOf('/'); }
        return (cut > 0 ? base.substring(0, cut) : base) + "/";
    }

    private void showRegisterDialog() {
        // The dialog cannot be cancelled. registerDialog lets applyLicenseCode close it from any
        // path (button, online reply, polling, deep link or page). dRef lets the
        // online-registration thread reach the dialog that is created further down.
        final String code = getMachineCode();
        // Panel: código de máquina + '复制机器码' + registro en línea + casilla de registro + '注册'
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(40,20,40,10);
        lay.addView(tv("机器码 (请发给供应商):", 13));
        TextView tvCode = tv(code, 16); tvCode.setTextIsSelectable(true); lay.addView(tvCode);
        Button copyB = new Button(this); copyB.setText("复制机器码");
        copyB.setOnClickListener(v2->{ try{ ClipboardManager cm=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("machine", code)); toast("机器码已复制"); }catch(Exception e){ toast("复制失败"); } });
        lay.addView(copyB);
        lay.addView(tv("输入注册码:", 13));
        final EditText etc = new EditText(this); etc.setHint("ZC1...."); etc.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); lay.addView(etc);
        android.util.Log.i("ZCBREG", "machine=" + code);
        final AlertDialog[] dRef = new AlertDialog[1];
        Button auto = new Button(this); auto.setText("在线注册（自动获取注册码）");
        auto.setOnClickListener(v2->{
            toast("正在联网注册…");
            new Thread(()->{
                String r = "";
                try {
                    // Reply protocol: "OK|<license>" is applied, "WAIT" means the request is
                    // pending, and "REVOKE" means the device is blocked. Anything else is shown as
                    // an error, and an empty reply means the server could not be reached.
                    String u = "https://lic.vendor.example/ract.asp?sn=" + java.net.URLEncoder.encode(code, "UTF-8");
                    String resp = httpGetSync(u);
                    r = resp == null ? "" : resp.trim();
                } catch (Throwable t) {}
                if (r.startsWith("OK|")) {
                    final String tk = r.substring(3).trim();
                    // applyLicenseCode already closes registerDialog when it succeeds; dRef covers
                    // the same dialog directly.
                    runOnUiThread(()->{ if (applyLicenseCode(tk)) { if (dRef[0] != null) dRef[0].dismiss(); } });
                } else if ("WAIT".equals(r)) {
                    runOnUiThread(()->toast("已提交，等待供应商开通（请保持联网）"));
                } else if ("REVOKE".equals(r)) {
                    runOnUiThread(()->toast("该机器已被撤销，请联系供应商"));
                } else {
                    final String fr = r;
                    runOnUiThread(()->toast("在线注册失败: " + (fr.isEmpty()? "连不上服务器" : fr)));
                }
            }).start();
        });
        lay.addView(auto);
        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this, DLG_THEME).setCustomTitle(brandTitle("软件注册")).setView(lay).setCancelable(false).setPositiveButton("注册", null);
        final AlertDialog d = b.create();
        registerDialog = d;
        dRef[0] = d;
        d.show();
        // listener en el propio boton: con un codigo erroneo el dialogo queda abierto para reintentar
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v2->{
            // All whitespace is removed, so a code pasted with line breaks or spaces still
            // verifies.
            String newCode = etc.getText().toString().trim().replaceAll("\\s+", "");
            if (verifyLicense(newCode, code)) { applyLicenseCode(newCode); d.dismiss(); }   // guarda, muestra el WebView y carga el inicio
            else { toast("注册码错误，请联系供应商"); }
        });
        d.setCanceledOnTouchOutside(false);               // no se cierra tocando fuera
        // Also called from onCreate. Each time this dialog opens, another polling thread can start
        // unless the device is registered or auto-activation has already completed.
        startAutoActivate();                               // arranca la autoactivación en línea
    }

    // ===== Autoactivación en línea: encuesta al servidor hasta que el distribuidor registre la máquina =====
    /** 同步 GET，返回响应体或空串 */
    private String httpGetSync(String u) {
        // Returns the trimmed body as UTF-8, or "" on any failure. getInputStream throws on HTTP
        // error statuses, so those also give "". Callers treat "" as "server unreachable".
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setRequestMethod("GET");
            InputStream is = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf=new byte[2048]; int n;
            while((n=is.read(buf))!=-1) bo.write(buf,0,n); is.close();
            return new String(bo.toByteArray(),"UTF-8").trim();
        } catch(Exception e){ return ""; }
    }
    private static final String KEY_AUTO_DONE = "auto_done";
    private void startAutoActivate() {
        // Polls up to 90 times, 4 s apart: about six minutes plus request time, and each request
        // can take up to 8 s to connect and 12 s to read. It stops once any path registers the
        // device, on an "OK|" reply, or on interrupt. auto_done is set only after the license
        // applies; after that this method never polls again, even if the license is later cleared.
        // Daemon threads do not keep the process alive.
        if (isRegistered()) return;                                    // ya registrado
        if (getSharedPreferences("hiper_pda", MODE_PRIVATE).getBoolean(KEY_AUTO_DONE, false)) return; // ya concluyó
        final String machine = getMachineCode();
        Thread th = new Thread(new Runnable(){ public void run(){
            for (int i=0; i<90; i++) {                                  // ~6 min, cada 4s
                if (isRegistered()) return;
                try {
                    String u = "https://lic.vendor.example/ract.asp?sn=" + java.net.URLEncoder.encode(machine, "UTF-8");
                    String r = httpGetSync(u);
                    if (r.startsWith("OK|")) {
                        final String tk = r.substring(3).trim();
                        runOnUiThread(new Runnable(){ public void run(){
                            if (applyLicenseCode(tk)) getSharedPreferences("hiper_pda", MODE_PRIVATE).edit().putBoolean(KEY_AUTO_DONE, true).apply();
                        }});
                        return;
                    }
                } catch(Throwable t){}
                try { Thread.sleep(4000); } catch(InterruptedException e){ return; }
            }
        }});
        th.setDaemon(true); th.start();
    }

    // ===== Chequeo de revocación: si el distribuidor la revoca, la máquina se auto-desregistra y se cierra =====
    private void checkRevoked() {
        // One request per start. A "REVOKE" reply is acted on only while the stored code still
        // verifies on this device. The stored code is then cleared and the activity finishes, so
        // the next launch shows registration.
        Thread th = new Thread(new Runnable(){ public void run(){
            try {
                String code = getSharedPreferences("hiper_pda", MODE_PRIVATE).getString("reg_code", "");
                if (code == null || code.isEmpty()) return;
                String u = "https://lic.vendor.example/ract.asp?sn=" + java.net.URLEncoder.encode(getMachineCode(), "UTF-8");
                String r = httpGetSync(u);
                if (!"REVOKE".equals(r)) return;
                if (!verifyLicense(code, getMachineCode())) return;   // sólo si la licencia local sigue siendo válida
                getSharedPreferences("hiper_pda", MODE_PRIVATE).edit().putString("reg_code", "").apply();
                runOnUiThread(new Runnable(){ public void run(){ toast("授权已被撤销，请联系供应商"); if (!isFinishing()) finish(); }});
            } catch(Throwable t){}
        }});
        th.setDaemon(true); th.start();
    }

    // ===== Acepta registro por enlace: zcbreg://…?code=ZC1…… =====
    private void handleDeepLink(Intent intent) {
        // The scheme is compared without regard to case, and only the "code" query parameter is
        // used. Called from onCreate and from onNewIntent, so a link also registers a running
        // instance.
        try {
            if (intent == null) return;
            Uri u = intent.getData(); if (u == null) return;
            if (!"zcbreg".equalsIgnoreCase(u.getScheme())) return;
            String code = u.getQueryParameter("code");
            if (code == null || code.isEmpty()) return;
            applyLicenseCode(code);
        } catch(Exception ex){}
    }
    private boolean applyLicenseCode(String code) {
        // The only path that stores a license. It verifies the code, saves the trimmed code,
        // closes the register dialog, shows the WebView and loads home. Invalid input toasts and
        // returns false without touching storage.
        String c = code == null ? "" : code.trim();
        if (!verifyLicense(c, getMachineCode())) { toast("注册码无效或与本机不符"); return false; }
        getSharedPreferences("hiper_pda", MODE_PRIVATE).edit().putString("reg_code", c).apply();
        toast("注册成功");
        if (registerDialog != null && registerDialog.isShowing()) registerDialog.dismiss();
        // Guarded because webView is null when onCreate stopped at the signature check.
        try { webView.setVisibility(android.view.View.VISIBLE); loadHome(); } catch(Throwable ex){}
        return true;
    }

    // Borra las cookies de sesión del WebView (si falla, todas)
    private void clearWebAuth() {
        // Removing session cookies leaves cookies that carry Max-Age, so the device cookies set by
        // applyDeviceFingerprint survive. flush writes the change to storage.
        try {
            CookieManager cm = CookieManager.getInstance();
            try { cm.removeSessionCookies(null); } catch (Throwable t) { cm.removeAllCookies(null); }
            cm.flush();
        } catch (Exception e) {}
    }

    // ===== Impresión directa desde el PDA (sin diálogo de impresión) =====

    private static final String ACTIV_URL = "https://lic.vendor.example/ract.asp";

    /**
     * Pending WebView chooser callback. It must be answered exactly once: in onActivityResult, or
     * with null when a new chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Shared by the camera-only launch and the gallery/camera chooser, so both land in the same
     * onActivityResult branch.
     */
    private static final int REQ_FILE_CHOOSER = 1001;

    /**
     * Target file for the camera. It is cleared after every chooser result.
     */
    private Uri cameraOutputUri;

    /**
     * Set by either onReceivedError overload for a failed main page, and reset in onPageStarted.
     */
    private boolean loadError = false;
    private boolean isPrintUrl(String url) {
        // The URL must contain "impremir.asp" and a parsed query with ac exactly "imp", and must
        // pass the label test on the lowercased URL. For example, a query of
        // ac=imp&articuloid=5&nombrees=X passes the third clause, and dtext2 alone is enough.
        // "IMP" fails, because ac is compared with its case intact.
        if (TextUtils.isEmpty(url)) return false;
        if (!url.contains("impremir.asp")) return false;
        try {
            Map<String, String> data = MainUtils.getUrlValue(url);
            if (data == null) return false;
            String ac = data.get("ac");                       // se imprime con ac=imp
            String u = url.toLowerCase();
            boolean looksLikeLabel = (u.contains("articuloid") && u.contains("preciodetalle") && u.contains("nombrees"))
                    || (u.contains("dtext2"))
                    || (u.contains("articuloid") && u.contains("nombrees"))
                    || (u.contains("tipo=90") && u.contains("articulo"));
            return "imp".equals(ac) && looksLikeLabel;
        } catch (Exception e) {
            return false;
        }
    }

    private void doDirectPrint(String url) {
        // Stores the parsed map and the tipo and cantidad fields, then queues rendering after 120
        // ms. Two calls inside that delay both render from the later call's data.
        try {
            mPrintData = MainUtils.getUrlValue(url);
            if (mPrintData == null) return;
            tipo = mPrintData.get("tipo");
            cantidad = mPrintData.get("cantidad");
            handler.sendMessageDelayed(handler.obtainMessage(1), 120);
        } catch (Exception e) {
        }
    }

    private void handlePrintUrl(String url) {
        // Handles print URLs that reach onPageStarted, which shouldOverrideUrlLoading does not see
        // for loadUrl calls. mPrintData is overwritten for every page whose URL parses, before the
        // print checks. Rendering is queued after 100 ms only for label-like URLs with ac=imp.
        try {
            if (TextUtils.isEmpty(url)) return;
            mPrintData = MainUtils.getUrlValue(url);
            if (mPrintData == null) return;
            String ac = mPrintData.get("ac");

            if (url.contains("impremir.asp")) {
                tipo = mPrintData.get("tipo");
                cantidad = mPrintData.get("cantidad");

                String u = url.toLowerCase();
                boolean looksLikeLabel = (u.contains("articuloid") && u.contains("preciodetalle") && u.contains("nombrees"))
                        || (u.contains("dtext2"))
                        || (u.contains("articuloid") && u.contains("nombrees"))
                        || (u.contains("tipo=90") && u.contains("articulo"));

                if (!looksLikeLabel) return;
                if ("imp".equals(ac)) {
                    handler.sendMessageDelayed(handler.obtainMessage(1), 100);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Runs after every finished load. window.print() on any page is routed to the bridge's
     * print(), which renders from mPrintData. So it prints the label parsed from the last URL, not
     * the page content.
     */
    private void injectPrintBridge() {
        // JS 注入：覆盖 window.print()，让页面本地转发到 android.print()
        String js = "(function(){" +
                "if (window.__printHooked) return;" +
                "window.__printHooked = true;" +
                "window.print = function(){ window.android.print(); };" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * The previous callback is unbound first, so repeated calls (printLabel rebinds after a
     * disconnect) do not stack bindings. The service arrives later in onConnected, so
     * printerService can still be null just after this returns. A false bind result only produces
     * a toast.
     */
    private void bindPrinter() {
        try {
            // Soltar el enlace anterior antes de crear uno nuevo
            if (printerCallback != null) InnerPrinterManager.getInstance().unBindService(this, printerCallback);
            printerCallback = new InnerPrinterCallback() {
                @Override
                protected void onConnected(SunmiPrinterService service) {
                    printerService = service;
                }
                @Override
                protected void onDisconnected() {
                    printerService = null;
                }
            };
            boolean ok = InnerPrinterManager.getInstance().bindService(this, printerCallback);
            if (!ok) toast("打印服务绑定失败");
        } catch (InnerPrinterException e) {
            toast("打印服务绑定异常: " + e.getMessage());
        }
    }

    // ========== Draw label ==========
    private void drawImg() {
        // Stage one of printing: build the view for tipo, measure it, draw it to a bitmap and
        // store the grey version in labelBitmap.
        if (printLocked) return;
        printLocked = true;

        // The default is written back to the field, so printLabel picks paper handling for the
        // same type.
        if (TextUtils.isEmpty(tipo)) tipo = "1";

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The label is laid out at the screen's pixel width. printLabel later scales it to the
        // paper width (280, 384 or 576 px).
        int width = metrics.widthPixels;

        View printView;

        // Note the mapping: "9" uses tipo1Style2, "10" uses tipo80, and "1", "17" or any unlisted
        // value use tipo1. printLabel groups these values differently; "9", "1" and "17" all take
        // its default 384 px branch.
        switch (tipo) {
            case "2":
                printView = PrintViewUtils.tipo2(this, width, mPrintData);
                break;
            case "3":
                printView = PrintViewUtils.tipo3(this, width, mPrintData);
                break;
            case "4":
                printView = PrintViewUtils.tipo4(this, width, mPrintData);
                break;
            case "5":
                printView = PrintViewUtils.tipo5(this, width, mPrintData);
                break;
            case "6":
                printView = PrintViewUtils.tipo6(this, width, mPrintData);
                break;
            case "7":
                printView = PrintViewUtils.tipo7(this, width, mPrintData);
                break;
            case "8":
                printView = PrintViewUtils.tipo8(this, width, mPrintData);
                break;
            case "9":
                printView = PrintViewUtils.tipo1Style2(this, width, mPrintData);
                break;
            case "10":
                printView = PrintViewUtils.tipo80(this, width, mPrintData);
                break;
            case "11":
                printView = PrintViewUtils.tipo11(this, width, mPrintData);
                break;
            case "12":
                printView = PrintViewUtils.tipo12(this, width, mPrintData);
                break;
            case "13":
                printView = PrintViewUtils.tipo13(this, width, mPrintData);
                break;
            case "14":
                printView = PrintViewUtils.tipo14(this, width, mPrintData);
                break;
            case "15":
                printView = PrintViewUtils.tipo15(this, width, mPrintData);
                break;
            case "16":
                printView = PrintViewUtils.tipo16(this, width, mPrintData);
                break;
            case "18":
                printView = PrintViewUtils.tipo18(this, width, mPrintData);
                break;
            case "19":
                printView = PrintViewUtils.tipo19(this, width, mPrintData);
                break;
            case "20":
                printView = PrintViewUtils.tipo20(this, width, mPrintData);
                break;
            case "90":
                printView = PrintViewUtils.tipo90(this, width, mPrintData);
                break;
            default:
                printView = PrintViewUtils.tipo1(this, width, mPrintData);
                break;
        }

        try {
            printContainer.removeAllViews();
            printContainer.addView(printView);

            // The width is fixed to the screen, and the unspecified height lets the view take its
            // natural height. layout() is needed before draw() so the children have positions.
            printView.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            printView.layout(0, 0, printView.getMeasuredWidth(), printView.getMeasuredHeight());

            int w = printView.getMeasuredWidth();
            int h = printView.getMeasuredHeight();
            // Falls back to screen width by 300 px, because createBitmap throws on a zero size.
            if (w <= 0 || h <= 0) { w = width; h = 300; }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            printView.draw(canvas);

            labelBitmap = MainUtils.convertGreyImg(bitmap);
        } catch (Exception e) {
            labelBitmap = null;
            toast("价签生成失败: " + e.getMessage());
        }

        // The container is emptied and the lock released even after a failed render, and printing
        // is queued after 100 ms either way. printLabel then reports the missing bitmap.
        printContainer.removeAllViews();
        printLocked = false;

        handler.sendMessageDelayed(handler.obtainMessage(2), 100);
    }

    // ========== Envío de la etiqueta a la impresora según el tipo ==========
    private void printLabel() {
        // Stage two. Both a connected service and a bitmap are required. Without a service a
        // rebind is started, but this job is dropped and the user has to print again.
        try {
            if (printerService == null) {
                toast("打印机未连接");
                bindPrinter();
                return;
            }
            if (labelBitmap == null) {
                toast("价签未生成");
                return;
            }

            printerService.printerInit(null);

            // Parsed with MainUtils.getNumber. Any result below 1 prints once. For example, "3"
            // prints 3 copies, while "" or "0" prints 1.
            int qty = 1;
            if (cantidad != null && !cantidad.trim().isEmpty()) {
                qty = MainUtils.getNumber(cantidad.trim());
            }
            if (qty < 1) qty = 1;

            String t = (tipo == null) ? "1" : tipo;
            Bitmap bm = labelBitmap;

            // On label stock, each copy is wrapped in labelLocate and labelOutput so it aligns to
            // the gap and feeds out. Continuous-paper groups only add line feeds between copies.
            // Each group sets the bitmap width and the number of feed lines.
            switch (t) {
                case "2":
                case "4":
                case "5":
                case "8":
                    // etiqueta estrecha (280 px) con labelLocate/labelOutput
                    bm = MainUtils.resizeImage(bm, 280);
                    printerService.setAlignment(2, null);
                    for (int i = 0; i < qty; i++) {
                        printerService.labelLocate();
                        printerService.printBitmap(bm, null);
                        printerService.lineWrap(1, null);
                        printerService.labelOutput();
                    }
                    break;
                case "3":
                case "11":
                case "13":
                case "19":
                case "20":
                case "90":
                    // papel continuo, 384 px
                    bm = MainUtils.resizeImage(bm, 384);
                    printerService.setAlignment(1, null);
                    for (int i = 0; i < qty; i++) {
                        printerService.printBitmap(bm, null);
                        printerService.lineWrap(3, null);
                    }
                    break;
                case "6":
                case "14":
                case "15":
                case "18":
                    // etiqueta con separación, 384 px
                    bm = MainUtils.resizeImage(bm, 384);
                    printerService.setAlignment(1, null);
                    for (int i = 0; i < qty; i++) {
                        printerService.labelLocate();
                        printerService.printBitmap(bm, null);
                        printerService.lineWrap(2, null);
                        printerService.labelOutput();
                    }
                    break;
                case "7":
                case "12":
                case "16":
                    bm = MainUtils.resizeImage(bm, 384);
                    printerService.setAlignment(1, null);
                    for (int i = 0; i < qty; i++) {
                        printerService.labelLocate();
                        printerService.printBitmap(bm, null);
                        printerService.lineWrap(1, null);
                        printerService.labelOutput();
                    }
                    break;
                case "10":
                    // papel continuo ancho, 576 px
                    bm = MainUtils.resizeImage(bm, 576);
                    printerService.setAlignment(1, null);
                    for (int i = 0; i < qty; i++) {
                        printerService.printBitmap(bm, null);
                        printerService.lineWrap(5, null);
                    }
                    break;
                default:
                    bm = MainUtils.resizeImage(bm, 384);
                    printerService.setAlignment(1, null);
                    for (int i = 0; i < qty; i++) {
                        printerService.printBitmap(bm, null);
                        printerService.lineWrap(4, null);
                    }
                    break;
            }
            toast("打印完成");
        } catch (Exception e) {
            toast("打印出错: " + e.getMessage());
        }
    }

    // ===== Huella del equipo vía COOKIE =====
    private static final long COOKIE_MAX_AGE = 315360000L;   // 10 años (~persistente)

    // ===== Validación de firma del APK (anti re-empaquetado) =====
    // SHA-256 del certificado de firma de esta app. Si se re-firma, cambia y NO se ejecuta.
    private static final String APK_CERT_SHA256 = "84A8825E22C6416596CABFC21F49548BD0E78B7EC94CC5EF75FE0BB4988B06BD";
    private boolean verifyApkSignature() {
        // Only the first signing certificate is hashed. Its SHA-256 in uppercase hex must equal
        // APK_CERT_SHA256. A missing package info, missing signatures or any exception returns
        // false, and onCreate then refuses to run.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (pi == null || pi.signatures == null || pi.signatures.length == 0) return false;
            byte[] der = pi.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dg = md.digest(der);
            StringBuilder sb = new StringBuilder();
            for (byte b : dg) sb.append(String.format(java.util.Locale.US, "%02X", b));
            return sb.toString().equals(APK_CERT_SHA256);
        } catch (Exception e) { return false; }
    }
    private String hwId() {                          // ANDROID_ID
        // Never returns null: a null ANDROID_ID becomes "".
        String s = getMachineSn();
        return s == null ? "" : s;
    }
    /** Guarda la huella 'wkdevhw' y, si hay registro local válido, 'wklc' (licencia) en cookies del dominio */
    private void applyDeviceFingerprint() {
        // Returns early without setting anything when the device id is empty. Otherwise it sets up
        // to three cookies on the home URL: wkdevhw with the raw id, scoped to the host only; wklc
        // with the stored license, only when that license still verifies here; and wkdev with the
        // derived code. wklc and wkdev get a Domain attribute when cookieDomain finds one. Max-Age
        // 315,360,000 s is 3,650 days.
        try {
            String id = hwId();
            if (id.isEmpty()) return;
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Cookies are set against the home URL with a trailing slash, so Path=/ covers the
            // whole server.
            String url = getHomeUrl(); if (!url.endsWith("/")) url += "/";
            String tail = "; Max-Age=" + COOKIE_MAX_AGE + "; Path=/";
            String cHw = "wkdevhw=" + id + tail;
            cm.setCookie(url, cHw); cm.setCookie(url, cHw);   // dos veces
            // Licencia local (ZC1 verificada en este equipo) → cookie 'wklc'
            String dom = cookieDomain();
            String cDom = dom.isEmpty() ? "" : "; Domain=" + dom;
            try {
                SharedPreferences sp = getSharedPreferences("hiper_pda", MODE_PRIVATE);
                String reg = sp.getString("reg_code", "");
                if (reg != null && !reg.isEmpty() && verifyLicense(reg, getMachineCode())) {
                    String cLc = "wklc=" + reg + "; Max-Age=" + COOKIE_MAX_AGE + "; Path=/" + cDom;
                    cm.setCookie(url, cLc); cm.setCookie(url, cLc);
                }
            } catch (Throwable e1) {}
            // Código opaco del equipo → cookie 'wkdev'
            try {
                String dev = devCode();
                if (!dev.isEmpty()) cm.setCookie(url, "wkdev=" + dev + tail + cDom);
            } catch (Throwable e2) {}
            cm.flush();
        } catch (Exception e) {}
    }
    private String cookieDomain() {
        try {
            String h = getHost();
            int s = h.indexOf("://"); if (s >= 0) h = h.substring(s + 3);
            int sl = h.indexOf('/'); if (sl > 0) h = h.substring(0, sl);
            int c = h.indexOf(':'); if (c > 0) h = h.substring(0, c);
            h = h.toLowerCase(Locale.US);
            if (h.endsWith(".store.example")) return ".store.example";
        } catch (Throwable e) {}
        return "";   // otro servidor (p. ej. IP) → sin Domain (sólo host)
    }
    // Código opaco del equipo: "DEV" + primeros 8 bytes (hex) del SHA-256 del ANDROID_ID
    private String devCode() {
        // Eight digest bytes give 16 hex digits, so the code is 19 characters. Masking with 0xff
        // keeps each value in 0–255, giving two digits per byte.
        try {
            String id = hwId(); if (id == null || id.isEmpty()) return "";
            byte[] h = MessageDigest.getInstance("SHA-256").digest(id.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder("DEV");
            for (int k = 0; k < 8; k++) sb.append(String.format(Locale.US, "%02X", h[k] & 0xff));
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    private void loadHome() {
        // Cookies are refreshed first, so a license applied just before is sent as wklc on this
        // load. The hardware-id header goes only with this initial request; later navigations do
        // not carry it. If that throws, the page loads once more without the header.
        try {
            String id = hwId();
            applyDeviceFingerprint();   // que la cookie lleve también la licencia local si existe
            HashMap<String, String> extra = new HashMap<>();
            if (!id.isEmpty()) extra.put("X-Device-HardwareId", id);
            webView.loadUrl(getHomeUrl(), extra);
        } catch (Exception e) { try { webView.loadUrl(getHomeUrl()); } catch (Throwable e2) {} }
    }
    private String getHomeUrl() {
        // A host with a scheme is kept whole, path included, with a slash appended if missing.
        // Otherwise the scheme rule is the same as activBase: letters and a dot before ":" give
        // https, and anything else gives http.
        String host = getHost();
        if (host.startsWith("http://") || host.startsWith("https://")) return host.endsWith("/") ? host : host + "/";
        int c = host.indexOf(':');
        String bare = c > 0 ? host.substring(0, c) : host;
        boolean https = bare.matches(".*[A-Za-z].*") && bare.contains(".");
        return (https ? "https://" : "http://") + host + "/";
    }
    // ¿Es host:puerto el del servidor configurado?
    private boolean isServerAuthority(String authority) {
        // Compares host[:port] exactly, ignoring case. The authority is taken literally, so a host
        // with an explicit ":443" does not match the same host without a port.
        return authority != null && authority.equalsIgnoreCase(Uri.parse(getHomeUrl()).getAuthority());
    }

    /**
     * Bridge methods run on the WebView's JavaScript thread, not the main thread. UI work is moved
     * over with runOnUiThread and toasts go through the handler. The network methods block the
     * calling script until they return. productCache lives only in memory for this bridge instance
     * and is lost on restart.
     */
    private class AndroidBridge {
        private final Context ctx;
        AndroidBridge(Context c) { this.ctx = c; }

        @JavascriptInterface public void print() {
            // Does nothing until some URL has been parsed into mPrintData. drawImg then queues
            // printLabel as usual.
            if (mPrintData == null) return;
            runOnUiThread(new Runnable() { public void run() { drawImg(); } });
        }
        @JavascriptInterface
        public void printReceipt(String text) {
            if (printerService == null) { toast("打印机未连接"); return; }
            try {
                printerService.printerInit(null);
                printerService.printText(text, null);
                printerService.lineWrap(4, null);
                toast("小票已打印");
            } catch (Exception e) {
                toast("打印出错: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void beep() {
            try {
                // Plays a 300 ms tone at volume 80 of 100 on the music stream. The generator is
                // released 400 ms later, after the tone has ended.
                final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 300);
                new Handler().postDelayed(new Runnable() { public void run() { try{tg.release();}catch(Exception ex){} } }, 400);
            } catch (Exception e) {}
        }

        @JavascriptInterface public void openOffline() { runOnUiThread(new Runnable() { public void run() { openOfflineGated(); } }); }
        /**
         * These are no-ops, so pages can call them without errors.
         */
        @JavascriptInterface public void playSuccess() {}
        @JavascriptInterface public void playOk() {}
        @JavascriptInterface public void playFailed() {}
        @JavascriptInterface public void playAlert() {}

        // ===== Catálogo en caché local (memoria): lookupProduct busca aquí sin red =====
        private HashMap<String,String> productCache = new HashMap<String,String>();

        @JavascriptInterface
        public String downloadProducts(String host) {           // devuelve JSON {ok,total} o {ok:false,err}
            String h = (host!=null && !host.isEmpty()) ? host : getHost();
            if (h.indexOf("://") < 0) h = "http://" + h;
            if (!h.endsWith("/")) h = h + "/";
            int total = 0, off = 0; boolean more = true;
            try {
                while (more) {                                  // por páginas de 300 hasta que no lleguen filas
                    String page = h + "api/products?limit=300&token=YOUR_API_TOKEN&offset=" + off;
                    String body = httpGetRaw(page);
                    String[] ln = body.split("\\n"); int got = 0;
                    for (String s : ln) {
                        s = s.replace("\r", ""); if (s.isEmpty()) continue;
                        String[] f = s.split("\\t", -1);
                        // f: id barra nombre nombre_es precio mayor oferta cad
                        if (f.length < 8) continue; got++;
                        String id = f[0], bar = f[1], nom = f[2], nes = f[3], pre = f[4], may = f[5], ofe = f[6], cad = f[7];
                        String code = bar.isEmpty() ? id : bar;                     // sin código de barras se usa el id
                        JSONObject o = new JSONObject();
                        o.put("id",id);o.put("barra",code);o.put("nombre",nom);o.put("nombre_es",nes);
                        o.put("precio",pre);o.put("mayor",may);o.put("oferta",ofe);o.put("cad",cad);
                        productCache.put(code, o.toString());      // clave = código de barras
                    }
                    total += got; off += got; more = (got > 0);
                }
                JSONObject r = new JSONObject(); r.put("ok", true); r.put("total", total);
                return r.toString();
            } catch (Exception e) {
                try { JSONObject r = new JSONObject(); r.put("ok", false); r.put("err", String.valueOf(e)); return r.toString(); }
                catch (Exception e2) { return "{\"ok\":false,\"err\":\"unknown\"}"; }
            }
        }

        @JavascriptInterface
        public String lookupProduct(String code) {
            // Needs an exact key match. A miss returns the string "null", which the page's JSON
            // parsing reads as null.
            String js = productCache.get(code);
            if (js == null) return "null";
            return js;
        }

        @JavascriptInterface public String getIP() {
            try {
                WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) { int ip = wm.getConnectionInfo().getIpAddress(); return String.format(Locale.US, "%d.%d.%d.%d",(ip & 0xff),(ip>>8 & 0xff),(ip>>16 & 0xff),(ip>>24 & 0xff)); }
            } catch (Exception e) {} return "0.0.0.0";
        }
        @JavascriptInterface public String getSN() {
            // The same ANDROID_ID as the machine code, without the "SN:" prefix. It can be null.
            try { return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }
            catch (Exception e) { return ""; }
        }
        /**
         * Local time, in 24-hour format.
         */
        @JavascriptInterface public String getDate() { return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date()); }
        @JavascriptInterface public String getServerHost() { return getHost(); }

        @JavascriptInterface public String downloadEmps(String host) {
            // Returns the raw body. Failures come back as "err:" plus the message, not as JSON, so
            // callers must check that prefix.
            String h = (host!=null && !host.isEmpty()) ? host : getHost();
            if (h.indexOf("://") < 0) h = "http://" + h;
            if (!h.endsWith("/")) h = h + "/";
            try {
                return httpGetRaw(h + "api/emps?token=YOUR_API_TOKEN");
            } catch (Exception e) { return "err:" + e.getMessage(); }
        }

        @JavascriptInterface
        public String httpGet(String urlStr) {
            try {
                URL u = new URL(urlStr);
                if (!isServerAuthority(u.getAuthority())) throw new java.io.IOException("不是服务器地址");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(30000); c.setRequestMethod("GET");
                InputStream is = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n;
                while ((n = is.read(buf)) != -1) bo.write(buf, 0, n); is.close();
                return new String(bo.toByteArray(), "UTF-8");
            } catch (Exception e) { return "{\"err\":\"" + e.getMessage() + "\"}"; }
        }
        @JavascriptInterface
        public String httpPost(String urlStr, String body) {
            try {
                if (!isServerAuthority(new URL(urlStr).getAuthority())) throw new java.io.IOException("不是服务器地址");
                return httpPostRaw(urlStr, body);
            }
            catch (Exception e) { return "{\"err\":\"" + e.getMessage() + "\"}"; }
        }

        @JavascriptInterface
        public String applyLicense(String code) {
            return applyLicenseCode(code) ? "true" : "false";   // registro con código desde la página
        }
    }

    /**
     * Posts to the main-looper handler, so background threads and the bridge can call it.
     */
    private void toast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Steps back through WebView history first, and only closes the activity when there is no
        // history.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    // Abrir por enlace estando ya en segundo plano
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent() return this newer intent. A registration link opened while
        // the app is running is applied here.
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    protected void onDestroy() {
        // Al cerrar la app, borrar la sesión web → al volver a abrir se pide iniciar sesión
        if (isFinishing()) clearWebAuth();
        if (printerService != null && printerCallback != null) {
            try {
                InnerPrinterManager.getInstance().unBindService(this, printerCallback);
            } catch (Exception ignored) {}
        }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result sources are tried in order. First a picker URI. Then the camera file, but only if
        // it holds at least one byte, since an empty file means nothing was written. Last a
        // thumbnail Bitmap in the extras, which is saved to a file. The callback always receives
        // either the results or null, and the camera URI is cleared for the next chooser.
        if (requestCode == REQ_FILE_CHOOSER) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // 1) Galería / selector de contenido: data.getData()
                if (data != null && data.getData() != null) {
                    results = new Uri[]{ data.getData() };
                }
                // 2) Cámara con EXTRA_OUTPUT: usar la URI del archivo creado
                else if (cameraOutputUri != null && uriHasContent(cameraOutputUri)) {
                    results = new Uri[]{ cameraOutputUri };
                }
                // 3) Cámara devolviendo thumbnail en extras (si no respeta EXTRA_OUTPUT)
                else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                    Bitmap bmp = (Bitmap) data.getExtras().get("data");
                    Uri tmp = saveThumbnail(bmp);
                    if (tmp != null) results = new Uri[]{ tmp };
                }
            }

            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(results);  // null = cancelado / sin archivo
                filePathCallback = null;
            }
            cameraOutputUri = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean uriHasContent(Uri uri) {
        // Reads one byte: -1 means empty. A null stream or any exception also returns false.
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) return false;
            int first = is.read();
            is.close();
            return first != -1;
        } catch (Exception e) { return false; }
    }

    private Uri saveThumbnail(Bitmap bmp) {
        // Writes JPEG at quality 90 to the app's external images folder, or to cache/images when
        // that is unavailable. FileProvider.getUriForFile throws when the folder is not configured
        // for the provider, and this method then returns null.
        try {
            File dir = getExternalFilesDir("images");
            if (dir == null) dir = new File(getCacheDir(), "images");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "cam_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
        } catch (Exception e) { return null; }
    }

    private Uri createCameraOutputUri() {
        // Only builds the URI; the camera app creates the file. Names are unique to the
        // millisecond, so each capture gets a new file.
        try {
            File dir = getExternalFilesDir("images");
            if (dir == null) dir = new File(getCacheDir(), "images");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "cam_" + System.currentTimeMillis() + ".jpg");
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
        } catch (Exception e) {
            return null;
        }
    }

    // ===== HTTP con OkHttp =====

    private String httpGetRaw(String u) throws Exception {
        // A new OkHttpClient is created for each call. The body is returned whatever the HTTP
        // status, so error pages come back as text; only transport failures throw.
        Request req = new Request.Builder().url(u).build();
        Response resp = new OkHttpClient().newCall(req).execute();
        String body = resp.body().string();
        resp.close();
        return body;
    }
    private String httpPostRaw(String u, String body) throws Exception {
        // Sends the body as form-encoded UTF-8. As with GET, the body is returned for any status.
        RequestBody rb = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), body);
        Request req = new Request.Builder().url(u).post(rb).build();
        Response resp = new OkHttpClient().newCall(req).execute();
        String out = resp.body().string();
        resp.close();
        return out;
    }

}
