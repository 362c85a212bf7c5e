package com.pelvara.chromesender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The app's start under Robolectric: launches MainActivity as Android does and writes what the
 * screen shows to target/screen.png. Options (system properties): start.user, a user name stored
 * by an earlier run (none by default); start.connect, an address to type on the room list and
 * connect to, such as that of the receiver stand-in. The PNG is drawn with Robolectric's native
 * graphics where the machine has them (Linux on x86_64); elsewhere it stays blank.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AndroidHost.start(System.getProperty("start.user")).get();
        String address = System.getProperty("start.connect");
        if (address != null && !address.isEmpty()) {
            AndroidHost.connect(activity, address);
            AndroidHost.waitFor(() -> false, 1000);
        }
        File png = new File("target/screen.png");
        AndroidHost.screenshot(activity, png);
        System.out.println("Page on top: " + AndroidHost.topPage(activity) + "; screen: " + png.getAbsolutePath());
    }
}
