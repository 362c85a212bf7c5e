package com.pelvara.chromesender;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers. The ones without a Context parameter use MainActivity.getAppContext().
 */
public class Utilities {
    private static final String TAG = "Utilities";

    // Answered in MainActivity.onRequestPermissionsResult()
    static final int PERMISSIONS_REQUEST_CODE = 1001;

    /**
     * Asks for the runtime permissions the app uses that are not granted yet: notifications and
     * reading images and videos (external storage before Android 13).
     */
    public static void requestPermissions(Activity activity) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (!missing.isEmpty()) {
            Log.d(TAG, "requestPermissions: " + missing);
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Marks the hidden API warning as already shown, so Android P does not pop its "Detected
     * problems with API compatibility" dialog. Where the field is missing nothing happens.
     */
    public static void hideAPIWarnings() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object thread = currentActivityThread.invoke(null);
            Field warningShown = activityThread.getDeclaredField("mHiddenApiWarningShown");
            warningShown.setAccessible(true);
            warningShown.setBoolean(thread, true);
        } catch (Exception e) {
            Log.d(TAG, "hideAPIWarnings: " + e);
        }
    }

    /**
     * Size of the whole screen in pixels, system bars included.
     */
    public static Size getScreenSize(Context context) {
        Point point = new Point();
        getDisplay(context).getRealSize(point);
        return new Size(point.x, point.y);
    }

    /**
     * Size of the app's window in pixels.
     */
    public static Size getWindowSize(Context context) {
        Point point = new Point();
        getDisplay(context).getSize(point);
        return new Size(point.x, point.y);
    }

    private static Display getDisplay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    private static WifiManager getWifiManager() {
        return (WifiManager) MainActivity.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * SSID of the connected Wi-Fi without the quotes WifiInfo adds, or "" when none.
     */
    public static String getCurrentSsid() {
        WifiInfo info = getWifiManager().getConnectionInfo();
        if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
            return "";
        }

        String ssid = info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean isWifiStationEnabled() {
        return getWifiManager().isWifiEnabled();
    }

    /**
     * Tells the user to turn Wi-Fi on; the positive button opens the Wi-Fi settings, whose return
     * MainActivity.onActivityResult() handles.
     */
    public static void showEnableWifiDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.wps_dialog);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.button_wifi_settings), (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, MainActivity.WIFI_SETTINGS_REQUEST_CODE);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(context.getString(R.string.button_cancel), null);
        builder.show();
    }

    /**
     * A colour as "#RRGGBB"; the alpha byte is dropped.
     */
    public static String colorIdToHexString(int colorId) {
        return String.format("#%06X", 0xFFFFFF & colorId);
    }

    /**
     * Asks for a Wi-Fi network (a receiver's Wi-Fi has no internet). The callback gets
     * onAvailable, onLost, or onUnavailable when none comes within the polling timeout.
     */
    public static void requestNetwork(ConnectivityManager.NetworkCallback networkCallback) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                MainActivity.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        try {
            connectivityManager.requestNetwork(request, networkCallback,
                    MainActivity.POLLING_TIMEOUT_MS_ANDROID_Q_METHOD);
        } catch (IllegalArgumentException e) {
            // The callback is still registered from an earlier request that was left.
            Log.d(TAG, "requestNetwork: request again, " + e.getMessage());
            connectivityManager.unregisterNetworkCallback(networkCallback);
            connectivityManager.requestNetwork(request, networkCallback,
                    MainActivity.POLLING_TIMEOUT_MS_ANDROID_Q_METHOD);
        }
    }

    public static void genericSleep(long timeMs) {
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns an acquired multicast lock; the caller releases it.
     */
    public static WifiManager.MulticastLock requestMulticastLockPermission(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock(TAG);
        lock.setReferenceCounted(true);
        lock.acquire();
        return lock;
    }

    public static void collapseSoftKeyboardByView(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getAppVersionName() {
        Context context = MainActivity.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersionName: " + e.getMessage());
            return "";
        }
    }

    /**
     * The Wi-Fi IPv4 address in dotted form; WifiInfo keeps it in an int, lowest byte first.
     */
    public static String getWiFiIp() {
        int ip = getWifiManager().getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
