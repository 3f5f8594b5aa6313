package com.zenrilor.chaosheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    static final byte[] APK = read("target/update.apk");

    static byte[] read(String f) {
        try { return Files.readAllBytes(Paths.get(f)); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The first view in v's tree that matches. */
    static View first(View v, Predicate<View> matches) {
        if (matches.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), matches);
                if (f != null) return f;
            }
        return null;
    }

    static View find(View v, String text) {
        return first(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
    }

    static void prefs(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("chaosheng", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test public void checkForUpdateDownloadsChecksAndOpensTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] pkg = java.util.Arrays.copyOf(APK, 300 * 1024); // more than the first 256 KB read
        try (Peer peer = new Peer()) {
            peer.replies.put("/u.apk", pkg);
            peer.reply("/api/update", "{\"versionCode\":2,\"version\":\"2.0\",\"url\":\"" + peer.base() + "u.apk\",\"sha256\":\"" + sha(pkg) + "\",\"size\":" + pkg.length + ",\"notes\":\"更快\"}");
            prefs("base", peer.base());
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            find(a.getWindow().getDecorView(), "检查更新").performClick();
            Peer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("升级到 2.0 " + Math.round(pkg.length / 1024.0) + "KB", shadowOf(d).getTitle().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Peer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent it = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals("content://com.zenrilor.chaosheng.apk/update.apk", it.getData().toString());
            assertEquals("application/vnd.android.package-archive", a.getContentResolver().getType(it.getData()));
            try (InputStream in = a.getContentResolver().openInputStream(it.getData())) {
                assertArrayEquals(pkg, in.readAllBytes());
            }
        }
    }

    static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("chaosheng", Context.MODE_PRIVATE).getString(key, null);
    }

    /** 修改 the home address: types text into the dialog and saves. */
    static void editHome(SettingsActivity a, String text) {
        find(a.getWindow().getDecorView(), "修改").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) first(d.getWindow().getDecorView(), EditText.class::isInstance)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void editsTheAddressesAndModeAndRestoresDefaults() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "当前版本：1.0 (1)"));
        editHome(a, "  ");
        assertNull("empty changes nothing", pref("lan"));
        editHome(a, "10.0.0.9:8892");
        assertEquals("http://10.0.0.9:8892/", pref("lan"));
        editHome(a, "https://home.test");
        assertEquals("https://home.test/", pref("lan"));
        assertNotNull(find(root, "已自定义"));
        find(root, "只用外网").performClick();
        assertEquals("wan", pref("mode"));
        find(root, "恢复默认地址和连接方式").performClick();
        assertNull(pref("lan"));
        assertNull(pref("mode"));
        assertNull(find(root, "已自定义"));
    }

    static String check(Peer peer, String manifest) throws InterruptedException {
        peer.reply("/api/update", manifest);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "检查更新").performClick();
        View state = find(a.getWindow().getDecorView(), "正在检查…");
        Peer.await(() -> !((TextView) state).getText().toString().equals("正在检查…"));
        return ((TextView) state).getText().toString();
    }

    @Test public void anUpdateThatIsNotNewerOrLacksFieldsIsNotOffered() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "检查更新").performClick();
        assertEquals("还没成功打开过潮声，先连上一次", ShadowToast.getTextOfLatestToast());
        try (Peer peer = new Peer()) {
            prefs("base", peer.base());
            assertEquals("已是最新版（1.0）", check(peer, "{\"versionCode\":1,\"version\":\"1.0\",\"url\":\"u\",\"sha256\":\"s\"}"));
            assertEquals("清单缺字段，没法升级", check(peer, "{\"versionCode\":2,\"sha256\":\"s\"}"));
            assertEquals("清单缺字段，没法升级", check(peer, "{\"versionCode\":2,\"url\":\"u\"}"));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test public void aDownloadWithAnotherShaIsDeletedAndNotInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (Peer peer = new Peer()) {
            peer.replies.put("/u.apk", APK);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent()
                    .putExtra("update_url", peer.base() + "u.apk").putExtra("update_sha", sha(new byte[1]))).setup().get();
            Peer.await(() -> find(a.getWindow().getDecorView(), "校验失败，已删除下载文件，请重试") != null);
            assertEquals(1, peer.got.size());
            assertFalse(new File(app.getExternalFilesDir(null), "update.apk").exists());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
