/*
 * Robolectric tests that start a receiver through AndroidHost.startReceiver, with a room name, an
 * optional login code and a JSON config, then launch MainActivity as user "Tester". Each test
 * drives the app's pages and checks both sides: the top fragment and its views, and the lines the
 * receiver records. Every check that depends on asynchronous work goes through until(), which
 * polls for up to 8000 ms instead of asserting at once. tearDown stops the receiver after each
 * test.
 */
package com.pelvara.chromesender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import receiver.ReceiverStandIn;

/**
 * Issue 4: connecting to the receiver stand-in from the app's start, through the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Must come out as a dotted IPv4 string, since the tests type it into WpsIpEditTextView, whose
     * pattern rejects anything else.
     */
    private static final String IP = InetAddress.getLoopbackAddress().getHostAddress();
    private ReceiverStandIn mReceiver;
    private MainActivity mActivity;

    @After
    public void tearDown() {
        // Null when start() failed before the receiver existed.
        if (mReceiver != null) {
            mReceiver.stop();
        }
    }

    /**
     * A null login code takes a connection straight to ShareFragment, while a code makes
     * LoginFragment come first, as the tests below show.
     */
    private void start(String loginCode, String config) throws Exception {
        mReceiver = AndroidHost.startReceiver("Room 7", loginCode, config);
        mActivity = AndroidHost.start("Tester").get();
    }

    private void startOnSharePage() throws Exception {
        start(null, "{\"241\":\"1\"}");
        assertTrue(AndroidHost.connect(mActivity, IP));
        assertTrue(top(ShareFragment.class));
    }

    /**
     * Gives up after 8000 ms and returns false, so the surrounding assertTrue fails instead of the
     * test hanging.
     */
    private static boolean until(BooleanSupplier cond) {
        return AndroidHost.waitFor(cond, 8000);
    }

    private boolean top(Class<?> page) {
        return until(() -> page.isInstance(mActivity.getTopFragment()));
    }

    private boolean saw(String line) {
        // A zero wait is passed, so until() alone sets the time limit for a receiver line.
        return until(() -> mReceiver.waitFor(line, 0));
    }

    /**
     * Resolved against whichever page is on top at the call, so the same id can reach different
     * views before and after a page change.
     */
    private View view(int id) {
        return mActivity.getTopFragment().getView().findViewById(id);
    }

    /**
     * True only when the view is visible and its text equals the resource string exactly.
     */
    private boolean shows(int id, int textId) {
        TextView v = (TextView) view(id);
        return v.getVisibility() == View.VISIBLE && v.getText().toString().equals(mActivity.getString(textId));
    }

    /** Waits for the dialog with this message and taps its OK. */
    private void answerDialog(int messageId) {
        String message = mActivity.getString(messageId);
        // Matched by message, so an older dialog that is still the latest one is not answered by
        // mistake.
        assertTrue(until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        }));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void enterCode(String code) {
        ((EditText) view(R.id.login_code_view)).setText(code);
        // Asserted before the tap, so a join button that rejects the four digits fails here and
        // not later on a timeout.
        assertTrue(view(R.id.login_code_join_button).isEnabled());
        view(R.id.login_code_join_button).performClick();
    }

    @Test
    public void connectByAddressShowsReceiverNameAndAppliesConfig() throws Exception {
        start(null, "{\"241\":\"0\"}");
        assertTrue(AndroidHost.connect(mActivity, IP));
        assertTrue(top(ShareFragment.class));
        assertTrue(saw("sender 'Tester' (id 5e1d3a9c7b2f4e60) says hello"));
        assertTrue(saw("config sent to 'Tester'"));
        assertEquals("Room 7", ((TextView) view(R.id.ptv_center_text)).getText().toString());
        assertEquals(View.GONE, view(R.id.video_btn).getVisibility());
        // Reached AUTHORIZED with no login code involved.
        assertEquals(SenderService.ConnectionStatus.AUTHORIZED, mActivity.getSenderBinder().getConnectionStatus());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void loginCodePage() throws Exception {
        start("2468", "{\"241\":\"1\"}");
        assertTrue(AndroidHost.connect(mActivity, IP));
        assertTrue(top(LoginFragment.class));
        // A configuration change keeps the code boxes at the size they were given at creation.
        TextView code = (TextView) view(R.id.login_code_view);
        // Captured before the configuration change and compared within half a pixel.
        float textSize = code.getTextSize();
        mActivity.getTopFragment().onConfigurationChanged(mActivity.getResources().getConfiguration());
        assertEquals(textSize, code.getTextSize(), 0.5f);
        enterCode("1357");
        assertTrue(saw("wrong login code from 'Tester'"));
        assertTrue(until(() -> view(R.id.login_failed_text).getVisibility() == View.VISIBLE));

        // Back from the login page disconnects; a second connect shows the login page again, and
        // the right code then leads to the share page.
        mActivity.onBackPressed();
        assertTrue(top(RoomListFragment.class));
        assertTrue(saw("sender 'Tester' disconnects"));

        assertTrue(AndroidHost.connect(mActivity, IP));
        assertTrue(top(LoginFragment.class));
        enterCode("2468");
        assertTrue(top(ShareFragment.class));
        assertTrue(saw("accepted 'Tester'"));
    }

    @Test
    public void rejectAndConnectionErrorDialogsReturnToRoomList() throws Exception {
        start(null, "{\"241\":\"1\"}");
        mReceiver.command("lock");
        ((EditText) view(R.id.wiv_ip_text)).setText(IP);
        // Connects through the field by hand: the tap leads to the screen-capture grant and then a
        // Wi-Fi network request, which the test completes itself.
        view(R.id.wiv_connect_button).performClick();
        AndroidHost.grantScreenCapture(mActivity, true);
        ConnectivityManager cm = mActivity.getSystemService(ConnectivityManager.class);
        // Waits until the network callback is registered, so networkAvailable has a callback to
        // reach.
        assertTrue(until(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty()));
        AndroidHost.networkAvailable();
        assertTrue(saw("rejected 'Tester': server is locked"));
        answerDialog(R.string.message_connection_reject);
        assertTrue(top(RoomListFragment.class));

        mReceiver.command("unlock");
        assertTrue(AndroidHost.connect(mActivity, IP));
        assertTrue(top(ShareFragment.class));
        // Stopping the receiver while connected must raise the connection-error dialog, unlike the
        // close the app asks for in backFromSharePageDisconnects.
        mReceiver.stop();
        answerDialog(R.string.message_connection_error_message);
        assertTrue(top(RoomListFragment.class));
    }

    @Test
    public void leavingConnectingEarlyThenConnectingWithEmptyConfig() throws Exception {
        start(null, "{}");
        ((EditText) view(R.id.wiv_ip_text)).setText(IP);
        view(R.id.wiv_connect_button).performClick();
        AndroidHost.grantScreenCapture(mActivity, true);
        // Checked at once, before the connecting page's delay has passed.
        assertTrue(mActivity.getTopFragment() instanceof ConnectingFragment);
        // Back before the page's delay has run out; the delay then passes on the room list.
        mActivity.onBackPressed();
        assertTrue(top(RoomListFragment.class));
        // The condition is never true, so this is a plain 500 ms pause that lets the delay run out
        // while the room list shows.
        AndroidHost.waitFor(() -> false, 500);
        assertTrue(AndroidHost.connect(mActivity, IP));
        assertTrue(top(ShareFragment.class));
    }

    @Test
    public void backFromSharePageDisconnects() throws Exception {
        startOnSharePage();
        mActivity.onBackPressed();
        assertTrue(top(RoomListFragment.class));
        assertTrue(saw("sender 'Tester' disconnects"));
        assertTrue(saw("connection of 'Tester' closed"));
        assertEquals(SenderService.ConnectionStatus.DISCONNECTED, mActivity.getSenderBinder().getConnectionStatus());
        // A close the app asked for is no connection error.
        AndroidHost.waitFor(() -> false, 300);
        // Null means no alert dialog was created at all during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newNameFromSettingsReachesReceiver() throws Exception {
        startOnSharePage();
        // The share page's right icon opens settings; on the settings page the right text saves
        // the change.
        view(R.id.ptv_right_button).performClick();
        assertTrue(top(SettingsFragment.class));
        ((EditText) view(R.id.settings_display_name_text)).setText("Renamed");
        view(R.id.ptv_right_text).performClick();
        assertTrue(saw("sender 'Tester' renamed to 'Renamed'"));
        assertTrue(top(ShareFragment.class));
    }

    @Test
    public void serverLockRoleAndModeratorControlReachSharePage() throws Exception {
        startOnSharePage();
        mReceiver.command("lock");
        // Lock disables mirroring but leaves remote view enabled.
        assertTrue(until(() -> shows(R.id.share_page_moderator_message, R.string.message_server_lock_header)
                && !view(R.id.mirroring_btn).isEnabled() && view(R.id.remoteview_btn).isEnabled()));
        mReceiver.command("unlock");
        assertTrue(until(() -> view(R.id.share_page_moderator_message).getVisibility() == View.GONE
                && view(R.id.mirroring_btn).isEnabled()));

        // The role change reuses the same message view that showed the lock header.
        mReceiver.command("role 2");
        assertTrue(until(() -> shows(R.id.share_page_moderator_message, R.string.message_moderator_header)));
        // Permission bit 0 takes sharing away and leaves remote view.
        mReceiver.command("moderation 9 1");
        assertTrue(until(() -> !view(R.id.mirroring_btn).isEnabled() && !view(R.id.photo_btn).isEnabled()
                && view(R.id.remoteview_btn).isEnabled()));

        // The moderator disconnects this sender: back to the room list.
        mReceiver.command("moderation 6 0");
        assertTrue(top(RoomListFragment.class));
        assertTrue(saw("sender 'Tester' disconnects"));
    }
}
