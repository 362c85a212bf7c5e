// Stand-in for org.webrtc.VideoCapturer (WebRTC's Java API): the served WebRTC build needs
// Android's EGL and native libraries, which the host lacks. Only the members SenderService calls.
package org.webrtc;

import android.content.Context;

/**
 * A video source: initialised once with the helper, context and the observer it reports to, then
 * started at a size and frame rate and stopped.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;
}
