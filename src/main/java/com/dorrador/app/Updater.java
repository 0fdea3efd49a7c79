/*
 * Checks a remote JSON manifest for a newer APK, asks the user, downloads the file into the cache
 * with progress and an optional SHA-1 check, and hands it to the system installer. maybeCheck
 * throttles requests and runs check on a background thread. check posts showDialog to the main
 * thread through the ui Handler. The Update button calls download, whose worker thread posts
 * install back to the main thread. The fields checking, dialogOpen, dismissedFor, lastCheck and
 * pendingApk are shared across these steps so checks don't overlap and a declined version isn't
 * offered again.
 */
package com.dorrador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class Updater {
    static final String HOST     = "updates.example";
    static final String JSON_URL = "https://updates.example/content/updates.json";

    private final Activity act;
    private final Handler  ui = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread before the worker starts, and cleared by the worker when check
     * returns or throws.
     */
    private boolean checking = false;
    private long lastCheck = 0;
    /**
     * Holds the versionCode the user declined with Later or by cancelling, and stays -1 until
     * then. Only that exact code is skipped, so a later, higher code is offered again.
     */
    private int dismissedFor = -1;
    private boolean dialogOpen = false;
    private File pendingApk = null;               // APK waiting for install-permission

    // apna installed version (versionCode) — API 28+ par getLongVersionCode()
    private long myVersion() {
        try {
            PackageInfo p = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        } catch (Throwable t) { return Long.MAX_VALUE; }   // lookup fail => kabhi update na maange
    }

    public Updater(Activity a) { act = a; }

    // ~1 ghante me ek baar hi network check
    // pending APK ho + ab permission mil gayi to seedha install
    public void maybeCheck() {
        // The pending-APK branch runs before the throttle, so coming back from the permission
        // screen installs at once, even within the hour.
        long now = System.currentTimeMillis();
        if (pendingApk != null && pendingApk.exists() && canInstall()) {
            File f = pendingApk; pendingApk = null;
            install(f);
            return;
        }
        // lastCheck starts at 0, so the first call always passes. A call 1,800,000 ms after the
        // last check gives a difference below 3,600,000, so it returns.
        if (checking || dialogOpen || now - lastCheck < 3600_000L) return;
        // lastCheck is updated before any network work, so a failed check still waits a full hour.
        lastCheck = now; checking = true;
        new Thread(new Runnable() { public void run() {
            // Errors such as a bad JSON response are swallowed here. checking is reset either way,
            // so the next throttled call can run.
            try { check(); } catch (Throwable ignored) {}
            checking = false;
        }}).start();
    }

    public void check() throws Exception {
        // Cache-buster daala.
        HttpURLConnection c = (HttpURLConnection) new URL("https://updates.example/content/updates-app2.json?t=" + System.currentTimeMillis()).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("Cache-Control", "no-cache");
        // A non-200 reply ends silently, but it still counts toward the hourly throttle.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        InputStream in = c.getInputStream();
        byte[] buf = new byte[4096]; int len; ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try { while ((len = in.read(buf)) > 0) bo.write(buf, 0, len); }
        finally { in.close(); c.disconnect(); }
        // Only the "apk" object is used, and its absence means there is no update.
        JSONObject a = new JSONObject(bo.toString("UTF-8")).optJSONObject("apk");
        if (a == null) return;
        // A missing versionCode becomes 0. When myVersion fails it returns Long.MAX_VALUE, so no
        // manifest code can exceed it.
        final int vc = a.optInt("versionCode", 0);
        final String vn = a.optString("versionName", "");
        final String url = a.optString("url", "");
        // Lowercased so it compares with the lowercase hex that download builds.
        final String sha1 = a.optString("sha1", "").trim().toLowerCase();
        // https/host check before treating as an update
        if (vc > myVersion() && vc != dismissedFor && ok(url)) ui.post(new Runnable() { public void run() { showDialog(vc, vn, url, sha1); } });
    }

    // download host allowlist (https + trusted host only)
    private boolean ok(String u) {
        // The host must equal HOST exactly, so a subdomain or a different scheme returns false.
        try { Uri v = Uri.parse(u); return "https".equals(v.getScheme()) && v.getHost() != null && v.getHost().equals(HOST); }
        catch (Throwable t) { return false; }
    }

    public void showDialog(final int vc, String vn, final String url, final String sha1) {
        // dialogOpen is set before show, so a second posted call is ignored while a prompt is
        // visible.
        if (act.isFinishing() || dialogOpen) return; dialogOpen = true;
        new AlertDialog.Builder(act)
            .setTitle("Naya update available hai")
            .setMessage("Demo Service App " + (vn.isEmpty() ? "" : "v" + vn + " ") + "ka naya version taiyaar hai. Abhi update karein?")
            .setPositiveButton("Update", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) { dialogOpen = false; download(vc, url, sha1); } })
            .setNegativeButton("Later", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) { dialogOpen = false; dismissedFor = vc; } })
            .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface d) { dialogOpen = false; dismissedFor = vc; } })
            .show();
    }

    public void download(final int vc, final String url, final String sha1) {
        final LinearLayout ll = new LinearLayout(act); ll.setOrientation(LinearLayout.VERTICAL);
        // Turns 20 dp into pixels, for example 40 px at density 2.0.
        int pad = Math.round(20 * act.getResources().getDisplayMetrics().density); ll.setPadding(pad, pad, pad, pad);
        final TextView tv = new TextView(act); tv.setText("Download ho raha hai… 0%");
        final ProgressBar pb = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal); pb.setMax(100);
        ll.addView(tv); ll.addView(pb);
        // The dialog can't be cancelled, so only the worker's result post closes it.
        final AlertDialog dlg = new AlertDialog.Builder(act).setTitle("Update").setView(ll).setCancelable(false).show();

        new Thread(new Runnable() { public void run() {
            File out = null;
            String err = null;
            HttpURLConnection c = null; InputStream in = null; FileOutputStream fos = null;
            try {
                File dir = new File(act.getCacheDir(), "updates");
                dir.mkdirs();
                // Emptying the folder before each download keeps at most one APK in it.
                File[] old = dir.listFiles(); if (old != null) for (File f : old) f.delete();  // purani (partial/purani version) sab hatao
                out = new File(dir, "DemoServiceApp-" + vc + ".apk");   // versioned naam
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("http");
                // This is -1 when the server sends no length, which turns off both the progress
                // updates and the size check.
                long total = c.getContentLengthLong();
                in = c.getInputStream();
                fos = new FileOutputStream(out);
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] b = new byte[16384]; int n; long done = 0; int lastPct = -1;
                while ((n = in.read(b)) > 0) {
                    fos.write(b, 0, n);
                    md.update(b, 0, n);
                    done += n;
                    // Example: total 2,000,000 and done 500,000 give 25. A post happens only when
                    // the percentage changes, so there are at most about 101 UI posts.
                    if (total > 0) { final int pct = (int) (done * 100 / total);
                        if (pct != lastPct) { lastPct = pct;
                            ui.post(new Runnable() { public void run() { pb.setProgress(pct); tv.setText("Download ho raha hai… " + pct + "%"); } });
                        } }
                }
                fos.close(); in.close();
                // A stream that ended short, such as 1,900,000 of 2,000,000 bytes, is treated as a
                // failure.
                if (total > 0 && done != total) throw new Exception("size");     // completeness
                if (!sha1.isEmpty()) {                                            // agar JSON me sha1 diya hai to verify
                    StringBuilder hex = new StringBuilder();
                    for (byte x : md.digest()) hex.append(String.format("%02x", x));
                    // The message "sha1" picks the verification toast below, and any other message
                    // gets the generic one.
                    if (!hex.toString().equals(sha1)) throw new Exception("sha1");
                }
            } catch (Throwable t) { err = (t.getMessage() == null) ? "error" : t.getMessage(); }   // Throwable so OOM etc. bhi catch
            finally { try { if (fos != null) fos.close(); if (in != null) in.close(); } catch (Throwable t) {} if (c != null) c.disconnect(); }
            // Copied into final locals so the main-thread Runnable can read them.
            final File fout = out; final String ferr = err;
            // A failure while dismissing is ignored so the result handling still runs.
            ui.post(new Runnable() { public void run() { try { dlg.dismiss(); } catch (Throwable t) {}
                if (ferr != null) {
                    // Deleting on every error means no partial or mismatched file remains for
                    // pendingApk.
                    if (fout != null) fout.delete();   // partial/corrupt file hatao
                    Toast.makeText(act, "sha1".equals(ferr) ? "Update file verify nahi hui, install nahi kiya" : "Update download nahi hua, baad me try karein", Toast.LENGTH_LONG).show();
                    return;
                }
                install(fout); } });
        }}).start();
    }

    private boolean canInstall() {
        // Before Android O the per-app install permission doesn't exist, so installing is always
        // allowed there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || act.getPackageManager().canRequestPackageInstalls();
    }

    public void install(File apk) {
        try {
            if (!canInstall()) {
                // pending save karo. Wapas aane par maybeCheck() install kar dega.
                pendingApk = apk;
                Toast.makeText(act, "Install ki permission on karein, phir wapas aayein", Toast.LENGTH_LONG).show();
                // Opens the unknown-sources settings screen for this package only, and the user
                // returns through maybeCheck.
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.getPackageName())));
                return;
            }
            // getUriForFile throws if no FileProvider with this authority covers the cache file,
            // and the catch below then shows the toast.
            Uri u = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(u, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK starts it in
            // its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(i);
        } catch (Throwable t) { Toast.makeText(act, "Installer khul nahi paya", Toast.LENGTH_LONG).show(); }
    }
}
