/*
 * Builds a settings screen entirely in code that stores custom home and outside addresses and a
 * connection mode in the "chaosheng" preferences, and runs an in-app upgrade. For the upgrade,
 * checkUpdate reads the saved base address, fetches a JSON manifest from api/update on a
 * background thread, and onUpdateInfo offers a download only when the manifest's versionCode is
 * above the installed one. startDownload records the expected hash in pendingSha, buffers the
 * whole file in memory and writes update.apk into the app's external files directory.
 * verifyAndOffer then hashes that file on the UI thread and calls offerInstall only on a match.
 * Starting the activity with an update_url extra skips the check and downloads directly, and
 * background threads touch views only through runOnUiThread.
 */
package com.zenrilor.chaosheng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 设置页：改连接地址/选连接策略/在线升级。
 *  · 升级：查更新、下载、sha 校验，校验过再从系统装包器安装
 */
public class SettingsActivity extends Activity {
    private static final String PREF = "chaosheng";
    /**
     * Preference keys. lan and wan hold user-set addresses, where an absent or empty value means
     * the default is used. base is only read in this class and never written here. mode holds one
     * of auto, lan or wan.
     */
    private static final String K_LAN = "lan", K_WAN = "wan", K_BASE = "base", K_MODE = "mode";
    private static final String APK_AUTH = "com.zenrilor.chaosheng.apk";

    /**
     * lanState and wanState show whether a custom address is stored, upState carries upgrade
     * progress and errors, and verLine shows the installed version.
     */
    private TextView lanState, wanState, upState, verLine;
    /**
     * pendingSha is the hash expected for the latest download; each call to startDownload replaces
     * it before verifyAndOffer compares against it.
     */
    private String pendingSha = "", pendingVer = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#fdf6f3"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dip converts to pixels, so at density 2.0 this padding is 36 px.
        int pad = dip(18);
        root.setPadding(pad, pad, pad, pad);
        sv.addView(root);

        root.addView(sectionTitle("潮声设置"));

        // 连接地址
        lanState = addrRow(root, "在家地址", K_LAN);
        wanState = addrRow(root, "外出地址", K_WAN);

        // 连接策略
        root.addView(label("连接方式"));
        RadioGroup rg = new RadioGroup(this);
        String[] names = {"自动（在家走家里、出门走外网）", "只在家", "只用外网"};
        String[] keys = {"auto", "lan", "wan"};
        // A missing mode counts as auto, so on first start the first radio button is checked.
        String cur = prefs().getString(K_MODE, "auto");
        for (int i = 0; i < names.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setText(names[i]);
            rb.setTextSize(15);
            // The tag carries the stored key, so the listener can save the choice without mapping
            // generated view ids back to array indices.
            rb.setTag(keys[i]);
            if (keys[i].equals(cur)) rb.setChecked(true);
            rg.addView(rb);
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int id) {
                // When the selection is cleared the id is -1, no button is found and nothing is
                // saved.
                RadioButton rb = group.findViewById(id);
                if (rb != null) prefs().edit().putString(K_MODE, String.valueOf(rb.getTag())).apply();
            }
        });
        root.addView(rg);

        Button reset = new Button(this);
        reset.setText("恢复默认地址和连接方式");
        reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removing the keys, rather than writing empty strings, lets stateText report the
                // default and makes a later read of mode fall back to auto.
                prefs().edit().remove(K_LAN).remove(K_WAN).remove(K_MODE).apply();
                refreshStates();
                toast("已恢复默认");
            }
        });
        root.addView(reset);
        reset.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 升级区
        root.addView(spacer());
        root.addView(sectionTitle("在线升级"));
        verLine = label("");
        root.addView(verLine);
        Button chk = new Button(this);
        chk.setText("检查更新");
        chk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkUpdate();
            }
        });
        root.addView(chk);
        upState = label("检查更新会用最近打开潮声的通道；下载完会先校验再提示安装。");
        root.addView(upState);

        setContentView(sv);
        // Must run after setContentView and after lanState, wanState and verLine exist, because it
        // writes into all three.
        refreshStates();

        // 带着 update_url 进来 → 直接下载指定包
        Intent it = getIntent();
        // Without an update_sha extra pendingSha becomes null, and the hash comparison in
        // verifyAndOffer then cannot match.
        if (it != null && it.hasExtra("update_url")) {
            startDownload(it.getStringExtra("update_url"), it.getStringExtra("update_sha"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ---------- 地址行 ----------
    private TextView addrRow(LinearLayout parent, String name, final String key) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(label(name), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView st = new TextView(this);
        st.setTextSize(15);
        st.setTextColor(Color.parseColor("#7a6a6e"));
        st.setPadding(0, dip(6), dip(10), dip(6));
        row.addView(st, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button mod = new Button(this);
        mod.setText("修改");
        mod.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editAddr(key);
            }
        });
        row.addView(mod);
        parent.addView(row);
        st.setTag(key);
        return st;
    }

    private void refreshStates() {
        lanState.setText(stateText(K_LAN));
        wanState.setText(stateText(K_WAN));
        String vn = myVersionName() + " (" + myVersionCode() + ")";
        verLine.setText("当前版本：" + vn);
    }

    private String stateText(String key) {
        // Any non-empty stored value counts as customised, but the address itself is never shown.
        return prefs().getString(key, "").length() > 0 ? "已自定义" : "默认";
    }

    private void editAddr(final String key) {
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        et.setHint("http://…:8892/");
        new AlertDialog.Builder(this)
                .setTitle(key.equals(K_LAN) ? "在家地址" : "外出地址")
                .setMessage("留空不改；输入新地址会覆盖旧的。")
                .setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String v = et.getText().toString().trim();
                        if (v.length() == 0) return;
                        if (!v.startsWith("http")) v = "http://" + v;
                        // The trailing slash matters because addresses are used as base + "api/…"
                        // with no separator.
                        if (!v.endsWith("/")) v += "/";
                        prefs().edit().putString(key, v).apply();
                        refreshStates();
                        toast("已保存，回到潮声长按重新连接生效");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ---------- 升级 ----------
    private void checkUpdate() {
        // With no saved base the check stops here, before any thread or network call.
        final String base = prefs().getString(K_BASE, "");
        if (base.length() == 0) {
            toast("还没成功打开过潮声，先连上一次");
            return;
        }
        upState.setText("正在检查…");
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(base + "api/update").openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(15000);
                    InputStream in = c.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    Reader r = new InputStreamReader(in, "utf-8");
                    char[] buf = new char[2048];
                    int n;
                    // Reads text until the end of the stream, and the stream is closed even if a
                    // read throws.
                    try { while ((n = r.read(buf)) > 0) sb.append(buf, 0, n); } finally { in.close(); }
                    final JSONObject j = new JSONObject(sb.toString());
                    // A missing versionCode becomes -1, which is not newer than any installed code
                    // of -1 or more.
                    final int code = j.optInt("versionCode", -1);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onUpdateInfo(j, code);
                        }
                    });
                } catch (final Throwable t) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            upState.setText("检查失败：" + t.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread. Only a strictly higher versionCode continues, and both url and sha256
     * must be present before a download is offered.
     */
    private void onUpdateInfo(JSONObject j, int code) {
        String ver = j.optString("version", "?");
        refreshStates();
        if (code <= myVersionCode()) {
            upState.setText("已是最新版（" + ver + "）");
            return;
        }
        final String url = j.optString("url", "");
        final String sha = j.optString("sha256", "");
        final String notes = j.optString("notes", "");
        final long size = j.optLong("size", 0);
        if (url.length() == 0 || sha.length() == 0) {
            upState.setText("清单缺字段，没法升级");
            return;
        }
        // A size of 2560000 bytes shows as " 2500KB", while a size of 0 or a missing size shows
        // nothing.
        String sizeTxt = size > 0 ? String.format(" %.0fKB", size / 1024.0) : "";
        upState.setText("发现新版本 " + ver);
        new AlertDialog.Builder(this)
                .setTitle("升级到 " + ver + sizeTxt)
                .setMessage("更新内容：\n" + notes + "\n\n下载完成后先校验文件完整性，再提示安装。")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        startDownload(url, sha);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /**
     * pendingSha is set before the worker starts, so verification always uses the hash given with
     * this request.
     */
    private void startDownload(final String url, final String sha) {
        pendingSha = sha;
        upState.setText("开始下载…");
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    InputStream in = c.getInputStream();
                    // The buffer starts at 256 KiB and doubles whenever it fills, so the whole
                    // file is held in memory before it is written. A 300 KiB file fills 262144
                    // bytes, grows to 524288 and then finishes.
                    byte[] buf = new byte[256 * 1024];
                    int tot = 0, n;
                    // Each read fills only the free tail of the buffer after tot, and the loop
                    // ends when read reports end of stream.
                    try { while ((n = in.read(buf, tot, buf.length - tot)) > 0) {
                        tot += n;
                        // The count is copied into a final local so the posted Runnable can
                        // capture it, and progress is posted once per read.
                        final int downloaded = tot;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                upState.setText("下载中：" + downloaded + " 字节");
                            }
                        });
                        if (tot >= buf.length) buf = java.util.Arrays.copyOf(buf, buf.length * 2);
                    } } finally { in.close(); }
                    // The file is written only after the whole body has arrived, so a failed
                    // transfer leaves any earlier update.apk untouched; a successful one
                    // overwrites it.
                    File dl = new File(getExternalFilesDir(null), "update.apk");
                    FileOutputStream fo = new FileOutputStream(dl);
                    try { fo.write(buf, 0, tot); } finally { fo.close(); }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            verifyAndOffer();
                        }
                    });
                } catch (final Throwable t) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            upState.setText("下载失败：" + t.getMessage() + "（回家连一次再试）");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A mismatch deletes the file, and offerInstall is reached only after a match. sha256Of
     * returns "" on a read error, which never equals a non-empty expected hash. Because
     * equalsIgnoreCase is used, an uppercase hash in the manifest still matches.
     */
    private void verifyAndOffer() {
        File dl = new File(getExternalFilesDir(null), "update.apk");
        if (!dl.exists()) {
            upState.setText("下载文件丢了");
            return;
        }
        upState.setText("校验中…");
        String got = sha256Of(dl);
        if (!got.equalsIgnoreCase(pendingSha)) {
            dl.delete();
            upState.setText("校验失败，已删除下载文件，请重试");
            return;
        }
        upState.setText("校验通过，可以安装");
        offerInstall();
    }

    private void offerInstall() {
        // On API 26 and later without install permission this opens the system permission page and
        // returns without installing; nothing here resumes the install when the user comes back.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            toast("第一次安装需要允许：请在系统页面里勾选允许安装");
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Throwable e) { }
            return;
        }
        Uri u = Uri.parse("content://" + APK_AUTH + "/update.apk");
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(u, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI through the provider.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(it);
        } catch (Throwable t) {
            toast("打不开安装页：" + t.getMessage());
        }
    }

    /**
     * Streams the file in 8 KiB chunks and returns the digest as 64 lowercase hex characters; any
     * error returns "".
     */
    private String sha256Of(File f) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) d.update(b, 0, n);
            in.close();
            StringBuilder sb = new StringBuilder();
            // A negative byte still prints as two digits, so the byte -1 becomes "ff".
            for (byte x : d.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    private String myVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "?";
        }
    }

    /**
     * On API 28 and later the long version code is preferred and cast to int. The older
     * versionCode is used when the long value is 0 or on older APIs, and any error returns -1.
     */
    private int myVersionCode() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28 && pi.getLongVersionCode() != 0)
                return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable e) {
            return -1;
        }
    }

    // ---------- 小工具 ----------
    private TextView sectionTitle(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(19);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(Color.parseColor("#c2607a"));
        t.setPadding(0, dip(10), 0, dip(6));
        return t;
    }

    private TextView label(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(15);
        t.setTextColor(Color.parseColor("#4a3a3e"));
        t.setPadding(0, dip(6), 0, dip(6));
        return t;
    }

    private View spacer() {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dip(26)));
        return v;
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel, so 18 at density 2.75 gives 49.5 +
     * 0.5 = 50.
     */
    private int dip(int x) {
        return (int) (x * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * ShareActivity opens the same private preferences file by the same name.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(PREF, MODE_PRIVATE);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
