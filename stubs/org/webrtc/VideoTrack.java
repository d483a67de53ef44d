// Stand-in for WebRTC's VideoTrack: no frames flow; it keeps the renderers attached to it, which
// a host reads through getRenderers.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {

    final String id;
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();

    VideoTrack(String id) {
        this.id = id;
    }

    /** No frames flow, so there is nothing to turn off. */
    public boolean setEnabled(boolean enable) {
        return true;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    /**
     * Not in WebRTC; the live list is returned, so callers see later adds and removes.
     */
    public List<VideoRenderer> getRenderers() {
        return renderers;
    }
}
