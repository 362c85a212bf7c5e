/*
 * End-to-end Robolectric tests of video sharing. AndroidHost starts the ReceiverStandIn and the
 * app, connects over loopback, and opens the video page. pick() then answers the file picker with
 * a content URI that the Videos provider serves from a temporary folder. The receiver's log lines,
 * awaited through mRx.waitFor, show what reached it, and the page's views show what came back.
 * setUp writes a fresh 300000-byte clip for each test, and tearDown stops the stream and waits for
 * port 6120 to close, since every test reuses that port. The last test drives CustomHttpServer
 * directly on a free port to check its answers to HTTP Range requests.
 */
package com.pelvara.chromesender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import receiver.ReceiverStandIn;

/** Issue 6: sharing a video, from the app's start, with the receiver stand-in fetching it. */
@RunWith(RobolectricTestRunner.class)
public class VideoShareTest {
    /**
     * The Videos provider is registered under this authority. pick() builds its content URIs from
     * it, and get() builds its request paths from it.
     */
    private static final String AUTH = "com.pelvara.test.videos";
    private static final int LEN = 300000; // two fetch chunks: 262144 bytes, then 37856
    /**
     * Static because Robolectric creates Videos itself, and the provider reaches the folder only
     * through this field. Each setUp replaces it.
     */
    private static File sDir;
    private ReceiverStandIn mRx;
    private MainActivity mApp;

    /** The system's media store: serves files of the test folder by name. */
    public static class Videos extends ContentProvider {
        /**
         * Opens read-only the file named by the URI's last segment. A name not written in setUp
         * throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(sDir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every URI reports video/mp4, whatever its name.
         */
        @Override public String getType(Uri u) { return "video/mp4"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        sDir = Files.createTempDirectory("videos").toFile();
        byte[] data = new byte[LEN];
        // Byte i holds i % 251, so any range can be checked by position: byte 100 is 100, and byte
        // 299999 is 54.
        for (int i = 0; i < LEN; i++) data[i] = (byte) (i % 251);
        Files.write(new File(sDir, "clip.mp4").toPath(), data);
        // Registers the provider for this test's content resolver.
        Robolectric.setupContentProvider(Videos.class, AUTH);
    }

    @After
    public void tearDown() {
        if (mApp != null) {
            mApp.getSenderBinder().stopStream(); // the server's port is the same for every test
            // Waits up to 3 s for nothing to accept on 6120, so the next test can bind it.
            AndroidHost.waitFor(() -> !serverUp(6120), 3000);
        }
        if (mRx != null) mRx.stop();
    }

    /** From the app's start: connect to the receiver, tap the share page's video button. */
    private void openVideoPage() throws Exception {
        // The receiver starts first, so the app's connect has something to reach on loopback.
        mRx = AndroidHost.startReceiver("Room", null, "{\"241\":\"1\"}");
        mApp = AndroidHost.start("Tester").get();
        // A successful connect lands on the share page.
        assertTrue(AndroidHost.connect(mApp, InetAddress.getLoopbackAddress().getHostAddress()));
        assertEquals("ShareFragment", AndroidHost.topPage(mApp));
        mApp.findViewById(R.id.video_btn).performClick();
        assertTrue(AndroidHost.waitFor(() -> AndroidHost.topPage(mApp).equals("VideoControlFragment"), 3000));
    }

    /** The picker's answer, with the media framework's duration (none if null) and first frame for it. */
    private void pick(String name, String duration) {
        String uri = "content://" + AUTH + "/" + name;
        if (duration != null) {
            // The duration is in milliseconds and is registered only for this URI. With null, the
            // retriever has no duration for it.
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        }
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(uri, 1, frame); // the time Robolectric's getFrameAtTime() reads
        // Answers the pending picker request with the URI and returns the intent the app started,
        // which must be a GET_CONTENT picker.
        Intent picker = AndroidHost.answer(mApp, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    }

    private void startPlaying() throws Exception {
        openVideoPage();
        pick("clip.mp4", "90000");
        // The play-state layer hiding means playback has begun.
        assertTrue(AndroidHost.waitFor(() -> !shown(R.id.video_control_page_play_state_handle), 10000));
    }

    private <T extends View> T v(int id) { return mApp.findViewById(id); }
    private boolean shown(int id) { return v(id).getVisibility() == View.VISIBLE; }
    private String text(int id) { return ((TextView) v(id)).getText().toString(); }
    /**
     * Returns the resource id the drawable was inflated from, or 0 for null, so icons are compared
     * by id.
     */
    private static int res(Drawable d) { return d == null ? 0 : shadowOf(d).getCreatedFromResId(); }

    /** Taps once the button is enabled again (the page debounces its buttons for 500 ms). */
    private void tap(int id) {
        assertTrue(AndroidHost.waitFor(() -> v(id).isEnabled(), 2000));
        assertTrue(v(id).performClick());
    }

    /** A finger put down at the bar's start, moved to fraction of its width, lifted. */
    private static void drag(SeekBar bar, float fraction) {
        assertTrue(AndroidHost.waitFor(() -> bar.getWidth() > 0, 2000));
        float y = bar.getHeight() / 2f;
        // Maps the fraction onto the track between the paddings: with no padding and width 1000,
        // 0.5 gives x = 500.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // Down at the track's start, then a move and an up 50 ms apart, so the bar sees a drag
        // rather than a tap at the final point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean serverUp(int port) {
        // Any successful TCP connect counts as up and any exception as down. try-with-resources
        // closes the probe socket at once.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void pickedVideoIsServedToTheReceiverAndPlays() throws Exception {
        openVideoPage();
        pick("clip.mp4", "90000");
        assertTrue(((ImageView) v(R.id.video_file_thumbnail)).getDrawable() != null);
        // 90000 ms is shown as 01:30.
        assertEquals("01:30", text(R.id.video_file_duration));
        assertTrue(mRx.waitFor("stream video started", 5000));
        // The receiver logs each Range request with the status, Content-Range and byte count it
        // got. The second request asks up to 524287 but receives only 262144-299999, the remaining
        // 37856 bytes.
        assertTrue(mRx.waitFor("video bytes=0-262143: 206 bytes 0-262143/300000 262144 bytes", 10000));
        assertTrue(mRx.waitFor("video bytes=262144-524287: 206 bytes 262144-299999/300000 37856 bytes", 10000));
        assertTrue(mRx.waitFor("video fetched: 300000 bytes", 5000));
        assertTrue(AndroidHost.waitFor(() -> !shown(R.id.video_control_page_play_state_handle), 5000));
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.ic_icon_video_pause, res(((ImageButton) v(R.id.video_file_pause_resume)).getDrawable()));
    }

    @Test
    public void pauseAndResumeFollowTheReceiver() throws Exception {
        startPlaying();
        ImageButton button = v(R.id.video_file_pause_resume);
        tap(R.id.video_file_pause_resume);
        // The receiver names the sender by the user name given to AndroidHost.start.
        assertTrue(mRx.waitFor("pause from 'Tester'", 3000));
        assertTrue(AndroidHost.waitFor(() -> res(button.getDrawable()) == R.drawable.ic_icon_video_play, 3000));
        tap(R.id.video_file_pause_resume);
        assertTrue(mRx.waitFor("resume from 'Tester'", 3000));
        assertTrue(AndroidHost.waitFor(() -> res(button.getDrawable()) == R.drawable.ic_icon_video_pause, 3000));
    }

    @Test
    public void tenSecondsForwardAndBackFollowTheReceiver() throws Exception {
        startPlaying();
        SeekBar bar = v(R.id.video_file_seek);
        tap(R.id.video_file_fast_forward);
        assertTrue(mRx.waitFor("seek 10000 from", 3000));
        // Ten seconds forward puts progress at 10000 ms, and the remaining time is 90000 − 10000 =
        // 80000 ms, shown as 01:20.
        assertTrue(AndroidHost.waitFor(() -> bar.getProgress() == 10000 && text(R.id.video_file_duration).equals("01:20"), 3000));
        tap(R.id.video_file_fast_backward);
        // Ten seconds back from 10000 stops at 0, and the remaining time is back to 01:30.
        assertTrue(mRx.waitFor("seek 0 from", 3000));
        assertTrue(AndroidHost.waitFor(() -> bar.getProgress() == 0 && text(R.id.video_file_duration).equals("01:30"), 3000));
    }

    @Test
    public void draggingTheSeekBarSeeksTheReceiver() throws Exception {
        startPlaying();
        SeekBar bar = v(R.id.video_file_seek);
        drag(bar, 0.5f);
        int position = bar.getProgress();
        // Half of a 90000 ms bar should land between 40000 and 50000. The exact value depends on
        // the layout, so it is read back and sent.
        assertTrue("" + position, position > 40000 && position < 50000);
        assertTrue(mRx.waitFor("seek " + position + " from", 3000));
        // The time shown is what remains: 90000 minus the position.
        assertEquals(VideoInfo.formatAsTimeString(90000 - position, 0), text(R.id.video_file_duration));
    }

    @Test
    public void volumeAndMuteFollowTheReceiver() throws Exception {
        startPlaying();
        tap(R.id.video_file_volume_control);
        // Opening volume control shows its layer over the play-state layer.
        assertTrue(shown(R.id.video_file_on_volume_control) && shown(R.id.video_control_page_play_state_handle));
        SeekBar volume = v(R.id.video_volume_seek);
        drag(volume, 0.75f);
        // The three-quarter drag lands on level 3, and the bar keeps that level after the receiver
        // answers.
        assertTrue(mRx.waitFor("volume 3 from", 3000));
        assertTrue(AndroidHost.waitFor(() -> volume.getProgress() == 3, 3000));
        tap(R.id.video_volume_mute_unmute); // it starts muted, so this asks for sound
        assertTrue(mRx.waitFor("unmute from", 3000));
        assertTrue(AndroidHost.waitFor(() -> res(v(R.id.video_file_volume_control).getBackground())
                == R.drawable.button_video_share_volume_unmute_selector, 3000));
        assertEquals(R.drawable.ic_icon_volume_control_unmute, res(v(R.id.video_volume_mute_unmute).getBackground()));
        // The play-state layer is hidden again after the volume change.
        assertTrue(!shown(R.id.video_control_page_play_state_handle));
    }

    @Test
    public void fullAndSplitScreenFollowTheReceiver() throws Exception {
        startPlaying();
        View focus = v(R.id.video_file_full_split_screen);
        tap(R.id.video_file_full_split_screen);
        assertTrue(mRx.waitFor("full screen from", 3000));
        // After full screen, the button offers split screen, and after split screen it offers full
        // screen.
        assertTrue(AndroidHost.waitFor(() -> res(focus.getBackground()) == R.drawable.button_video_share_splitscreen_selector, 3000));
        tap(R.id.video_file_full_split_screen);
        assertTrue(mRx.waitFor("split screen from", 3000));
        assertTrue(AndroidHost.waitFor(() -> res(focus.getBackground()) == R.drawable.button_video_share_fullscreen_selector, 3000));
    }

    @Test
    public void stopReturnsToTheSharePageAndStopsTheServer() throws Exception {
        startPlaying();
        // The video server listens on 6120 while playing.
        assertTrue(serverUp(6120));
        tap(R.id.video_file_stop);
        assertTrue(AndroidHost.waitFor(() -> AndroidHost.topPage(mApp).equals("ShareFragment"), 3000));
        assertTrue(mRx.waitFor("stream video stopped by 'Tester'", 3000));
        // Stopping closes the server's port, and tearDown relies on that as well.
        assertTrue(AndroidHost.waitFor(() -> !serverUp(6120), 3000));
    }

    @Test
    public void unsupportedFileShowsTheErrorLayer() throws Exception {
        openVideoPage();
        pick("clip.avi", "90000");
        // The error layer shows without the buffering layer.
        assertTrue(shown(R.id.video_file_on_error) && shown(R.id.video_control_page_play_state_handle));
        assertTrue(!shown(R.id.video_file_on_buffering));
    }

    @Test
    public void videoWithoutDurationShowsTheErrorLayer() throws Exception {
        openVideoPage();
        pick("still.mp4", null);
        // A video with no duration fails the same way as an unsupported one.
        assertTrue(shown(R.id.video_file_on_error) && shown(R.id.video_control_page_play_state_handle));
    }

    @Test
    public void cancelledPickerReturnsToTheSharePage() throws Exception {
        openVideoPage();
        // With a cancelled picker there is no data intent, and the page leaves.
        AndroidHost.answer(mApp, Activity.RESULT_CANCELED, null);
        assertTrue(AndroidHost.waitFor(() -> AndroidHost.topPage(mApp).equals("ShareFragment"), 3000));
    }

    private static HttpURLConnection get(int port, String range) throws Exception {
        // Loopback request for /<AUTH>/clip.mp4 with the given Range header. Nothing is sent until
        // the response is read.
        HttpURLConnection c = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                port, "/" + AUTH + "/clip.mp4").openConnection();
        c.setRequestProperty("Range", range);
        return c;
    }

    @Test
    public void httpServerAnswersByteRanges() throws Exception {
        // Port 0 leaves the choice to the system, and the actual port is read back through
        // getListeningPort, so this test does not clash with 6120.
        CustomHttpServer server = new CustomHttpServer(RuntimeEnvironment.getApplication(), 0);
        server.setStreamingUrl("content://" + AUTH + "/clip.mp4");
        server.start();
        try {
            HttpURLConnection c = get(server.getListeningPort(), "bytes=100-102");
            // The range is inclusive, so 100-102 is three bytes with values 100, 101 and 102.
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 100-102/300000", c.getHeaderField("Content-Range"));
            try (InputStream in = c.getInputStream()) {
                assertArrayEquals(new byte[] {100, 101, 102}, in.readAllBytes());
            }
            // a range ending past the file is cut at its last byte
            c = get(server.getListeningPort(), "bytes=299999-400000");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 299999-299999/300000", c.getHeaderField("Content-Range"));
            try (InputStream in = c.getInputStream()) {
                // The single byte at 299999 holds 299999 % 251 = 54.
                assertArrayEquals(new byte[] {(byte) (299999 % 251)}, in.readAllBytes());
            }
            c = get(server.getListeningPort(), "bytes=300000-");
            // Start 300000 is past the last byte at 299999, so the answer is 416, with
            // Content-Range naming only the total length.
            assertEquals(416, c.getResponseCode());
            assertEquals("bytes */300000", c.getHeaderField("Content-Range"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
