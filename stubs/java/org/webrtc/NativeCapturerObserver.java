// Part of the sender engine stand-in (stubs/native/NativeSenderManager.c): the CapturerObserver that
// SenderManager.nativeGetJavaVideoCapturerObserver hands out. Its methods are implemented in that
// library, which tells the receiver stand-in when capture starts and stops.
package org.webrtc;

/**
 * Made by the engine library only; SenderManager has loaded the library before one exists.
 */
class NativeCapturerObserver implements CapturerObserver {
    @Override
    public native void onCapturerStarted(boolean success);

    @Override
    public native void onCapturerStopped();
}
