/*
 * Hosts a full-screen WebView that loads a web app from a LAN or a WAN base address, trying them
 * in an order set by the saved mode and by whether the device is on Wi-Fi, and shows a local help
 * page when every candidate fails during startup. When an http page finishes loading, its origin
 * is saved as the base, and the crash reporter and the update check build their API calls on that
 * base. The update check runs once per activity instance on a background thread. It may replace
 * the saved addresses, download a newer package, check its SHA-256 and signer, and offer to
 * install it. A long press opens a small native menu unless the page handles long presses itself,
 * and the page's file-chooser requests are passed through startActivityForResult.
 */
package com.zenrilor.chaosheng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request code that lets onActivityResult tell the chooser result opened by onShowFileChooser
     * apart from other results.
     */
    private static final int REQ_FILE = 51001;
    private static final String PREF = "chaosheng";
    private static final String K_LAN = "lan";
    private static final String K_WAN = "wan";
    /**
     * Mode values "lan" and "wan" pin one address; any other value, including the default "auto",
     * picks the order from the network type.
     */
    private static final String K_MODE = "mode";

    private WebView web;
    /**
     * True while a candidate address is loading; errors move on to the next candidate only in this
     * state. onPageFinished clears it, so later errors inside a working page never switch servers.
     */
    private boolean booting = true;
    /**
     * onPageFinished fires on every navigation, so this flag limits the update check to the first
     * http page of this activity instance.
     */
    private boolean autoChecked = false;
    /**
     * WebView callback waiting for a chooser result; it is answered with null when replaced or on
     * destroy, so the page is never left waiting.
     */
    private ValueCallback<Uri[]> pendingFileCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before any setup so crashes during onCreate are recorded too.
        installCrashReporter();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#fdf6f3"));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#fdf6f3"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setBuiltInZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                booting = false;
                // The help page is loaded without an http URL, so it fails this test and cannot
                // overwrite the saved base.
                if (url != null && url.startsWith("http")) {
                    saveBase(url);
                    if (!autoChecked) { autoChecked = true; autoCheckUpdate(); }
                }
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures count; a broken image or script inside a working page
                // does not skip the server.
                if (r != null && r.isForMainFrame() && booting) next();
            }
            @Override
            public void onReceivedError(WebView v, int code, String desc, String url) {
                // Older overload with no frame information, so any error while booting moves on to
                // the next candidate.
                if (booting) next();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // An earlier request that was never answered is completed with null before it is
                // replaced.
                if (pendingFileCb != null) { try { pendingFileCb.onReceiveValue(null); } catch (Throwable e) {} }
                pendingFileCb = cb;
                try {
                    Intent it = params.createIntent();
                    // If the page's accept attribute gives no MIME type, the chooser falls back to
                    // images.
                    if (it.getType() == null || it.getType().length() == 0) it.setType("image/*");
                    startActivityForResult(it, REQ_FILE);
                    return true;
                } catch (Throwable e) {
                    // The callback is dropped and false is returned, telling WebView that no
                    // chooser was shown.
                    pendingFileCb = null;
                    Toast.makeText(MainActivity.this, "打不开选图，长按页面→设置→检查更新", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });

        // 长按出菜单，除非网页已自己接管长按（window.__LP_MENU_ON）
        web.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // The result arrives asynchronously as a JSON literal, so the menu shows when
                    // the flag is anything other than boolean true, including null.
                    web.evaluateJavascript("(window.__LP_MENU_ON===true)", new ValueCallback<String>() {
                        @Override public void onReceiveValue(String r) {
                            if (r == null || r.indexOf("true") < 0) askMenu();
                        }
                    });
                } catch (Throwable e) { askMenu(); }
                // The event is consumed in every branch; the menu decision happens later in the
                // script callback.
                return true;
            }
        });

        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        load();
    }

    /**
     * Converts dp to pixels and rounds to the nearest value, e.g. density 2.75 and v=10 give
     * 27.5+0.5, cast to 28.
     */
    private int dip(int v) { return (int) (getResources().getDisplayMetrics().density * v + 0.5f); }

    /**
     * Static so they outlive one activity: reporter is the handler this class installed, and
     * beforeReporter is the one it hands crashes on to.
     */
    private static Thread.UncaughtExceptionHandler reporter, beforeReporter;

    private void installCrashReporter() {
        // If the current default is a reporter left by an earlier instance, this chains to the
        // handler saved before it. Without this, each recreation would wrap the last reporter, and
        // one crash would be logged several times.
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler() == reporter ? beforeReporter : Thread.getDefaultUncaughtExceptionHandler();
        beforeReporter = old;
        Thread.setDefaultUncaughtExceptionHandler(reporter = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(final Thread t, final Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    final String st = sw.toString();
                    // Appends to crash.txt in the app's external files directory, so earlier
                    // crashes are kept.
                    FileWriter fw = new FileWriter(new File(getExternalFilesDir(null), "crash.txt"), true);
                    fw.write(new Date().toLocaleString() + " thread=" + t.getName() + "\n" + st + "\n\n");
                    fw.close();
                    final String bb = prefs().getString(K_BASE, "");
                    // Posting is skipped until a page has loaded and a base has been saved.
                    if (bb.length() > 0) {
                        Thread rs = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    HttpURLConnection uc = (HttpURLConnection) new URL(bb + "api/diary").openConnection();
                                    uc.setRequestMethod("POST"); uc.setDoOutput(true);
                                    uc.setConnectTimeout(4000); uc.setReadTimeout(4000);
                                    uc.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                                    String msg = "App崩溃了，" + Build.VERSION.RELEASE + " thread=" + t.getName() + " " + e.getClass().getName();
                                    // Only the first 600 characters of the stack trace are sent.
                                    if (st.length() > 600) msg += " | " + st.substring(0, 600); else msg += " | " + st;
                                    // Flattens the text to a single line before JSONObject.quote
                                    // escapes it into the body.
                                    msg = msg.replace("\"", "'").replace("\n", " | ").replace("\\", "/");
                                    uc.getOutputStream().write(("{\"who\":\"zcode\",\"kind\":\"note\",\"text\":" + JSONObject.quote(msg) + "}").getBytes("utf-8"));
                                    uc.getInputStream().close();
                                } catch (Throwable ex) {}
                            }
                        });
                        rs.start();
                        // Waits at most 5 s for the post, so the previous handler still runs even
                        // if the server hangs.
                        rs.join(5000);
                    }
                } catch (Throwable ex) {}
                // Chains to the earlier handler so the platform's normal crash handling still
                // happens.
                if (old != null) old.uncaughtException(t, e);
            }
        });
    }

    private SharedPreferences prefs() { return getSharedPreferences(PREF, MODE_PRIVATE); }
    private String norm(String s) {
        if (s == null) return "";
        s = s.trim(); if (s.length() == 0) return "";
        if (!s.startsWith("http")) s = "http://" + s;
        if (!s.endsWith("/")) s = s + "/";
        return s;
    }
    private String getLanBase() { return norm(prefs().getString(K_LAN, "http://192.168.1.3:8892/")); }
    private String getWanBase() { return norm(prefs().getString(K_WAN, "https://chat.example/")); }
    private String getMode() { return prefs().getString(K_MODE, "auto"); }

    private static final String K_BASE = "base";

    private void saveBase(String url) {
        try {
            URL u = new URL(url);
            String b = u.getProtocol() + "://" + u.getAuthority() + "/";
            if (!b.equals(prefs().getString(K_BASE, ""))) prefs().edit().putString(K_BASE, b).apply();
        } catch (Throwable e) {}
    }

    // ===== 自动更新 =====
    private void autoCheckUpdate() {
        try {
            final String b = prefs().getString(K_BASE, "");
            // Without a saved base there is no server to ask.
            if (b.length() == 0) return;
            new Thread(new Runnable() {
                public void run() {
                    // 清理：已升级/已作废的旧包（版本号<=当前）删掉
                    try { File old = updateFile(); if (old.exists() && archiveVersionCode(old) <= myVersionCode()) old.delete(); } catch (Throwable e) {}
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(b + "api/update").openConnection();
                        c.setConnectTimeout(10000); c.setReadTimeout(15000);
                        InputStream in = c.getInputStream();
                        Reader rd = new InputStreamReader(in, "utf-8");
                        StringBuilder sb = new StringBuilder(); char[] buf = new char[2048]; int n;
                        try { while ((n = rd.read(buf)) > 0) sb.append(buf, 0, n); } finally { in.close(); }
                        final JSONObject u = new JSONObject(sb.toString());
                        // 服务端给出的新地址与现存地址不同→存起来
                        String nw = u.optString("wan", "");
                        // Addresses from the server are stored with a trailing slash. They take
                        // effect at the next load(), because the candidate order is only built
                        // there.
                        if (nw.length() > 0 && !nw.equals(prefs().getString(K_WAN, ""))) prefs().edit().putString(K_WAN, nw.endsWith("/") ? nw : nw + "/").apply();
                        String nl = u.optString("lan", "");
                        if (nl.length() > 0 && !nl.equals(prefs().getString(K_LAN, ""))) prefs().edit().putString(K_LAN, nl.endsWith("/") ? nl : nl + "/").apply();
                        int remote = u.optInt("versionCode", -1);
                        // A missing versionCode reads as -1 and never triggers; both url and
                        // sha256 must be present as well.
                        if (remote > myVersionCode() && u.has("url") && u.has("sha256")) {
                            // A file already on disk with exactly the remote version skips the
                            // download.
                            final boolean haveIt = updateFile().exists() && archiveVersionCode(updateFile()) == remote;
                            // Toasts and dialogs must be created on the main thread.
                            runOnUiThread(new Runnable() { public void run() {
                                try {
                                    if (haveIt) offerInstallOnly();
                                    else silentDownload(u);
                                } catch (Throwable e) {}
                            }});
                        }
                    } catch (Throwable e) {}
                }
            }).start();
        } catch (Throwable e) {}
    }

    // 静默下载→校验→提示安装
    private void silentDownload(final JSONObject u) {
        // The whole package is buffered in memory so it can be hashed before anything is written.
        final String url = u.optString("url", "");
        final String sha = u.optString("sha256", "");
        Toast.makeText(this, "发现新版本 " + u.optString("version", "?") + "，正在后台下载…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000); c.setReadTimeout(30000);
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384]; int n;
                    try { while ((n = in.read(buf)) > 0) bo.write(buf, 0, n); } finally { in.close(); }
                    byte[] data = bo.toByteArray();
                    // 校验
                    byte[] dg = MessageDigest.getInstance("SHA-256").digest(data);
                    StringBuilder hx = new StringBuilder();
                    // Builds a lowercase hex digest; the comparison ignores case, so an uppercase
                    // sha256 from the server also matches.
                    for (byte x : dg) hx.append(String.format("%02x", x));
                    if (!hx.toString().equalsIgnoreCase(sha)) {
                        runOnUiThread(new Runnable() { public void run() { try { Toast.makeText(MainActivity.this, "新版本包校验没过，已取消安装，重新打开再试", Toast.LENGTH_LONG).show(); } catch (Throwable e) {} }});
                        return;
                    }
                    // 存到应用的外部文件目录
                    FileOutputStream fo = new FileOutputStream(updateFile());
                    try { fo.write(data); } finally { fo.close(); }
                    runOnUiThread(new Runnable() { public void run() {
                        try {
                            offerInstallOnly();
                        } catch (Throwable e) {}
                    }});
                } catch (Throwable e) {
                    // Any failure, whether network, hashing or file write, ends here with one
                    // message.
                    runOnUiThread(new Runnable() { public void run() { try { Toast.makeText(MainActivity.this, "新版本下载失败，稍后重新打开再试", Toast.LENGTH_LONG).show(); } catch (Throwable ex) {} }});
                }
            }
        }).start();
    }


    /**
     * One fixed path shared by cleanup, download, version checks and install.
     */
    private File updateFile() { return new File(getExternalFilesDir(null), "update.apk"); }

    /**
     * Reads the version from the package file without installing it; returns -1 when the file is
     * missing or cannot be parsed.
     */
    private int archiveVersionCode(File apk) {
        try {
            PackageInfo pi = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (pi != null) return pi.versionCode;
        } catch (Throwable e) {}
        return -1;
    }

    private void offerInstallOnly() {
        File apk = updateFile();
        // Version and signer are checked again right before offering install; a file that fails
        // either check is deleted.
        if (archiveVersionCode(apk) <= myVersionCode() || !sameSigner(apk)) { Toast.makeText(this, "升级包异常已清理，重新打开应用再试", Toast.LENGTH_LONG).show(); apk.delete(); return; }
        new AlertDialog.Builder(this)
            .setTitle("新版本已就绪")
            .setMessage("下载和校验都完成了，点一下就能装上。")
            .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    try {
                        // From API 26 the app needs its own unknown-sources permission. The user
                        // is sent to that setting and must press install again on return.
                        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                            Toast.makeText(MainActivity.this, "在接下来的页面允许安装，开关打开后返回再点一次安装", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                            return;
                        }
                        // The installer opens the package through a content URI under the
                        // com.zenrilor.chaosheng.apk authority and is granted read access to it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.zenrilor.chaosheng.apk/update.apk"))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (Throwable e) {}
                }
            })
            .setNegativeButton("稍后", null)
            .show();
    }

    private int myVersionCode() {
        // Returns -1 if the lookup fails, which callers then treat as older than any real version.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Throwable e) { return -1; }
    }

    /**
     * Passes only when the archive has the same package name and a signature array equal, element
     * by element, to the installed app's array.
     */
    private boolean sameSigner(File apk) {
        try {
            PackageInfo a = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo me = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (a == null || me == null || a.signatures == null || me.signatures == null || a.signatures.length == 0) return false;
            if (!getPackageName().equals(a.packageName)) return false;
            return java.util.Arrays.equals(a.signatures, me.signatures);
        } catch (Throwable e) { return false; }
    }

    private String withAv(String url) {
        try { if (url == null || url.length() == 0) return url; return url + (url.indexOf('?') >= 0 ? "&" : "?") + "av=" + myVersionCode(); } catch (Throwable e) { return url; }
    }
    /**
     * Candidate addresses for this start and the index of the one loading; both are rebuilt by
     * load() and advanced by next().
     */
    private String[] order = new String[0];
    private int idx = 0;

    private void load() {
        String l = getLanBase(), w = getWanBase();
        // A WAN address equal to the LAN one is dropped so the same server is not tried twice.
        if (w.length() > 0 && w.equals(l)) w = "";
        String m = getMode();
        if ("lan".equals(m)) order = new String[]{ l };
        else if ("wan".equals(m)) order = new String[]{ w.length() > 0 ? w : l };
        else {
            boolean onWifi = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
                onWifi = ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
            } catch (Throwable e) {}
            // Wi-Fi puts LAN first and other networks put WAN first. E.g. on mobile data with both
            // set, order is {w, l}: a main-frame error on w makes next() load l, and a second
            // failure shows the help page.
            if (w.length() == 0) order = new String[]{ l };
            else if (onWifi) order = new String[]{ l, w };
            else order = new String[]{ w, l };
        }
        // Resets the index and the booting flag so errors from this attempt move through the new
        // order.
        idx = 0; booting = true; web.loadUrl(withAv(order[0]));
    }
    private void next() {
        // Moves to the next candidate while one remains; after the last, booting is cleared before
        // the help page so its load errors cannot loop.
        if (idx + 1 < order.length) { idx++; booting = true; web.loadUrl(withAv(order[idx])); }
        else { booting = false; showHelp(); }
    }

    private void showHelp() {
        String tip = "<html><head><meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<style>body{font-family:-apple-system,sans-serif;background:#0A2E52;color:#CFE8FF;"
            + "padding:30px;line-height:1.75}h1{font-size:20px;margin:0 0 10px;font-weight:600}"
            + "p{font-size:15px;margin:10px 0;color:#8FBFE8}.b{margin-top:24px;padding:16px 18px;"
            + "background:#fff;border-radius:16px;border:1px solid #14588F}b{color:#66C8FF}</style></head><body>"
            + "<h1>连不上潮声</h1>"
            + "<p>电脑那边可能没开机，或者你不在家里的 WiFi。</p>"
            + "<div class=b><p>回到家里的 WiFi 再打开通常就好了。</p>"
            + "<p>要换地址或者检查升级：<b>长按这个页面 → 设置</b>。</p></div>"
            + "</body></html>";
        // A null base URL keeps this page off http, so onPageFinished neither saves it nor starts
        // an update check.
        web.loadDataWithBaseURL(null, tip, "text/html", "utf-8", null);
    }

    private void askMenu() {
        final String[] items = {"设置", "重新连接"};
        new AlertDialog.Builder(this).setTitle("小鲸鱼盒子").setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Item 0 opens settings; item 1 calls load() again, which rebuilds the
                        // order from the latest preferences, including addresses changed in
                        // settings or by the update check.
                        if (w == 0) startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        else load();
                    }
                }).setNegativeButton("关闭", null).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes through the WebView's history and leaves the activity only when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) { web.goBack(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_FILE) {
            Uri[] results = null;
            // A cancelled chooser or a parse failure leaves results null, which the page treats as
            // no file chosen.
            try { results = WebChromeClient.FileChooserParams.parseResult(resultCode, data); } catch (Throwable e) {}
            if (pendingFileCb != null) {
                try { pendingFileCb.onReceiveValue(results); } catch (Throwable e) {}
                pendingFileCb = null;
            }
            // Chooser results are consumed here and not passed to the superclass.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Answers a still-pending chooser request so the page is not left waiting after the
        // activity ends.
        if (pendingFileCb != null) { try { pendingFileCb.onReceiveValue(null); } catch (Throwable e) {} pendingFileCb = null; }
        super.onDestroy();
    }
}
