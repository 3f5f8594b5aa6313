package com.zenrilor.chaosheng;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void opensWithTheManifestsLabelAndVersion() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageInfo me = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        assertEquals("潮声", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
        assertEquals(1, me.versionCode);
        assertEquals("1.0", me.versionName);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Robolectric.buildActivity(ShareActivity.class).setup();
    }
}
