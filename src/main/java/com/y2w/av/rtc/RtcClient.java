/*
 * Wraps one WebRTC peer connection for one user in one session type: the client sends camera video
 * when the user id equals the local id and otherwise only receives video, with audio neither sent
 * nor received. A caller builds it, may register render callbacks, calls createPeerConnection,
 * then drives signalling with createOffer, setRemoteDescription and addRemoteIceCandidate.
 * PCObserver and SDPObserver report local descriptions, ICE candidates, connection states and
 * tracks back through the events interface. Remote candidates are buffered from connection setup
 * until a remote description has been applied, then added in arrival order. Signalling steps,
 * several observer callbacks and stats polling are posted to the shared executor, and close
 * disposes the connection and stops the stats timer.
 */
package com.y2w.av.rtc;

import android.util.Log;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The direction flags are fixed by the constructor, except isSendVideo, which
 * createMediaConstraintsInternal clears when the device reports no camera.
 */
public class RtcClient {
    private final PCObserver pcObserver = new PCObserver();
    /**
     * One observer serves both createOffer and both setLocalDescription and setRemoteDescription,
     * so its onSetSuccess fires after each of the two set calls and has to tell them apart.
     */
    private final SDPObserver sdpObserver = new SDPObserver();

    private RtcClientManage.PeerConnectionEvents events;

    /**
     * Holds the offer, possibly rewritten by preferCodec, between onCreateSuccess and
     * onSetSuccess, where it is handed to events.onLocalDescription.
     */
    private SessionDescription localSdp;
    /**
     * Null before createPeerConnectionInternal and again after drainCandidates; while it is
     * non-null, incoming remote candidates are buffered here instead of being added.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    // 内部变量
    private LinkedList<PeerConnection.IceServer> iceServers;
    private String myId;
    private MediaConstraints pcConstraints;
    private VideoCapturerAndroid videoCapturer;
    private boolean firstrequest = true;
    /**
     * Stays zero until createMediaConstraintsInternal runs, so switchCamera does nothing before
     * then.
     */
    private int numberOfCameras;
    private boolean isSendVideo;
    private boolean isReceiveVideo;
    private boolean isSendAudio;
    private boolean isReceiveAudio;
    private String tagtype;
    private String userID;
    private LooperExecutor executor;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;
    private MediaConstraints sdpMediaConstraints;
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private MediaStream mediaStream;
    private VideoTrack remoteVideoTrack;
    // 渲染
    private VideoRenderer.Callbacks localRenderback;

    private VideoRenderer.Callbacks remoteRenderback;
    private VideoRenderer.Callbacks landscapeRenderback;
    private VideoRenderer.Callbacks speakerRenderback;
    private VideoRenderer localRender;
    private VideoRenderer remoteRender;
    private VideoRenderer landscapeRender;
    private VideoRenderer speakerRender;
    /**
     * Shared by addVideoRenderer and the sharescreen branch of setremoteVideoRenderer; each call
     * replaces the reference, so removeRenderer can only detach the most recent one.
     */
    private VideoRenderer screenRender;

    public boolean getIsSendVideo() {
        return isSendVideo;
    }

    public boolean getIsReceiveVideo() {
        return isReceiveVideo;
    }

    public void setFirstrequest(boolean newrequest) {
        firstrequest = newrequest;
    }

    public boolean getFirstrequest() {
        return firstrequest;
    }

    /**
     * myId must be non-null because equals is called on it; for example myId "a" and userId "b"
     * gives a receive-only client, while "a" and "a" gives a send-only one.
     */
    public RtcClient(String tagtype, String userId, String myId, PeerConnectionFactory factory, RtcClientManage.PeerConnectionEvents events, LooperExecutor executor, LinkedList<PeerConnection.IceServer> iceServers) {
        this.tagtype = tagtype;
        this.userID = userId;
        this.myId = myId;
        this.isReceiveVideo = !myId.equals(userId);
        this.isReceiveAudio = false;
        this.isSendVideo = myId.equals(userId);
        this.isSendAudio = false;
        this.factory = factory;
        this.events = events;
        this.executor = executor;
        this.iceServers = iceServers;
    }

    public String getTagType() {
        return tagtype;
    }

    public String getUserId() {
        return userID;
    }

    /**
     * Null is ignored; the callback only takes effect when createVideoTrack runs, so it must be
     * set before createPeerConnection to show the local camera.
     */
    public void setlocalVideoRenderer(VideoRenderer.Callbacks renderCallback) {
        if (renderCallback != null) {
            localRenderback = renderCallback;
        }
    }

    public VideoRenderer getlocalVideoRenderer() {
        return localRender;
    }

    /**
     * If the remote track has not arrived yet, only the callback is stored for a later
     * addVRenderer; each call with a track adds a new renderer without removing earlier ones.
     */
    public void setremoteVideoRenderer(VideoRenderer.Callbacks renderCallback) {
        if (renderCallback != null) {
            remoteRenderback = renderCallback;
            if (remoteVideoTrack != null) {
                remoteRender = new VideoRenderer(renderCallback);
                if (tagtype.equals("sharescreen")) {
                    screenRender = remoteRender;

                }
                remoteVideoTrack.addRenderer(remoteRender);
            }
        }
    }

    /**
     * Only honoured for the videomany type; the renderer goes on the remote track for a receiving
     * client or on the local track for a sending one.
     */
    public void setlandscapeVideoRenderer(VideoRenderer.Callbacks renderCallback) {
        if (renderCallback != null && tagtype.equals("videomany")) {
            landscapeRenderback = renderCallback;
            if (remoteVideoTrack != null && isReceiveVideo) {
                landscapeRender = new VideoRenderer(renderCallback);
                remoteVideoTrack.addRenderer(landscapeRender);
            } else if (localVideoTrack != null && isSendVideo) {
                landscapeRender = new VideoRenderer(renderCallback);
                localVideoTrack.addRenderer(landscapeRender);
            }
        }
    }

    /**
     * Does nothing if the chosen track does not exist yet, so it must be called after the track
     * has been created or received.
     */
    public void addVideoRenderer(boolean islocal, VideoRenderer.Callbacks renderCallback) {
        if (renderCallback == null) {
            return;
        } else if (islocal) {
            if (localVideoTrack != null) {
                screenRender = new VideoRenderer(renderCallback);
                localVideoTrack.addRenderer(screenRender);
            }
        } else {
            if (remoteVideoTrack != null) {
                screenRender = new VideoRenderer(renderCallback);
                remoteVideoTrack.addRenderer(screenRender);
            }
        }
    }

    /**
     * Tries both tracks because the screenRender reference does not record which track it was
     * added to.
     */
    public void removeRenderer() {
        if (screenRender != null) {
            if (localVideoTrack != null) {
                localVideoTrack.removeRenderer(screenRender);
            }
            if (remoteVideoTrack != null) {
                remoteVideoTrack.removeRenderer(screenRender);
            }
        }
    }

    /**
     * Picks the track with the same direction test as addVRenderer, so the two calls pair up.
     */
    public void removeVRenderer() {
        if (remoteVideoTrack != null && isReceiveVideo) {
            remoteVideoTrack.removeRenderer(remoteRender);
        } else if (localVideoTrack != null && isSendVideo) {
            localVideoTrack.removeRenderer(localRender);
        }
    }

    public void reomoveHRenderer() {
        if (remoteVideoTrack != null && isReceiveVideo) {
            remoteVideoTrack.removeRenderer(landscapeRender);
        } else if (localVideoTrack != null && isSendVideo) {
            localVideoTrack.removeRenderer(landscapeRender);
        }
    }

    /**
     * Builds a fresh renderer from the stored callback each time; without a prior removeVRenderer
     * the previous renderer stays attached and is no longer referenced.
     */
    public void addVRenderer() {
        if (remoteVideoTrack != null && isReceiveVideo) {
            remoteRender = new VideoRenderer(remoteRenderback);
            remoteVideoTrack.addRenderer(remoteRender);
        } else if (localVideoTrack != null && isSendVideo) {
            localRender = new VideoRenderer(localRenderback);
            localVideoTrack.addRenderer(localRender);
        }
    }

    public void addHRenderer() {
        if (remoteVideoTrack != null && isReceiveVideo) {
            landscapeRender = new VideoRenderer(landscapeRenderback);
            remoteVideoTrack.addRenderer(landscapeRender);
        } else if (localVideoTrack != null && isSendVideo) {
            landscapeRender = new VideoRenderer(landscapeRenderback);
            localVideoTrack.addRenderer(landscapeRender);
        }
    }

    /**
     * The callback is stored even when no track exists yet, so createVideoTrack attaches it later
     * for a sending client.
     */
    public void addSpeakerRenderer(VideoRenderer.Callbacks renderCallback) {
        speakerRenderback = renderCallback;
        if (remoteVideoTrack != null && isReceiveVideo) {
            speakerRender = new VideoRenderer(renderCallback);
            remoteVideoTrack.addRenderer(speakerRender);
        } else if (localVideoTrack != null && isSendVideo) {
            speakerRender = new VideoRenderer(renderCallback);
            localVideoTrack.addRenderer(speakerRender);
        }
    }

    /**
     * Prefers the remote track whenever one exists, regardless of the direction flags.
     */
    public void removeSpeakerVideoRenderer() {
        if (remoteVideoTrack != null && speakerRender != null) {
            remoteVideoTrack.removeRenderer(speakerRender);
        } else if (localVideoTrack != null && speakerRender != null) {
            localVideoTrack.removeRenderer(speakerRender);
        }

    }

    public VideoRenderer getremoteVideoRenderer() {
        return remoteRender;
    }

    /**
     * Constraints come first because createPeerConnectionInternal reads isSendVideo, which may be
     * cleared here, and the constraint objects built here.
     */
    public void createPeerConnection(final EglBase.Context renderEGLContext) {
        createMediaConstraintsInternal();
        createPeerConnectionInternal(renderEGLContext);
    }

    public void createMediaConstraintsInternal() {
        pcConstraints = new MediaConstraints();
        // 创建媒体约束
        numberOfCameras = CameraEnumerationAndroid.getDeviceCount();
        // With no camera even the local user's own client sends nothing, but the offer constraints
        // are still built.
        if (numberOfCameras == 0) {
            isSendVideo = false;
        }

        if (isSendVideo) {
            videoConstraints = new MediaConstraints();
        }
        if (isSendAudio) {
            audioConstraints = new MediaConstraints();
        }
        // isReceiveAudio is only ever set false in this class, so offers always decline audio;
        // OfferToReceiveVideo follows the receive-video flag.
        sdpMediaConstraints = new MediaConstraints();
        if (isReceiveAudio) {
            sdpMediaConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        } else {
            sdpMediaConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        }
        if (isReceiveVideo) {

            sdpMediaConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            sdpMediaConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }
    }

    public void createPeerConnectionInternal(EglBase.Context renderEGLContext) {
        if (factory == null) {
            return;
        }
        // Created before the connection exists so candidates that arrive before the remote
        // description are buffered rather than added early.
        queuedRemoteCandidates = new LinkedList<IceCandidate>();
        if (isSendVideo) {
            // The same EGL context is passed for both encoder and decoder acceleration.
            factory.setVideoHwAccelerationOptions(renderEGLContext, renderEGLContext);
        }
        mediaStream = factory.createLocalMediaStream("ARDAMS");
        // 创建ICE
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are disabled, all media is bundled onto one transport, RTCP must share
        // that transport, and the DTLS certificate uses ECDSA keys.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        peerConnection = factory.createPeerConnection(rtcConfig, pcConstraints,
                pcObserver);
        // 创建本地视频流
        if (isSendVideo) {
            String frontCameraDeviceName = CameraEnumerationAndroid
                    .getNameOfFrontFacingDevice();
            // Falls back to the back camera only when more than one camera exists and none is
            // front-facing.
            if (numberOfCameras > 1 && frontCameraDeviceName == null) {
                frontCameraDeviceName = CameraEnumerationAndroid
                        .getNameOfBackFacingDevice();
            }
            videoCapturer = VideoCapturerAndroid
                    .create(frontCameraDeviceName);
            // Returning here leaves a peer connection with no local stream and no onTrack event.
            if (videoCapturer == null) {
                return;
            }
            VideoTrack videoTrack = createVideoTrack(videoCapturer);
            mediaStream.addTrack(videoTrack);
            // Reported synchronously on the caller's thread, not through the executor.
            events.onTrack(videoTrack, tagtype, userID);
        }
        // Receiving clients never add a stream; they rely on OfferToReceiveVideo to get remote
        // video.
        if (isSendVideo && peerConnection != null) {
            peerConnection.addStream(mediaStream);
        }


    }

    /**
     * Attaches every render callback registered before this point to the new local track.
     */
    private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {
        videoSource = factory.createVideoSource(capturer, videoConstraints);
        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        if (localRenderback != null) {
            localRender = new VideoRenderer(localRenderback);
            localVideoTrack.addRenderer(localRender);
        }
        if (landscapeRenderback != null) {
            landscapeRender = new VideoRenderer(landscapeRenderback);
            localVideoTrack.addRenderer(landscapeRender);
        }
        if (speakerRenderback != null) {
            speakerRender = new VideoRenderer(speakerRenderback);
            localVideoTrack.addRenderer(speakerRender);
        }
        return localVideoTrack;
    }

    /**
     * Not posted to the executor, and it needs sdpMediaConstraints, so createPeerConnection must
     * have run first.
     */
    public void createOffer() {
        if (peerConnection != null) {
            peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
        }
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate, tagtype, userID);
                }
            });
        }

        @Override
        public void onSignalingChange(
                PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(
                final PeerConnection.IceConnectionState newState) {
            Log.i("rtc", "--newState=" + newState);
            // For a remote user this passes the track stored by onAddStream, which is null if no
            // stream with exactly one video track has arrived.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected(tagtype, userID);
                if (!myId.equals(userID)) {
                    events.onTrack(remoteVideoTrack, tagtype, userID);
                }
            }

            // FAILED matches a branch with no action, and states other than COMPLETED and
            // DISCONNECTED send no further event.
            if (newState == PeerConnection.IceConnectionState.COMPLETED) {
                events.onIceCompleted(tagtype, userID);
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected(tagtype, userID);

            } else if (newState == PeerConnection.IceConnectionState.FAILED) {

            }
        }

        @Override
        public void onIceGatheringChange(
                PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            if (peerConnection == null) {
                return;
            }
            // Streams with more than one audio or video track are ignored; a stream without video
            // leaves remoteVideoTrack unchanged.
            if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                return;
            }

            if (stream.videoTracks.size() == 1) {
                // Assigned directly on the callback thread, whereas onRemoveStream clears the
                // field on the executor.
                remoteVideoTrack = stream.videoTracks.get(0);
            }
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    remoteVideoTrack = null;
                }
            });
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null) {


                        // 是否修改编解码器
                        if (RtcConfig.VP9.equals(RtcConfig.videoCodec)) {
                            String sdpDescription;

                            sdpDescription = origSdp.description;
                            sdpDescription = preferCodec(sdpDescription, RtcConfig.VP9);
                            // localSdp is set as the local description and later
                            // passed to events.onLocalDescription in onSetSuccess.
                            localSdp = new SessionDescription(origSdp.type, sdpDescription);

                        } else {
                            localSdp = origSdp;
                        }
                        // Completion arrives in onSetSuccess through the same observer.
                        peerConnection.setLocalDescription(sdpObserver,
                                localSdp);

                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }
                    // On the offering side, the local description is set before any remote one
                    // exists, so that success forwards the offer; after setRemoteDescription
                    // succeeds, the remote description is present and buffered candidates are
                    // flushed.
                    if (peerConnection
                            .getRemoteDescription() == null) {
                        events.onLocalDescription(localSdp, tagtype, userID);
                    } else {
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
        }

        @Override
        public void onSetFailure(final String error) {
        }
    }

    // Cuts the SDP text between the VP8 rtpmap line and the VP9 rtpmap line
    private static String preferCodec(String sdpDescription, String codec) {
        String newsdpDescription = sdpDescription;
        // The payload numbers are fixed at 100 and 101; an SDP that numbers the codecs
        // differently, or lacks either line, is returned unchanged.
        String needDeletestart = "a=rtpmap:100 VP8/90000";
        String needDeleteend = "a=rtpmap:101 VP9/90000";
        int index1 = sdpDescription.indexOf(needDeletestart);
        int index2 = sdpDescription.indexOf(needDeleteend);
        // For example "x\na=rtpmap:100 VP8/90000\na=rtcp-fb:100 nack\na=rtpmap:101 VP9/90000\ny"
        // becomes "x\na=rtpmap:101 VP9/90000\ny", dropping the VP8 lines and everything up to the
        // VP9 line.
        if (index1 > -1 && index2 > -1) {
            newsdpDescription = sdpDescription.substring(0, index1);
            newsdpDescription += sdpDescription.substring(index2, sdpDescription.length());
        }
        return newsdpDescription;
    }

    private void drainCandidates() {
        if (queuedRemoteCandidates != null && peerConnection != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            // Nulling the list switches addRemoteIceCandidate to adding later candidates directly.
            queuedRemoteCandidates = null;
        }
    }

    // 添加远程IceCandidate
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        // Posted to the executor so the queue check and drainCandidates run on the same thread;
        // candidates arriving while there is no peer connection are dropped.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                // Its success leads to onSetSuccess, which drains the buffered candidates.
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    private void switchCameraInternal() {
        // Receive-only clients never create a capturer, so this is a no-op for them, as it is on
        // devices with fewer than two cameras.
        if (numberOfCameras < 2 || videoCapturer == null) {
            return;
        }
        videoCapturer.switchCamera(null);
    }

    // 关闭RTC连接
    public void close() {
        // The peer connection is disposed before the video source; the fields are nulled so later
        // calls become no-ops, and the stats timer is cancelled.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        localVideoTrack = null;
        remoteVideoTrack = null;
        // A cancelled java.util.Timer cannot schedule again, so a later enableStatsEvents(true) on
        // this instance throws IllegalStateException, which is caught and reported as an error.
        statsTimer.cancel();
        // Fires even when the connection was never created or was already closed.
        events.onPeerConnectionClosed(tagtype, userID);
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    // 切换前后置摄像头
    public void switchCamera() {
        switchCameraInternal();
    }

    // Enables statistics callbacks.
    private Timer statsTimer = new Timer();

    /**
     * Polling starts immediately, then repeats every periodMs; a periodMs of zero or less makes
     * schedule throw IllegalArgumentException, reported through onPeerConnectionError; each
     * enabling call adds another task, and disabling cancels the timer for good.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        if (enable) {
            try {
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only posts the work, so getStats runs on the executor
                        // like the other connection work.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                getStats();
                            }
                        });
                    }
                }, 0, periodMs);
            } catch (Exception e) {
                events.onPeerConnectionError(e.toString(), tagtype, userID);
            }
        } else {
            statsTimer.cancel();
        }
    }

    /**
     * Stops producing reports once close has cleared peerConnection, even if the timer still runs.
     */
    private void getStats() {
        if (peerConnection == null) {
            return;
        }
        peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(final StatsReport[] reports) {
                // Forwarded directly on the thread that delivers the stats, without going through
                // the executor.
                events.onPeerConnectionStatsReady(reports, tagtype, userID);
            }
        }, null);
    }

}
