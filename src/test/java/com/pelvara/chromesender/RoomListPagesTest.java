/*
 * Robolectric tests that launch MainActivity through AndroidHost and drive its pages: first-run
 * name entry, the room list fed by network service discovery, connecting by a typed IP, settings,
 * the custom toast, and pages added straight onto the stack. view() reads views from whichever
 * fragment is on top, and top() waits for a page by name. discover() plays the system's part by
 * calling the listeners the page registered on the shadow NsdManager. Each test starts its own
 * activity: AndroidHost.start(null) opens on the name page, while a stored name goes straight to
 * the room list. Page changes and discovery callbacks arrive asynchronously, so checks poll
 * through AndroidHost.waitFor with millisecond timeouts.
 */
package com.pelvara.chromesender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.graphics.drawable.GradientDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Issues 3 and 8: the name page, the room list, connecting by IP, settings, the toast and the pages MainActivity names. */
@RunWith(RobolectricTestRunner.class)
public class RoomListPagesTest {
    /**
     * The shadow NsdManager keys discovery listeners by this type, so it must match the type the
     * room list scans for, or no listener is found.
     */
    private static final String SERVICE_TYPE = "_wps_pairing._tcp";

    /**
     * Looks only in the current top fragment's view tree. The generic return lets callers assign
     * to EditText or RecyclerView without a cast, and a wrong type fails with ClassCastException
     * at the assignment.
     */
    private static <T extends View> T view(MainActivity a, int id) {
        return a.getTopFragment().getView().findViewById(id);
    }

    /**
     * True once AndroidHost.topPage reports the given page name within 5000 ms, false on timeout,
     * so callers wrap it in assertTrue.
     */
    private static boolean top(MainActivity a, String page) {
        return AndroidHost.waitFor(() -> AndroidHost.topPage(a).equals(page), 5000);
    }

    @Test
    public void firstRunNameEntryStoresNameAndOpensRoomList() {
        // With no stored name, the app opens on the name page.
        MainActivity a = AndroidHost.start(null).get();
        assertEquals("UserNameEditFragment", AndroidHost.topPage(a));
        EditText name = view(a, R.id.user_name_edit_text);
        View confirm = view(a, R.id.user_name_edit_confirm_button);
        // Whitespace alone counts as no name, so confirm stays disabled.
        name.setText("   ");
        assertFalse(confirm.isEnabled());
        name.setText("Ann Lee");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertTrue(top(a, "RoomListFragment"));
        // The confirmed name is stored as typed under SETTINGS_USER_NAME in the "settings"
        // preferences.
        assertEquals("Ann Lee", a.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("SETTINGS_USER_NAME", ""));
    }

    /** Finds one service through the discovery the page started, and resolves it with the given pairing info. */
    private static void discover(MainActivity a, String hostname, int host, int color) {
        NsdManager nsd = a.getSystemService(NsdManager.class);
        // Waits until the page has registered a discovery listener; before that, the get(0) below
        // would fail.
        assertTrue(AndroidHost.waitFor(() -> shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE) != null
                && !shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE).isEmpty(), 5000));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(hostname);
        found.setServiceType(SERVICE_TYPE);
        // Reports the service to the first listener, which is expected to start a resolve for this
        // same info object, since the resolve listener is looked up by it below.
        shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE).get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(hostname);
        resolved.setAttribute("PAIRING_INFO", "{\"age\":1,\"color_info_t\":[[" + color + "],[255]],\"hostname\":\""
                + hostname + "\",\"ipaddr\":\"127.0.0." + host + "\"}");
        resolved.setAttribute("flag", (String) null); // a TXT key without a value
        // The system calls back on a thread of its own.
        Thread nsdThread = new Thread(() -> shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved));
        nsdThread.start();
        try {
            // Joining makes the resolve callback finish before the caller starts polling the list.
            nsdThread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the hostname in the first laid-out row, or null when the adapter is empty or no row
     * is laid out yet, so callers can poll it inside waitFor.
     */
    private static String firstRoom(MainActivity a) {
        RecyclerView list = view(a, R.id.room_list_recycler_view);
        if (list.getAdapter().getItemCount() == 0 || list.getChildCount() == 0) {
            return null;
        }
        return ((TextView) list.getChildAt(0).findViewById(R.id.riv_hostname)).getText().toString();
    }

    @Test
    public void roomListShowsFoundRoomsAndPullRefreshesThem() throws Exception {
        MainActivity a = AndroidHost.start("Ann").get();
        discover(a, "Room A", 1, 0xFF0000);
        assertTrue(AndroidHost.waitFor(() -> "Room A".equals(firstRoom(a)), 5000));
        // Each room keeps its own colour dot.
        discover(a, "Room C", 2, 0x00C000);
        RecyclerView list = view(a, R.id.room_list_recycler_view);
        // Waits for both rows to be laid out, not just added to the adapter.
        assertTrue(AndroidHost.waitFor(() -> list.getChildCount() == 2, 5000));
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.riv_hostname)).getText().toString();
            int dot = ((GradientDrawable) row.findViewById(R.id.riv_color1).getBackground()).getColor().getDefaultColor();
            // Rows may come in either order, so the expected colour is chosen by name. The dot
            // reads back with alpha 0xFF, so 0xFF0000 is checked as 0xFFFF0000.
            assertEquals(name, name.equals("Room A") ? 0xFFFF0000 : 0xFF00C000, dot);
        }
        SwipeRefreshLayout swipe = view(a, R.id.room_list_swipe);
        assertFalse(swipe.isRefreshing());

        // A pull ends in the page's refresh listener once the spinner animation ends, and the host's
        // legacy graphics run no view animation, so the pull's end is played by calling that listener.
        refreshListener(swipe).onRefresh();
        // A refresh empties the list and shows the spinner, without the can't-find notice.
        assertTrue(AndroidHost.waitFor(() -> swipe.isRefreshing() && firstRoom(a) == null, 3000));
        assertEquals(View.GONE, view(a, R.id.room_list_cant_find_room_layout).getVisibility());

        discover(a, "Room B", 1, 0xFF0000);
        // Discovery after the refresh fills the list again and stops the spinner.
        assertTrue(AndroidHost.waitFor(() -> "Room B".equals(firstRoom(a)) && !swipe.isRefreshing(), 5000));
    }

    /** The page's refresh listener, which SwipeRefreshLayout keeps private. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection. If the library renames that
        // field, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
    }

    /**
     * True while at least one discovery listener is registered for SERVICE_TYPE, meaning a scan is
     * running.
     */
    private static boolean scanning(NsdManager nsd) {
        return shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE) != null
                && !shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE).isEmpty();
    }

    @Test
    public void refreshesCloseTogetherScanOnceAndPausingStopsTheScan() throws Exception {
        ActivityController<MainActivity> controller = AndroidHost.start("Ann");
        MainActivity a = controller.get();
        NsdManager nsd = a.getSystemService(NsdManager.class);
        WifiManager wifi = a.getSystemService(WifiManager.class);
        assertTrue(AndroidHost.waitFor(() -> scanning(nsd), 5000));
        SwipeRefreshLayout.OnRefreshListener refresh = refreshListener(view(a, R.id.room_list_swipe));
        refresh.onRefresh();
        // Two refreshes in a row. After 600 ms of main-looper time a scan is running and the
        // WifiManager holds exactly one active lock, so the second refresh did not add a scan or a
        // lock.
        refresh.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(scanning(nsd));
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // Leaving the page within the 500 ms before the scan restarts.
        refresh.onRefresh();
        // Pausing while a restart is still pending must stop the scan and release the lock. The
        // 600 ms idle then shows that the pending restart did not fire.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(scanning(nsd));
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        controller.resume();
        // Resuming starts the scan again.
        assertTrue(AndroidHost.waitFor(() -> scanning(nsd), 5000));
    }

    @Test
    public void roomListSaysCantFindRoomAfterTenSecondsWithNone() {
        MainActivity a = AndroidHost.start("Ann").get();
        View notFound = view(a, R.id.room_list_cant_find_room_layout);
        // After 8 s of main-looper time with no rooms, the notice is still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, notFound.getVisibility());
        // At 11 s in total, past the 10-second mark, the notice shows and the spinner is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, notFound.getVisibility());
        assertFalse(((SwipeRefreshLayout) view(a, R.id.room_list_swipe)).isRefreshing());
    }

    /** The next activity the app started for a result, past the start's runtime-permission request. */
    private static ShadowActivity.IntentForResult nextRequest(MainActivity a) {
        // Skips the runtime-permission request raised at start (recognised by
        // Utilities.PERMISSIONS_REQUEST_CODE) and returns the next started-for-result intent, or
        // null. Only the permission entry is consumed; the returned request stays queued.
        ShadowActivity.IntentForResult request = shadowOf(a).peekNextStartedActivityForResult();
        if (request != null && request.requestCode == Utilities.PERMISSIONS_REQUEST_CODE) {
            shadowOf(a).getNextStartedActivityForResult();
            request = shadowOf(a).peekNextStartedActivityForResult();
        }
        return request;
    }

    @Test
    public void connectByTypedIpAsksForCaptureThenShowsConnecting() {
        MainActivity a = AndroidHost.start("Ann").get();
        EditText ip = view(a, R.id.wiv_ip_text);
        TextView error = view(a, R.id.wiv_error_text);
        // 300 is outside an IPv4 octet's 0–255 range, so connect shows the invalid-IP text and
        // starts nothing.
        ip.setText("300.1.2.3");
        view(a, R.id.wiv_connect_button).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(a.getString(R.string.ip_connect_invalid), error.getText().toString());
        assertNull(nextRequest(a));

        ip.setText("127.0.0.1");
        // The keyboard's Go action connects just as the button does.
        ip.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(a.getCurrentRoomInfo().isIpConnection);
        assertEquals("127.0.0.1", a.getCurrentRoomInfo().ip);
        // A valid IP makes an IP room and asks for screen capture. The started intent must match
        // createScreenCaptureIntent() by filterEquals.
        assertTrue(a.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()
                .filterEquals(nextRequest(a).intent));
        AndroidHost.grantScreenCapture(a, true);
        assertTrue(top(a, "ConnectingFragment"));
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Once capture is granted and the connecting page is up, the connection manager's network
        // callback is registered with ConnectivityManager.
        assertTrue(AndroidHost.waitFor(() -> shadowOf(cm).getNetworkCallbacks()
                .contains(a.mConnectionManager.mNetworkCallback), 3000));
    }

    @Test
    public void settingsEditNameSaveCancelVersionAndLicences() {
        MainActivity a = AndroidHost.start("Ann").get();
        ((WpsPageTitleView) view(a, R.id.room_list_page_top_menu)).getButton(1).performClick();
        assertTrue(top(a, "SettingsFragment"));
        EditText name = view(a, R.id.settings_display_name_text);
        // Button 3 of the settings title bar saves. It is visible only while the text differs from
        // the stored name, so typing the stored name back hides it again.
        View save = ((WpsPageTitleView) view(a, R.id.settings_page_top_menu)).getButton(3);
        assertEquals("Ann", name.getText().toString());
        assertEquals(View.GONE, save.getVisibility());
        name.setText("Bob");
        assertEquals(View.VISIBLE, save.getVisibility());
        name.setText("Ann");
        assertEquals(View.GONE, save.getVisibility());
        assertEquals("1.0.0", ((TextView) view(a, R.id.settings_about_version_text)).getText().toString());

        // Cancel puts the stored name back and leaves.
        name.setText("Bob");
        ((WpsPageTitleView) view(a, R.id.settings_page_top_menu)).getButton(0).performClick();
        assertTrue(top(a, "RoomListFragment"));
        assertEquals("Ann", name.getText().toString());
        assertEquals("Ann", a.getSettingsManager().getSettingsInfo().USER_NAME);

        ((WpsPageTitleView) view(a, R.id.room_list_page_top_menu)).getButton(1).performClick();
        assertTrue(top(a, "SettingsFragment"));
        EditText name2 = view(a, R.id.settings_display_name_text);
        name2.setText("Bob");
        ((WpsPageTitleView) view(a, R.id.settings_page_top_menu)).getButton(3).performClick();
        assertTrue(top(a, "RoomListFragment"));
        assertEquals("Bob", a.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("SETTINGS_USER_NAME", ""));

        ((WpsPageTitleView) view(a, R.id.room_list_page_top_menu)).getButton(1).performClick();
        assertTrue(top(a, "SettingsFragment"));
        view(a, R.id.settings_about_oss_button).performClick();
        assertTrue(top(a, "OssFragment"));
        RecyclerView oss = view(a, R.id.oss_page_recycler_view);
        // The licence list has three rows, and the third is Java-WebSocket.
        assertTrue(AndroidHost.waitFor(() -> oss.getChildCount() == 3, 5000));
        View row = oss.getChildAt(2);
        TextView content = row.findViewById(R.id.oss_library_content_text);
        assertEquals("Java-WebSocket", ((TextView) row.findViewById(R.id.oss_library_name_text)).getText().toString());
        assertEquals(View.GONE, content.getVisibility());
        // Tapping a row toggles its licence text, and a second tap hides it again.
        row.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue(content.getText().toString().contains("MIT"));
        row.performClick();
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void toastShowsTextInItsLayout() {
        MainActivity a = AndroidHost.start("Ann").get();
        new CustomToast(a, "Saved", Toast.LENGTH_SHORT).show();
        // ShadowToast keeps the last shown toast, so its custom view can be inspected.
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(R.id.toast_layout, toast.getId());
        assertEquals("Saved", ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
    }

    /** Issue 8: no button opens these pages, so they are added as MainActivity adds pages and fed its callbacks. */
    @Test
    public void apkInstallSmartControlAndCameraPagesFollowMainActivityCallbacks() {
        MainActivity a = AndroidHost.start("Ann").get();
        // addPage pushes the page on top just as the app's own navigation would.
        a.addPage(new ApkInstallFragment());
        assertTrue(top(a, "ApkInstallFragment"));
        a.onReceiveFilesProgress(40);
        a.isSomeoneSharing(true);
        // The condition is never true, so this only lets 100 ms pass for the posted progress and
        // sharing updates to reach the views. Its false result is ignored.
        AndroidHost.waitFor(() -> false, 100);
        assertEquals("40%", ((TextView) view(a, R.id.apk_install_progress_text)).getText().toString());
        assertEquals(View.VISIBLE, view(a, R.id.apk_install_sharing_message).getVisibility());

        // Finishing the file transfer replaces the install page with the smart-control page.
        a.onReceiveFilesDone();
        assertTrue(top(a, "SmartControlFragment"));
        EditText text = view(a, R.id.smart_control_remote_text);
        assertEquals(View.GONE, text.getVisibility());
        a.showRemoteTextKeyboard();
        assertTrue(AndroidHost.waitFor(() -> text.getVisibility() == View.VISIBLE, 2000));
        text.setText("hello");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Send clears the field after handing the text on.
        assertEquals("", text.getText().toString());
        a.hideRemoteTextKeyboard();
        assertTrue(AndroidHost.waitFor(() -> text.getVisibility() == View.GONE, 2000));

        a.addPage(new CameraFragment());
        assertTrue(top(a, "CameraFragment"));
        a.openCamera();
        // Opening the camera hides the page's message.
        assertTrue(AndroidHost.waitFor(() -> view(a, R.id.camera_page_message).getVisibility() == View.GONE, 2000));
    }
}
