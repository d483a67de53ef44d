// Stand-in for WebRTC's EglBase (native GL is not available here): hands out a context object
// that the stand-in factory accepts; nothing is drawn or released.
package org.webrtc;

public class EglBase {

    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * Does nothing, while WebRTC's release frees the EGL context.
     */
    public void release() {
    }
}
