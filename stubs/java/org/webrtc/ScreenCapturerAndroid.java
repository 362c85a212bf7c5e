// Stand-in for org.webrtc.ScreenCapturerAndroid (WebRTC's Java API): the served one needs EGL,
// a virtual display and native libraries the host lacks. A plain capture device: it keeps the
// projection result, tells the engine's observer when capture starts and stops, and keeps the
// size it was started at. Only the members SenderService calls, plus the getters a test reads.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

/**
 * Captures the screen through the projection the user granted. initialize must come before
 * startCapture; stopCapture may come from another thread.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    private static final String TAG = "ScreenCapturerAndroid";

    private final Intent mMediaProjectionPermissionResultData;
    private final MediaProjection.Callback mMediaProjectionCallback;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private CapturerObserver mCapturerObserver;
    private boolean mIsCapturing = false;
    private int mWidth;
    private int mHeight;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        mMediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        mMediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
                                        Context applicationContext, CapturerObserver capturerObserver) {
        if (capturerObserver == null) {
            throw new RuntimeException("capturerObserver not set.");
        }
        if (surfaceTextureHelper == null) {
            throw new RuntimeException("surfaceTextureHelper not set.");
        }
        mSurfaceTextureHelper = surfaceTextureHelper;
        mCapturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (mCapturerObserver == null) {
            throw new IllegalStateException("startCapture before initialize.");
        }
        mWidth = width;
        mHeight = height;
        // A disposed surface has nothing to draw into, so capture cannot start.
        mIsCapturing = !mSurfaceTextureHelper.isDisposed();
        Log.d(TAG, "startCapture: " + width + "x" + height + "@" + framerate + ", started = " + mIsCapturing);
        mCapturerObserver.onCapturerStarted(mIsCapturing);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (!mIsCapturing) {
            return;
        }
        mIsCapturing = false;
        Log.d(TAG, "stopCapture");
        mCapturerObserver.onCapturerStopped();
    }

    public synchronized boolean isCapturing() {
        return mIsCapturing;
    }

    public synchronized int getWidth() {
        return mWidth;
    }

    public synchronized int getHeight() {
        return mHeight;
    }
}
