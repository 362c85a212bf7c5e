/*
 * Tests screen mirroring and remote view from the app's start. connect starts a ReceiverStandIn
 * with a given config, launches MainActivity as "Tester", connects over loopback and waits for the
 * share page. Each test then taps through the UI and checks the lines the receiver logs with
 * receiverSaw, plus the SenderService's capturer, foreground state and notifications, and the
 * activity's views. tearDown disconnects and waits for the receiver to log the close before
 * stopping it. Every wait goes through until, which polls for up to 8000 ms.
 */
package com.pelvara.chromesender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.webrtc.ScreenCapturerAndroid;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import receiver.ReceiverStandIn;

/**
 * Issue 7: mirroring and remote view from the app's start, connected to the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest {
    /**
     * These three stay null until connect runs, which is why tearDown checks them.
     */
    private ReceiverStandIn mReceiver;
    private MainActivity mActivity;
    private SenderService mService;

    /** Disconnects before the receiver goes, so no connection error reaches the next test. */
    @After
    public void tearDown() {
        // A test can fail before connect or before the binder exists, so both are checked.
        if (mActivity != null && mActivity.getSenderBinder() != null) {
            mActivity.getSenderBinder().disconnect();
            // Waits for the receiver to log the close, without asserting the result, so the close
            // is finished before the receiver stops.
            receiverSaw("connection of 'Tester' closed");
        }
        if (mReceiver != null) {
            mReceiver.stop();
        }
    }

    /**
     * The config JSON is handed to the receiver as is. Tests pass different configs to show or
     * hide features.
     */
    private void connect(String config) throws Exception {
        mReceiver = AndroidHost.startReceiver("Room Display", null, config);
        mActivity = AndroidHost.start("Tester").get();
        // The service is taken from the binder, so tests can inspect its capturer and foreground
        // state directly.
        mService = mActivity.getSenderBinder().getService();
        assertTrue(AndroidHost.connect(mActivity, InetAddress.getLoopbackAddress().getHostAddress()));
        assertTrue(until(() -> mActivity.getTopFragment() instanceof ShareFragment));
    }

    private static boolean until(BooleanSupplier cond) {
        return AndroidHost.waitFor(cond, 8000);
    }

    private boolean receiverSaw(String line) {
        return until(() -> mReceiver.waitFor(line, 0));
    }

    private void tap(int id) {
        View v = mActivity.findViewById(id);
        // Waits for the button to become enabled, since some are enabled only once the connection
        // or stream allows it. Then clicks through performClick.
        assertTrue(until(v::isEnabled));
        v.performClick();
    }

    /** The drawable resource a view's background was made from. */
    private int background(int id) {
        // Robolectric's shadow records which drawable resource a background was inflated from, so
        // toggled icons can be compared by resource id.
        return shadowOf(mActivity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private ScreenCapturerAndroid startMirroring() throws Exception {
        // Starts with its own config, in which mirroring is offered.
        connect("{\"2001\":\"1\"}");
        tap(R.id.mirroring_btn);
        assertTrue(until(() -> mActivity.getTopFragment() instanceof MirroringControlFragment));
        // Mirroring has started only after the receiver logs both the stream start and the capture
        // start.
        assertTrue(receiverSaw("stream screen started by 'Tester'"));
        assertTrue(receiverSaw("capture started at 'Tester'"));
        // The service sets its capturer asynchronously, so the test waits before casting it.
        assertTrue(until(() -> mService.mVideoCapturer != null));
        return (ScreenCapturerAndroid) mService.mVideoCapturer;
    }

    private void assertMirroringStopped(ScreenCapturerAndroid capturer) {
        // A stopped mirror means the share page is back, the capturer has stopped and the service
        // has left the foreground.
        assertTrue(until(() -> mActivity.getTopFragment() instanceof ShareFragment
                && !capturer.isCapturing() && shadowOf(mService).isForegroundStopped()));
        assertTrue(receiverSaw("capture stopped at 'Tester'"));
        NotificationManager nm = mActivity.getSystemService(NotificationManager.class);
        // No notification may remain after stopping.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void mirroringStartsCaptureAtFitScreenSize() throws Exception {
        ScreenCapturerAndroid capturer = startMirroring();
        // getFitScreenSize is private, so it is called through reflection to get the size the
        // capture should use.
        Method fit = SenderService.class.getDeclaredMethod("getFitScreenSize");
        fit.setAccessible(true);
        Size size = (Size) fit.invoke(mService);
        assertTrue(capturer.isCapturing());
        assertEquals(size.getWidth(), capturer.getWidth());
        assertEquals(size.getHeight(), capturer.getHeight());
        // The service runs in the foreground under notification id 1 while mirroring.
        assertEquals(1, shadowOf(mService).getLastForegroundNotificationId());
        // When the app lets go of the service, capture stops before its surface is released.
        mService.onUnbind(new Intent(mActivity, SenderService.class));
        assertFalse(capturer.isCapturing());
    }

    @Test
    public void pauseResumeAndScreenFollowReceiver() throws Exception {
        startMirroring();
        int play = R.id.mirroring_control_page_control_play;
        int screen = R.id.mirroring_control_page_control_screen;
        // While playing, the play control shows the pause icon. Each control's icon shows what a
        // further tap would do.
        assertEquals(R.drawable.ic_pause, background(play));
        tap(play);
        assertTrue(receiverSaw("pause from 'Tester'"));
        assertTrue(until(() -> background(play) == R.drawable.ic_play));
        tap(play);
        assertTrue(receiverSaw("resume from 'Tester'"));
        assertTrue(until(() -> background(play) == R.drawable.ic_pause));
        tap(screen);
        // The first screen tap asks for full screen, after which the icon offers split screen.
        assertTrue(receiverSaw("full screen from 'Tester'"));
        assertTrue(until(() -> background(screen) == R.drawable.ic_split_screen));
        tap(screen);
        assertTrue(receiverSaw("split screen from 'Tester'"));
        assertTrue(until(() -> background(screen) == R.drawable.ic_full_screen));
    }

    @Test
    public void stopReturnsToShareAndStopsCapture() throws Exception {
        ScreenCapturerAndroid capturer = startMirroring();
        tap(R.id.mirroring_control_page_stop);
        assertTrue(receiverSaw("stream screen stopped by 'Tester'"));
        assertMirroringStopped(capturer);
    }

    @Test
    public void receiverBroadcastStopStopsMirroring() throws Exception {
        ScreenCapturerAndroid capturer = startMirroring();
        // A stop broadcast from the receiver ends mirroring the same way the in-app stop does.
        mReceiver.command("stop");
        assertTrue(receiverSaw("broadcast stop to"));
        assertMirroringStopped(capturer);
    }

    /** Opens remote view and plays the system's part: the video's surface becomes available. */
    private TextureView openRemoteView() {
        tap(R.id.remoteview_btn);
        assertTrue(until(() -> mActivity.getTopFragment() instanceof RemoteViewFragment));
        TextureView video = mActivity.findViewById(R.id.remote_view_video);
        // The video view must be laid out before its size can be passed to the listener.
        assertTrue(until(() -> video.getWidth() > 0));
        // A SurfaceTexture built with texture name 1.
        SurfaceTexture texture = new SurfaceTexture(1);
        video.setSurfaceTexture(texture);
        // Calling the app's listener directly is what makes it hand the surface to the remote
        // view, which the receiver then logs.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, video.getWidth(), video.getHeight());
        assertTrue(receiverSaw("remote view surface of 'Tester' set"));
        return video;
    }

    private String remoteViewStopped() {
        String url = mActivity.getSenderBinder().getRemoteViewUrl();
        // Takes everything after "remoteid=" (9 characters) in the app's remote view URL. For
        // example, "...remoteid=abc" gives "remote view abc stopped".
        return "remote view " + url.substring(url.indexOf("remoteid=") + 9) + " stopped";
    }

    @Test
    public void remoteViewOpensSizedWithToolbarAndLeaves() throws Exception {
        connect("{\"241\":\"1\"}");
        TextureView video = openRemoteView();
        // The video keeps the receiver's screen aspect ratio, to within 0.02.
        float ratio = ReceiverStandIn.SCREEN_WIDTH / (float) ReceiverStandIn.SCREEN_HEIGHT;
        assertTrue(until(() -> video.getHeight() > 0
                && Math.abs(video.getWidth() / (float) video.getHeight() - ratio) < 0.02f));
        // Under this config the editor entry is hidden. With the config in
        // editorOpensDrawsSavesAndCloses it is visible.
        assertEquals(View.GONE, mActivity.findViewById(R.id.remote_view_page_editor).getVisibility());

        View toolbar = mActivity.findViewById(R.id.remote_view_toolbar_cl);
        // The toolbar starts invisible, not gone. The left menu button shows it and collapse hides
        // it again.
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        tap(R.id.remote_view_menu_left_btn);
        assertTrue(until(() -> toolbar.getVisibility() == View.VISIBLE));
        tap(R.id.remote_view_tool_collapse);
        assertTrue(until(() -> toolbar.getVisibility() == View.INVISIBLE));

        // Exit returns to the share page and the receiver logs the remote view's id as stopped.
        tap(R.id.remote_view_tool_exit);
        assertTrue(until(() -> mActivity.getTopFragment() instanceof ShareFragment));
        assertTrue(receiverSaw(remoteViewStopped()));

        // Back press on a reopened remote view leads to the same stop.
        openRemoteView();
        mActivity.onBackPressed();
        assertTrue(until(() -> mActivity.getTopFragment() instanceof ShareFragment));
        assertTrue(receiverSaw(remoteViewStopped()));
    }

    @Test
    public void moderatorDenyingRemoteViewShowsDialog() throws Exception {
        connect("{\"241\":\"1\"}");
        openRemoteView();
        // The receiver tells the app that remote view permission is denied, and the app must
        // answer with a dialog.
        mReceiver.command("moderation 9 " + SenderManager.MODERATION_PERMISSION_REMOTEVIEW);
        String message = mActivity.getString(R.string.moderation_permission_denied_message);
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
    }

    private void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Down, one move and up, 10 ms apart: a single straight stroke.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void editorOpensDrawsSavesAndCloses() throws Exception {
        // This class has no setUp that registers the media provider, so this test registers
        // FileShareTest.Media itself before the app starts saving.
        Robolectric.setupContentProvider(FileShareTest.Media.class, MediaStore.AUTHORITY);
        connect("{\"211\":\"1\"}");
        TextureView video = openRemoteView();
        View editorLayout = mActivity.findViewById(R.id.remote_view_editor_layout);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.remote_view_page_editor).getVisibility());
        tap(R.id.remote_view_menu_left_btn);
        tap(R.id.remote_view_edit_tool_edit);
        // Editing swaps the video for the editor layout.
        assertTrue(until(() -> editorLayout.getVisibility() == View.VISIBLE
                && video.getVisibility() == View.GONE));

        PaintView paint = mActivity.findViewById(R.id.remote_view_paint);
        assertTrue(until(() -> paint.getWidth() > 0));
        // Draws from (10, 10) to the centre of the paint view.
        drag(paint, 10, 10, paint.getWidth() / 2f, paint.getHeight() / 2f);
        assertFalse(paint.isClean());
        assertTrue(mActivity.findViewById(R.id.remote_view_edit_tool_undo).isEnabled());

        // The written bytes are discarded. Registering the stream lets the save's write succeed.
        shadowOf(mActivity.getContentResolver()).registerOutputStream(FileShareTest.Media.PHOTO, new ByteArrayOutputStream());
        tap(R.id.remote_view_edit_tool_save);
        // Saving closes the editor and shows the video again.
        assertTrue(until(() -> editorLayout.getVisibility() == View.GONE && video.getVisibility() == View.VISIBLE));
        String name = FileShareTest.Media.sValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The saved image is named RemoteView_…jpg, and the name is used as the failure message.
        assertTrue(name, name.startsWith("RemoteView_") && name.endsWith(".jpg"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.remote_view_edit_tool_edit).getVisibility());
    }
}
