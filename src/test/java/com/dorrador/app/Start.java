/*
 * Drives one update round end to end, and the order of steps matters: the server must be listening
 * before setup() runs the activity through onResume, because onResume starts the check.
 * UpdaterTest.await then idles the main looper until the offer dialog shows, and again after the
 * click until a toast appears.
 */
package com.dorrador.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import updates.UpdateServer;

// The start command (README): runs MainActivity in Robolectric against the update server stand-in
// serving stubs/www, prints the update dialog, taps "Update" and prints what follows.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        UpdateServer.start(new File("stubs/www"));
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = UpdaterTest.await(UpdaterTest.DIALOG);
        System.out.println(act.getTitle() + ": " + Shadows.shadowOf(d).getTitle() + " / " + Shadows.shadowOf(d).getMessage());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println(UpdaterTest.await(UpdaterTest.TOAST));
    }
}
