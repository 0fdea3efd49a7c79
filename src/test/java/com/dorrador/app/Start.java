package com.dorrador.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start command (README): runs MainActivity in Robolectric and prints what it shows.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(act.getTitle() + " started");
    }
}
