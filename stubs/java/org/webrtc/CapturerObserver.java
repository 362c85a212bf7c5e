// Stand-in for org.webrtc.CapturerObserver (WebRTC's Java API): the served WebRTC build needs
// Android's EGL and native libraries, which the host lacks. Only what the app's capture path uses.
package org.webrtc;

/**
 * Receives a capturer's state. The engine hands one out (SenderManager's
 * nativeGetJavaVideoCapturerObserver) and the capturer reports to it.
 */
public interface CapturerObserver {
    /** Called once capture has started; success tells whether it did. */
    void onCapturerStarted(boolean success);

    /** Called once capture has stopped. */
    void onCapturerStopped();
}
