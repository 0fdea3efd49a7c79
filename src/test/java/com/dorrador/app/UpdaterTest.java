/*
 * Checks the updater end to end through MainActivity. Each test writes a manifest and an APK into
 * a temporary folder and serves them over HTTPS with the stub server. It then drives the activity
 * and reads dialogs, toasts and started intents through Robolectric shadows. Work posted from the
 * updater's threads becomes visible only after the main looper is idled, which await does in a
 * polling loop. check() instead reads the manifest on the calling thread and throws its read
 * errors there.
 */
package com.dorrador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updates.UpdateServer;

// Updater's jobs through MainActivity, against the update server stand-in (stubs/) on a folder filled here.
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * 5000 repeats of a 10-character string give 50,000 bytes.
     */
    static final byte[] APK = "apk bytes ".repeat(5000).getBytes();
    /**
     * Uses the host the stub's certificate is made for, over https;
     * noOfferForOldVersionOrUntrustedUrl swaps the scheme or host to get URLs that must be
     * refused.
     */
    static final String APK_URL = "https://updates.example/content/DemoServiceApp.apk";
    /**
     * Yields null, meaning "not yet" to await, until the latest dialog exists and is showing, so a
     * dismissed dialog doesn't count.
     */
    static final Callable<AlertDialog> DIALOG = new Callable<AlertDialog>() { public AlertDialog call() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.isShowing() ? d : null; } };
    /**
     * Null until some toast has been shown; ShadowToast.reset() brings it back to null between two
     * waits in one test.
     */
    static final Callable<String> TOAST = new Callable<String>() { public String call() { return ShadowToast.getTextOfLatestToast(); } };

    /**
     * A fresh folder per test, so a manifest written by offer never leaks into the next test.
     */
    @Rule public TemporaryFolder www = new TemporaryFolder();
    HttpsServer server;
    /**
     * The folder under the app cache where downloaded APKs land, as
     * DemoServiceApp-<versionCode>.apk; its FileProvider path is "updates".
     */
    File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");

    /**
     * Every test starts with the APK at /content/DemoServiceApp.apk, a running server and an
     * existing updates folder, but no manifest until offer writes one.
     */
    @Before public void serve() throws Exception {
        new File(www.getRoot(), "content").mkdirs();
        Files.write(new File(www.getRoot(), "content/DemoServiceApp.apk").toPath(), APK);
        server = UpdateServer.start(www.getRoot());
        updates.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);   // the shadow keeps it across tests
    }

    /**
     * stop(0) closes the listener without waiting, so the next test's server can bind port 443
     * again.
     */
    @After public void stop() { server.stop(0); }

    /**
     * Writes the manifest the updater reads; for example, offer(2, APK_URL, "") serves versionCode
     * 2, versionName 2.0 and an empty sha1.
     */
    void offer(int vc, String url, String sha1) throws Exception {
        Files.writeString(new File(www.getRoot(), "content/updates-app2.json").toPath(), String.format(
            "{\"apk\":{\"versionCode\":%d,\"versionName\":\"2.0\",\"url\":\"%s\",\"sha1\":\"%s\"}}", vc, url, sha1));
    }

    // idles the main looper until what the updater's threads post is there
    static <T> T await(Callable<T> what) throws Exception {
        // Gives up after 500 rounds of at least 20 ms each, so after at least 10 seconds; each
        // round first runs whatever the background threads posted.
        for (int i = 0; i < 500; i++) { shadowOf(Looper.getMainLooper()).idle(); T t = what.call(); if (t != null) return t; Thread.sleep(20); }
        throw new AssertionError("timed out");
    }

    // how many of this process's open files (Linux) name s
    static int open(String s) {
        int n = 0;
        // A descriptor closed between the listing and the readlink makes the read throw, and it is
        // simply not counted.
        for (File f : new File("/proc/self/fd").listFiles()) try { if (Files.readSymbolicLink(f.toPath()).toString().contains(s)) n++; } catch (IOException closed) {}
        return n;
    }

    /**
     * The APK is placed by hand, so only the install path is exercised, first without and then
     * with the install permission.
     */
    @Test public void apkWaitsForPermissionThenGoesToInstaller() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = c.get();
        File apk = new File(updates, "DemoServiceApp-2.apk");
        Files.write(apk.toPath(), APK);
        act.updater.install(apk);
        assertEquals("Install ki permission on karein, phir wapas aayein", ShadowToast.getTextOfLatestToast());
        Intent s = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, s.getAction());
        assertEquals(Uri.parse("package:com.dorrador.app"), s.getData());

        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming fires onResume again, which is what lets the waiting APK go on to
        // the installer.
        c.pause().resume();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://com.dorrador.app.fileprovider/updates/DemoServiceApp-2.apk", i.getData().toString());
        // Reading through the content resolver proves the provider URI leads to the very file
        // written above.
        try (InputStream in = act.getContentResolver().openInputStream(i.getData())) { assertArrayEquals(APK, in.readAllBytes()); }
    }

    @Test public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // BigInteger(1, …) reads the digest as positive, and %040x pads to 40 hex digits, so a
        // digest starting with byte 0x0a still gives "0a…".
        offer(2, APK_URL, String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(APK))));
        // A stale version-1 APK, which must be gone once version 2 has been downloaded.
        File old = new File(updates, "DemoServiceApp-1.apk"); old.createNewFile();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = await(DIALOG);
        assertEquals("Naya update available hai", shadowOf(d).getTitle());
        assertTrue(shadowOf(d).getMessage().toString().contains("Demo Service App v2.0 "));

        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast appears only after the download finished and the install stopped at the
        // missing permission.
        assertEquals("Install ki permission on karein, phir wapas aayein", await(TOAST));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(progress).getTitle());
        // The progress dialog titled "Update" has been dismissed by the time the install is
        // attempted.
        assertFalse(progress.isShowing());
        assertArrayEquals(APK, Files.readAllBytes(new File(updates, "DemoServiceApp-2.apk").toPath()));
        assertFalse(old.exists());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(act).getNextStartedActivity().getAction());
    }

    @Test public void laterIsNotOfferedAgain() throws Exception {
        offer(2, APK_URL, "");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing the negative button declines version 2; the empty sha1 never matters because
        // nothing is downloaded.
        await(DIALOG).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An explicit check after declining must not bring the same version back.
        act.updater.check();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DIALOG.call());
    }

    @Test public void badDownloadsAreNotInstalled() throws Exception {
        // The sha1 does not match the served bytes, so verification must fail.
        offer(2, APK_URL, "0000000000000000000000000000000000000000");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(DIALOG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Update file verify nahi hui, install nahi kiya", await(TOAST));
        // The rejected file is removed and nothing else is left in the folder.
        assertEquals(0, updates.list().length);

        ShadowToast.reset();
        // The stub server answers 404 for this path, so this covers a failed download rather than
        // a failed check.
        act.updater.download(2, "https://updates.example/content/missing.apk", "");
        assertEquals("Update download nahi hua, baad me try karein", await(TOAST));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test public void noOfferForOldVersionOrUntrustedUrl() throws Exception {
        // check() reads synchronously, so each manifest is used before the next offer overwrites
        // it.
        offer(1, APK_URL, "");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.updater.check();
        offer(2, "http://updates.example/content/DemoServiceApp.apk", "");
        act.updater.check();
        // This host only begins with the expected host name, and the updater must still refuse it.
        offer(2, "https://updates.example.evil/DemoServiceApp.apk", "");
        act.updater.check();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void readsThatBreakOffCloseWhatTheyOpened() throws Exception {
        // The more specific context takes over from the stub's "/" handler. Length 0 makes the
        // reply chunked: 50,000 bytes go out, then the handler throws, so the reply breaks off
        // midway.
        server.createContext("/content/updates-app2.json", new HttpHandler() { public void handle(HttpExchange x) throws IOException {
            x.sendResponseHeaders(200, 0); x.getResponseBody().write(APK); x.getResponseBody().flush(); throw new IOException("cut off"); } });
        // create() without resume means maybeCheck has not run, so the socket count below is a
        // baseline with no update connection open.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).create().get();
        final int sockets = open("socket:");
        try { act.updater.check(); fail(); } catch (IOException cut) {}
        // The socket may close a moment after the exception, so the count is polled until it falls
        // back to the baseline.
        await(new Callable<Boolean>() { public Boolean call() { return open("socket:") <= sockets ? true : null; } });

        // The same broken reply, read as a download, must report failure and leave no descriptor
        // open on the target APK file.
        act.updater.download(2, "https://updates.example/content/updates-app2.json", "");
        assertEquals("Update download nahi hua, baad me try karein", await(TOAST));
        assertEquals(0, open("DemoServiceApp-2.apk"));
    }
}
