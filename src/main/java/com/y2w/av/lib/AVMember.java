/*
 * Holds mutable state for one member: a user id, audio open and muted flags, a video open flag and
 * the member's WebRTC VideoTrack.
 */
package com.y2w.av.lib;

import org.webrtc.VideoTrack;

public class AVMember {

    /**
     * These fields are package-private, so other classes in com.y2w.av.lib can read and write them
     * without the accessors.
     */
    String uid;
    boolean audioOpened;
    /**
     * Muted is stored independently of audioOpened; nothing here keeps the two flags consistent.
     */
    boolean audioMuted;
    boolean videoOpened;
    VideoTrack videoTrack;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isAudioOpened() {
        return audioOpened;
    }

    public void setAudioOpened(boolean audioOpened) {
        this.audioOpened = audioOpened;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public boolean isVideoOpened() {
        return videoOpened;
    }

    public void setVideoOpened(boolean videoOpened) {
        this.videoOpened = videoOpened;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }
}
