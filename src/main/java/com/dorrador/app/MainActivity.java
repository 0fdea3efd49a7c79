/*
 * Runs the update check each time the activity returns to the foreground, through the Updater it
 * owns.
 */
package com.dorrador.app;

import android.app.Activity;

// start: har resume par Updater.maybeCheck() (ghante me ek check, pending APK ka install)
public class MainActivity extends Activity {
    final Updater updater = new Updater(this);

    @Override protected void onResume() { super.onResume(); updater.maybeCheck(); }
}
