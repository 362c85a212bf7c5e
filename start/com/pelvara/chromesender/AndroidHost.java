package com.pelvara.chromesender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import receiver.ReceiverStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part around the app under Robolectric: the device's ANDROID_ID and
 * Wi-Fi state, SenderService created for MainActivity's bind, the user's answers to system
 * dialogs and the network the app requests. Used by the start (AppStart) and the tests.
 */
public final class AndroidHost {
    public static final String DEVICE_SSID = "Room";

    private AndroidHost() {}

    /** Launches MainActivity as the launcher does; a non-empty name is the one a previous run stored. */
    public static ActivityController<MainActivity> start(String storedUserName) {
        Application app = RuntimeEnvironment.getApplication();
        if (storedUserName != null && !storedUserName.isEmpty()) {
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putString("SETTINGS_USER_NAME", storedUserName).commit();
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d3a9c7b2f4e60");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + DEVICE_SSID + "\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // The connectivity broadcast is sticky on a device: a receiver gets it when it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Intent serviceIntent = new Intent(app, SenderService.class);
        SenderService service = Robolectric.setupService(SenderService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, SenderService.class), service.onBind(serviceIntent));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The user allows the runtime permissions the app asks for at its start.
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        waitFor(() -> controller.get().getSenderBinder() != null && controller.get().getTopFragment() != null, 5000);
        return controller;
    }

    /** Starts the receiver stand-in on a free loopback port and points the engine stand-in at it. */
    public static ReceiverStandIn startReceiver(String name, String loginCode, String config) throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("receiver.port", "" + port);
        ReceiverStandIn receiver = new ReceiverStandIn(port, name, loginCode, config);
        receiver.start();
        return receiver;
    }

    /** Runs the main looper, its clock kept with the real one, until cond holds or the time is up. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The user's answer to the next activity the app started for a result, such as a picker. */
    public static Intent answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, resultCode, data);
        waitFor(() -> false, 100);
        return request.intent;
    }

    /** The user's answer to the screen-capture permission dialog. */
    public static void grantScreenCapture(Activity activity, boolean granted) {
        answer(activity, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
    }

    /** The system brings up the network the app requested. */
    public static void networkAvailable() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Types the address on the room list, connects and answers the system until connecting ends. */
    public static boolean connect(MainActivity activity, String ip) {
        ((EditText) activity.findViewById(R.id.wiv_ip_text)).setText(ip);
        activity.findViewById(R.id.wiv_connect_button).performClick();
        grantScreenCapture(activity, true);
        waitFor(() -> shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size() > 0, 5000);
        networkAvailable();
        return waitFor(() -> !(activity.getTopFragment() instanceof ConnectingFragment), 20000);
    }

    public static String topPage(MainActivity activity) {
        BaseFragment top = activity.getTopFragment();
        return top == null ? "none" : top.getClass().getSimpleName();
    }

    /** Draws what the window shows into a PNG (needs Robolectric's native graphics mode). */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
