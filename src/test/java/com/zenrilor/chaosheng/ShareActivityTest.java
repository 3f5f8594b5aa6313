package com.zenrilor.chaosheng;

import static com.zenrilor.chaosheng.SettingsActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    static String share(Intent it) throws InterruptedException {
        Robolectric.buildActivity(ShareActivity.class, it).setup();
        Peer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test public void aSharedTextReachesTheHomeAddressWhenNoBaseIsSaved() throws Exception {
        try (Peer peer = new Peer()) {
            peer.reply("/api/share", "{}");
            prefs("lan", peer.base());
            assertEquals("已分享到潮声，小知稍后总结~", share(send("  hello \"潮声\"\n")));
            assertEquals(1, peer.got.size());
            String req = peer.got.get(0);
            assertTrue(req, req.startsWith("POST /api/share "));
            assertTrue(req, req.contains("X-cs-share=[YOUR_SHARE_KEY]"));
            assertTrue(req, req.endsWith(" {\"text\":\"hello \\\"潮声\\\"\"}"));
        }
    }

    @Test public void anEmptyOrRefusedShareSaysSo() throws Exception {
        assertEquals("分享内容是空的", share(send(" \n")));
        try (Peer peer = new Peer()) {
            peer.reply("/api/share", "no");
            peer.codes.put("/api/share", 403);
            prefs("base", peer.base());
            String closed;
            try (Peer gone = new Peer()) { closed = gone.base(); }
            prefs("lan", closed);
            ShadowToast.reset();
            assertEquals("分享失败：潮声没连上", share(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a?b=1"))));
            assertEquals(1, peer.got.size());
            assertTrue(peer.got.get(0), peer.got.get(0).endsWith(" {\"text\":\"https://example.com/a?b=1\"}"));
        }
    }
}
