package com.zenrilor.chaosheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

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

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @Test public void checkForUpdateDownloadsChecksAndOpensTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (Peer peer = new Peer()) {
            peer.replies.put("/u.apk", APK);
            peer.reply("/api/update", "{\"versionCode\":2,\"version\":\"2.0\",\"url\":\"" + peer.base() + "u.apk\",\"sha256\":\"" + sha(APK) + "\",\"size\":" + APK.length + ",\"notes\":\"更快\"}");
            app.getSharedPreferences("chaosheng", Context.MODE_PRIVATE).edit().putString("base", peer.base()).commit();
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            find(a.getWindow().getDecorView(), "检查更新").performClick();
            Peer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("升级到 2.0 " + Math.round(APK.length / 1024.0) + "KB", shadowOf(d).getTitle().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Peer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent it = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals("content://com.zenrilor.chaosheng.apk/update.apk", it.getData().toString());
            assertEquals("application/vnd.android.package-archive", a.getContentResolver().getType(it.getData()));
            try (InputStream in = a.getContentResolver().openInputStream(it.getData())) {
                assertArrayEquals(APK, in.readAllBytes());
            }
        }
    }
}
