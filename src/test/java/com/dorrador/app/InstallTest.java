package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Test public void apkWaitsForPermissionThenGoesToInstaller() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = c.get();
        File dir = new File(act.getCacheDir(), "updates"); dir.mkdirs();
        File apk = new File(dir, "DemoServiceApp-2.apk");
        try (FileOutputStream o = new FileOutputStream(apk)) { o.write("apk".getBytes()); }

        act.updater.install(apk);
        assertEquals("Install ki permission on karein, phir wapas aayein", ShadowToast.getTextOfLatestToast());
        Intent s = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, s.getAction());
        assertEquals(Uri.parse("package:com.dorrador.app"), s.getData());

        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://com.dorrador.app.fileprovider/updates/DemoServiceApp-2.apk", i.getData().toString());
        try (InputStream in = act.getContentResolver().openInputStream(i.getData())) { assertEquals("apk", new String(in.readAllBytes())); }
    }
}
