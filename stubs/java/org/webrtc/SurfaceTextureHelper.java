// Stand-in for org.webrtc.SurfaceTextureHelper (WebRTC's Java API): the served one needs EGL and
// native libraries the host lacks. This keeps the capture thread's name and the EGL context it was
// given, and knows whether it was disposed. Only the members SenderService and
// ScreenCapturerAndroid use.
package org.webrtc;

/**
 * The surface a capturer draws into. create makes it on an EGL context; dispose ends it.
 */
public class SurfaceTextureHelper {
    private final String mThreadName;
    private final EglBase.Context mSharedContext;
    private boolean mIsDisposed = false;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        mThreadName = threadName;
        mSharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public synchronized boolean isDisposed() {
        return mIsDisposed;
    }

    public synchronized void dispose() {
        mIsDisposed = true;
    }
}
