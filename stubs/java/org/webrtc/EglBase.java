// Stand-in for org.webrtc.EglBase (WebRTC's Java API): the host has no EGL, so this keeps a plain
// context object. Only the members SenderService calls.
package org.webrtc;

/**
 * An EGL holder. create gives a base whose context the SurfaceTextureHelper takes; release ends it.
 */
public class EglBase {
    /** A context that other EGL users can share. */
    public interface Context {
    }

    // EGL_RED_SIZE 8, EGL_GREEN_SIZE 8, EGL_BLUE_SIZE 8, EGL_RENDERABLE_TYPE ES2, EGL_SURFACE_TYPE
    // pbuffer, EGL_NONE.
    public static final int[] CONFIG_PIXEL_BUFFER = {
            0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3033, 0x0001, 0x3038
    };

    private Context mContext;

    private EglBase(Context sharedContext) {
        mContext = new Context() { };
    }

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase(sharedContext);
    }

    /** Throws once released, as a released EGL context can no longer be shared. */
    public Context getEglBaseContext() {
        if (mContext == null) {
            throw new IllegalStateException("EglBase released");
        }
        return mContext;
    }

    public void release() {
        mContext = null;
    }
}
