// Stand-in for WebRTC's MediaStream: a labelled list of tracks. Nothing here sends audio, so the
// audio list stays empty and needs no track type of its own.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {

    public final LinkedList<Object> audioTracks = new LinkedList<Object>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    final String label;

    /**
     * Unlike WebRTC, the label sits in a field, with no label() method.
     */
    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
