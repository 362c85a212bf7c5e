/*
 * Turns a chosen set of photos, or every page of one PDF, into downsized JPEG files in a folder
 * the caller gives, working on a new thread for each start() call. The caller sets the listener,
 * the folder, and either the image list or the PDF Uri, then calls start(). When a PDF Uri is set,
 * it wins over the images. Each saved file is reported through onSaveOneDone as a file Uri, and
 * onSaveAllDone follows when the whole run ends, even if some files failed. Both callbacks run on
 * the worker thread, not the main thread.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves the picked photos, or the pages of a picked PDF, as JPEG files image_<index>.jpg in a
 * folder on a background thread, and reports each saved file and the end through OnSaveListener.
 */
public class AsyncFileHandler {
    private static final String TAG = "AsyncFileHandler";
    /**
     * Longest side of a saved image in pixels; larger photos are scaled down and PDF pages are
     * rendered to this size.
     */
    private static final int MAX_IMAGE_SIZE = 1920;
    /**
     * Quality passed to Bitmap.compress for every saved JPEG, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 90;

    private final Context mContext;
    private OnSaveListener mOnSaveListener;
    private String mPath;
    private List<Uri> mImageUris;
    private Uri mPdfUri;

    public interface OnSaveListener {
        void onSaveOneDone(Uri uri);
        void onSaveAllDone();
    }

    public AsyncFileHandler(Context context) {
        // Only the application context is kept, so a running save does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
    }

    public void setOnSaveListener(OnSaveListener listener) {
        mOnSaveListener = listener;
    }

    public void setPath(String folder) {
        mPath = folder;
    }

    public void setImageUris(List<Uri> uris) {
        // Copied, so later changes to the caller's list do not reach a running save.
        mImageUris = new ArrayList<>(uris);
    }

    public void setPdfUri(Uri uri) {
        mPdfUri = uri;
    }

    public boolean isReady() {
        // start() reads the image list when no PDF is set, so this must be true before it is
        // called.
        return mPdfUri != null || (mImageUris != null && !mImageUris.isEmpty());
    }

    public void start() {
        new Thread(() -> {
            Log.d(TAG, "start++");
            if (mPdfUri != null) {
                savePdfPages();
            } else {
                // Index i names the file, so image i is written to image_i.jpg, and a later run
                // into the same folder overwrites it.
                for (int i = 0; i < mImageUris.size(); i++) {
                    saveImage(i, mImageUris.get(i));
                }
            }
            Log.d(TAG, "start--");
            if (mOnSaveListener != null) {
                mOnSaveListener.onSaveAllDone();
            }
        }, TAG).start();
    }

    private void saveImage(int index, Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Doubles until the long side is at most twice MAX_IMAGE_SIZE, which keeps it above
            // MAX_IMAGE_SIZE so scaleDown only ever shrinks. An 8000x6000 photo stops at 4, is
            // decoded at about 2000x1500, and is then scaled to 1920x1440. When the bounds cannot
            // be read the sizes are -1 and the loop leaves 1.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE * 2) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                Log.e(TAG, "saveImage: cannot decode " + uri);
                return;
            }
            Bitmap scaled = scaleDown(bitmap);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
            // An image that fails to decode or save is logged and skipped without onSaveOneDone,
            // and the loop in start() goes on with the next one.
            report(save(index, bitmap));
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "saveImage: " + uri + ": " + e.getMessage());
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    private void savePdfPages() {
        try (ParcelFileDescriptor fd = mContext.getContentResolver().openFileDescriptor(mPdfUri, "r");
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                Bitmap bitmap;
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Scales the page so its long side is MAX_IMAGE_SIZE, up or down: a 612x792
                    // page gives 1920/792, so a 1484x1920 bitmap.
                    float scale = (float) MAX_IMAGE_SIZE / Math.max(page.getWidth(), page.getHeight());
                    bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                            Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    // Pages are transparent where nothing is drawn, and JPEG has no alpha.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
                try {
                    report(save(i, bitmap));
                } finally {
                    bitmap.recycle();
                }
            }
        } catch (IOException | RuntimeException e) {
            // A failure, whether on opening or on one page, ends the remaining pages; pages saved
            // before it stay reported.
            Log.e(TAG, "savePdfPages: " + mPdfUri + ": " + e.getMessage());
        }
    }

    private Bitmap scaleDown(Bitmap bitmap) {
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= MAX_IMAGE_SIZE) {
            return bitmap;
        }
        float scale = (float) MAX_IMAGE_SIZE / longSide;
        // Math.max(1, ...) keeps a very thin image from reaching a zero side, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private Uri save(int index, Bitmap bitmap) throws IOException {
        File file = new File(mPath, "image_" + index + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // compress reports failure by returning false, so it is turned into an IOException
            // that the callers log.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("JPEG compression failed");
            }
        }
        Log.v(TAG, "save: " + file.getPath());
        return Uri.fromFile(file);
    }

    private void report(Uri uri) {
        if (mOnSaveListener != null) {
            mOnSaveListener.onSaveOneDone(uri);
        }
    }
}
