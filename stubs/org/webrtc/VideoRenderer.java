// Stand-in for WebRTC's VideoRenderer (there is no renderer here): wraps the callbacks that a
// track would draw into.
package org.webrtc;

public class VideoRenderer {

    /**
     * Has no renderFrame method, unlike WebRTC.
     */
    public interface Callbacks {
    }

    public final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
