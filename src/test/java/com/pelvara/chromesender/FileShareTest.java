/*
 * Drives photo and PDF sharing through MainActivity under Robolectric, against a ReceiverStandIn
 * that setUp starts and tearDown stops. Each test picks files by answering the app's picker
 * request with AndroidHost.answer. It then works the FileShareFragment's gallery, arrows and top
 * and bottom menus. It checks the UI (counter text, arrow visibility, shown bitmaps) and the lines
 * the receiver logs, read through saw. The Media provider keeps the values of the last media store
 * insert so that saves can be checked. UI and network work finish asynchronously, so most checks
 * poll through AndroidHost.waitFor instead of asserting at once.
 */
package com.pelvara.chromesender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;

import receiver.ReceiverStandIn;

/** Issue 5: sharing photos and editing one, from the app's start, with the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
    /**
     * Receiver started fresh for each test in setUp. Its log lines are what saw polls.
     */
    private ReceiverStandIn mRx;
    /**
     * Activity started as "Tester", the sender name that the receiver's log lines quote.
     */
    private MainActivity mApp;

    /** The system's media store, as far as a save to Pictures needs it (a device takes image/jpg). */
    public static class Media extends ContentProvider {
        /**
         * Uri that every insert returns. editAndSave registers an output stream on it, so the
         * image bytes the app writes after its insert land in a buffer.
         */
        static final Uri PHOTO = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        /**
         * Static because Robolectric builds the provider instance itself, so tests read the last
         * inserted values through the class.
         */
        static ContentValues sValues;
        /**
         * Records the values and hands back PHOTO whatever Uri was asked for.
         */
        @Override public Uri insert(Uri u, ContentValues v) { sValues = v; return PHOTO; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Registered before the app starts, so the app's media store inserts reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // The config string is passed to the receiver unchanged.
        mRx = AndroidHost.startReceiver("Room 5", null, "{\"241\":\"1\"}");
        mApp = AndroidHost.start("Tester").get();
        // Connects over loopback to the receiver started above.
        assertTrue(AndroidHost.connect(mApp, "127.0.0.1"));
        // The share page is where every test begins. The 5000 ms allows for connecting.
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof ShareFragment, 5000));
    }

    @After
    public void tearDown() {
        // Stops the receiver so the next test's setUp can start its own.
        mRx.stop();
    }

    @Test
    public void pickPhotosBrowseAndDelete() {
        // Three photos, 50, 60 and 70 wide. The first is shown, so there is no previous arrow.
        FileShareFragment page = pickPhotos(3);
        assertCounter(page, "1 / 3", false, true);
        tap(view(page, R.id.file_share_next_arrow));
        // A middle photo shows both arrows.
        assertCounter(page, "2 / 3", true, true);
        tap(view(page, R.id.file_share_next_arrow));
        assertCounter(page, "3 / 3", true, false);
        tap(view(page, R.id.file_share_prev_arrow));
        assertCounter(page, "2 / 3", true, true);

        // Bottom menu button 0 deletes the current photo, the second one here, after a
        // confirmation dialog.
        bottomMenu(page).getButton(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.file_share_delete_photo), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The last two remain and position 2 of 2 is the end, so the next arrow is hidden.
        assertCounter(page, "2 / 2", true, false);
        // The former third photo took the deleted one's place.
        assertEquals(50 + 2 * 10, shown(page, 1).getWidth());
    }

    @Test
    public void shareScrollAndStop() {
        FileShareFragment page = pickPhotos(3);
        // Top menu button 1 starts sharing the picked photos to the receiver.
        topMenu(page).getButton(1).performClick();
        assertTrue(saw("stream files started by 'Tester'"));
        // The receiver reads copies in the cache directory named by index (image_0.jpg,
        // image_1.jpg, image_2.jpg), not the picked files.
        for (int i = 0; i < 3; i++) {
            assertTrue(saw("file " + (i + 1) + "/3 read: " + new File(mApp.getCacheDir(), "image_" + i + ".jpg").getPath()));
        }
        assertTrue(saw("files done: 3 files"));
        // Once the upload is done, the app tells the receiver which page is shown, starting at
        // index 0.
        assertTrue(saw("page index 0 from 'Tester'"));
        // Playing means STATE_PLAY with the stop bar visible.
        assertTrue(AndroidHost.waitFor(() -> page.getState() == FileShareFragment.STATE_PLAY
                && view(page, R.id.file_share_page_stop_layout).getVisibility() == View.VISIBLE, 3000));

        // Full screen: the gallery fills the page once its 200 ms delayed relayout is done.
        assertTrue(AndroidHost.waitFor(() -> recycler(page).getHeight() == page.getView().getHeight(), 3000));
        // Paging while playing sends the new index to the receiver.
        tap(view(page, R.id.file_share_next_arrow));
        assertTrue(saw("page index 1 from 'Tester'"));
        assertCounter(page, "2 / 3", true, true);

        // The in-page stop ends the stream and leaves the gallery for the share page.
        view(page, R.id.file_share_page_stop).performClick();
        assertTrue(saw("stream files stopped by 'Tester'"));
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof ShareFragment, 3000));
    }

    @Test
    public void stopFromNotificationReturnsToGalleryThenBackToSharePage() {
        FileShareFragment page = pickPhotos(2);
        topMenu(page).getButton(1).performClick();
        assertTrue(saw("files done: 2 files"));
        // The user taps stop in the notification.
        mApp.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_STOP_STREAM"));
        assertTrue(saw("stream files stopped by 'Tester'"));
        // After a notification stop the page stays up. It drops back to gallery state, hides the
        // stop bar and leaves full screen, read from the adapter's mIsFullScreen field.
        assertTrue(AndroidHost.waitFor(() -> page.getState() == FileShareFragment.STATE_GALLERY
                && view(page, R.id.file_share_page_stop_layout).getVisibility() == View.GONE
                && !((FileShareAdapter) recycler(page).getAdapter()).mIsFullScreen, 3000));
        // Unlike the in-page stop, the gallery page is still on top.
        assertTrue(mApp.getTopFragment() == page);
        // Back from the gallery then reaches the share page.
        mApp.onBackPressed();
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof ShareFragment, 3000));
    }

    /** Issue 11: the pages of a picked PDF, each at its own size, are shared and browsed. */
    @Test
    public void shareTwoPagePdf() throws Exception {
        // The test writes the PDF itself into the app's files directory and returns it as the
        // picked document.
        File pdf = new File(mApp.getFilesDir(), "picked.pdf");
        try (PDDocument document = new PDDocument()) {
            // One portrait page of 300 by 400 points and one landscape page of 400 by 300 points.
            for (PDRectangle size : new PDRectangle[] {new PDRectangle(300, 400), new PDRectangle(400, 300)}) {
                PDPage pdfPage = new PDPage(size);
                document.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                    content.setNonStrokingColor(1f, 0f, 0f);
                    // Fills the left half of each page red, so the rendering's orientation can be
                    // checked.
                    content.addRect(0, 0, size.getWidth() / 2, size.getHeight());
                    content.fill();
                }
            }
            document.save(pdf);
        }
        // The document button opens the same FileShareFragment as photos do.
        mApp.findViewById(R.id.document_btn).performClick();
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof FileShareFragment, 3000));
        // AnswerHost.answer returns the request the app launched. Its type shows the picker asked
        // for PDFs.
        Intent request = AndroidHost.answer(mApp, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertEquals("application/pdf", request.getType());
        FileShareFragment page = (FileShareFragment) mApp.getTopFragment();
        assertCounter(page, "1 / 2", false, true);
        // Each PDF page is rendered to its own cache file, image_0.jpg for page 1 and image_1.jpg
        // for page 2.
        Bitmap first = BitmapFactory.decodeFile(new File(mApp.getCacheDir(), "image_0.jpg").getPath());
        Bitmap second = BitmapFactory.decodeFile(new File(mApp.getCacheDir(), "image_1.jpg").getPath());
        // Both pages come out at 4.8 pixels per point: 300 by 400 points gives 1440 by 1920
        // pixels, and 400 by 300 points gives 1920 by 1440 pixels.
        assertEquals("1440x1920 1920x1440", first.getWidth() + "x" + first.getHeight()
                + " " + second.getWidth() + "x" + second.getHeight());
        // The page's left half is drawn red over the white page.
        int left = first.getPixel(360, 960), right = first.getPixel(1080, 960);
        // In the 1440-wide image, x=360 falls in the red left half and x=1080 in the white right
        // half. The loose thresholds allow for JPEG colour drift.
        assertTrue(Color.red(left) > 200 && Color.green(left) < 60 && Color.green(right) > 200);

        topMenu(page).getButton(1).performClick();
        // Both rendered pages are read by the receiver.
        assertTrue(saw("file 2/2 read: " + new File(mApp.getCacheDir(), "image_1.jpg").getPath()));
        assertTrue(AndroidHost.waitFor(() -> page.getState() == FileShareFragment.STATE_PLAY
                && recycler(page).getHeight() == page.getView().getHeight(), 3000));
        // Paging works the same for PDF pages as for photos.
        tap(view(page, R.id.file_share_next_arrow));
        assertTrue(saw("page index 1 from 'Tester'"));
        view(page, R.id.file_share_page_stop).performClick();
        assertTrue(saw("stream files stopped by 'Tester'"));
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof ShareFragment, 3000));
    }

    /** A share the receiver refuses is told to the user, who goes back to the share page. */
    @Test
    public void shareRefusedWhileAnotherSenderStreams() throws Exception {
        // A second sender on its own WebSocket, connected to the port the receiver publishes in
        // the "receiver.port" system property. On open it introduces itself and starts a stream,
        // so the receiver sees 'Other' streaming the screen.
        WebSocketClient other = new WebSocketClient(new URI("ws://127.0.0.1:" + System.getProperty("receiver.port") + "/")) {
            @Override public void onOpen(ServerHandshake h) { send("hello Other|2"); send("stream_start 1"); }
            @Override public void onMessage(String m) { }
            @Override public void onClose(int c, String r, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        // Blocks until the handshake is done, so onOpen's messages are sent before the wait below.
        other.connectBlocking();
        assertTrue(saw("stream screen started by 'Other'"));
        FileShareFragment page = pickPhotos(2);
        topMenu(page).getButton(1).performClick();
        // With 'Other' streaming, the receiver refuses Tester's file stream.
        assertTrue(saw("stream files of 'Tester' refused"));
        String message = mApp.getString(R.string.message_max_connection_reached);
        // String.valueOf avoids a null-pointer failure while the latest dialog has no message yet.
        assertTrue(AndroidHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 3000));
        // Confirming the dialog takes the user back to the share page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof ShareFragment, 3000));
        // Closes the second sender so it does not outlast the test.
        other.closeBlocking();
    }

    @Test
    public void cancelledPickerReturnsToSharePage() {
        mApp.findViewById(R.id.photo_btn).performClick();
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof FileShareFragment, 3000));
        // A cancelled picker returns no data.
        AndroidHost.answer(mApp, Activity.RESULT_CANCELED, null);
        // The FileShareFragment is removed, not just covered, so one fragment remains.
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof ShareFragment
                && mApp.getSupportFragmentManager().getFragments().size() == 1, 3000));
    }

    @Test
    public void editDrawUndoRedoSave() {
        FileShareFragment page = pickPhotos(2);
        // Before editing, the first photo shows at its picked width of 50.
        assertEquals(50, shown(page, 0).getWidth());
        editAndSave(page);
        // The edit is saved back over the photo's own cache file.
        Bitmap saved = BitmapFactory.decodeFile(new File(mApp.getCacheDir(), "image_0.jpg").getPath());
        assertNotEquals(50, saved.getWidth());
        // The gallery reloads the saved file, so its size matches what was written.
        assertEquals(saved.getWidth(), shown(page, 0).getWidth());
        assertEquals(saved.getHeight(), shown(page, 0).getHeight());
    }

    /** Fault: after a delete, the edited photo's own file is shown again, not image_<index>.jpg. */
    @Test
    public void editAfterDeleteShowsTheEditedPhoto() {
        FileShareFragment page = pickPhotos(2);
        // Deletes the first photo, so the former second photo, 60 wide and cached as image_1.jpg,
        // moves to position 0.
        bottomMenu(page).getButton(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A single photo shows neither arrow.
        assertCounter(page, "1 / 1", false, false);
        editAndSave(page);
        // The save goes to image_1.jpg, the photo's own file, even though its index is now 0.
        Bitmap saved = BitmapFactory.decodeFile(new File(mApp.getCacheDir(), "image_1.jpg").getPath());
        assertNotEquals(60, saved.getWidth());
        assertEquals(saved.getWidth(), shown(page, 0).getWidth());
    }

    private void editAndSave(FileShareFragment page) {
        // Bottom menu button 1 opens the photo editor for the current photo.
        bottomMenu(page).getButton(1).performClick();
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof PhotoEditFragment, 3000));
        View root = mApp.getTopFragment().getView();
        View paint = root.findViewById(R.id.photo_edit_page_paint);
        View undo = root.findViewById(R.id.photo_edit_page_undo);
        View redo = root.findViewById(R.id.photo_edit_page_redo);
        // Nothing has been drawn yet, so undo and redo both start disabled.
        assertFalse(undo.isEnabled() || redo.isEnabled());

        // One horizontal stroke across the middle of the paint view, from a quarter to three
        // quarters of its width.
        int w = paint.getWidth(), h = paint.getHeight();
        long t = SystemClock.uptimeMillis();
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4f, h / 2f, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * 3 / 4f, h / 2f, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 3 / 4f, h / 2f, 0));
        // One stroke gives one undo step and no redo.
        assertTrue(undo.isEnabled() && !redo.isEnabled());
        // Undo and redo move the single step back and forth, and each enables the other.
        undo.performClick();
        assertTrue(!undo.isEnabled() && redo.isEnabled());
        redo.performClick();
        assertTrue(undo.isEnabled() && !redo.isEnabled());

        // Collects whatever the app writes to the media store Uri that Media.insert returns.
        ByteArrayOutputStream pictures = new ByteArrayOutputStream();
        shadowOf(mApp.getContentResolver()).registerOutputStream(Media.PHOTO, pictures);
        ((WpsPageTitleView) root.findViewById(R.id.photo_edit_page_top_menu)).getButton(1).performClick();
        // Saving closes the editor and returns to the gallery page passed in.
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() == page, 3000));
        // The insert asks for the photo to be filed under the Pictures directory's subfolder.
        assertEquals("Pictures/CreativeCast", Media.sValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Shows that image bytes were written after the insert.
        assertTrue(pictures.size() > 0);
    }

    /** Picks n photos (n distinct sizes, 50 + 10 i wide) through the app's picker request. */
    private FileShareFragment pickPhotos(int n) {
        mApp.findViewById(R.id.photo_btn).performClick();
        assertTrue(AndroidHost.waitFor(() -> mApp.getTopFragment() instanceof FileShareFragment, 3000));
        // The first Uri creates the ClipData and the rest are added as items, giving a
        // multiple-selection result. With n = 0 the clip stays null.
        ClipData clip = null;
        for (int i = 0; i < n; i++) {
            // Photo i is (50 + 10 i) by 40, e.g. i = 2 gives 70 by 40, so the photos can be told
            // apart by width.
            Uri uri = Uri.fromFile(photo(i, 50 + 10 * i, 40));
            if (clip == null) {
                clip = ClipData.newRawUri("photos", uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // AndroidHost.answer returns the intent the app launched, so its action and type can be
        // checked.
        Intent request = AndroidHost.answer(mApp, Activity.RESULT_OK, data);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        FileShareFragment page = (FileShareFragment) mApp.getTopFragment();
        // Waits until the gallery has laid out items, holds all n photos and has enabled the share
        // button.
        assertTrue(AndroidHost.waitFor(() -> recycler(page).getChildCount() > 0
                && recycler(page).getAdapter().getItemCount() == n && topMenu(page).getButton(1).isEnabled(), 5000));
        return page;
    }

    private File photo(int i, int width, int height) {
        // Picked photos live in the files directory. The app's cache copies are named separately.
        File file = new File(mApp.getFilesDir(), "picked_" + i + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The red channel changes with i (0, 40, 80, ...), so each photo also differs in colour.
        bitmap.eraseColor(Color.rgb(40 * i, 120, 200));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            // A write failure fails the test instead of returning a file that does not exist.
            throw new AssertionError(e);
        }
        return file;
    }

    private boolean saw(String line) {
        // Polls mRx.waitFor(line, 0) until it returns true, for up to 8000 ms.
        return AndroidHost.waitFor(() -> mRx.waitFor(line, 0), 8000);
    }

    private void assertCounter(FileShareFragment page, String text, boolean prev, boolean next) {
        // The counter is the top menu's centre text.
        TextView counter = topMenu(page).findViewById(R.id.ptv_center_text);
        // Also waits for the gallery to stop scrolling, so the counter and arrows are read after a
        // page change has settled.
        boolean ok = AndroidHost.waitFor(() -> counter.getText().toString().equals(text)
                && (view(page, R.id.file_share_prev_arrow).getVisibility() == View.VISIBLE) == prev
                && (view(page, R.id.file_share_next_arrow).getVisibility() == View.VISIBLE) == next
                && recycler(page).getScrollState() == RecyclerView.SCROLL_STATE_IDLE, 3000);
        // The failure message shows the expected and actual counter text.
        assertTrue(text + " != " + counter.getText(), ok);
    }

    /** The bitmap the gallery shows at a position. */
    private Bitmap shown(FileShareFragment page, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // visible positions can be read.
        RecyclerView.ViewHolder holder = recycler(page).findViewHolderForAdapterPosition(position);
        ImageView image = holder.itemView.findViewById(R.id.file_share_item_image);
        // Assumes the item image holds a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at (5, 5), 50 ms apart, go through the view's own touch handling, as a
        // real tap would, instead of performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static View view(FileShareFragment page, int id) {
        // Looks ids up in the fragment's own view, not the activity's.
        return page.getView().findViewById(id);
    }

    private static RecyclerView recycler(FileShareFragment page) {
        return (RecyclerView) view(page, R.id.file_share_page_recycler_view);
    }

    private static WpsPageTitleView topMenu(FileShareFragment page) {
        return (WpsPageTitleView) view(page, R.id.file_share_page_top_menu);
    }

    private static WpsPageTitleView bottomMenu(FileShareFragment page) {
        return (WpsPageTitleView) view(page, R.id.file_share_page_bottom_menu);
    }
}
