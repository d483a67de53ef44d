// Stand-in for WebRTC's PeerConnection (no media engine here): it writes and reads the SDP of one
// video section, hands out one host candidate once the local description is set, and walks the
// ICE states CHECKING, CONNECTED, COMPLETED when both descriptions are set and a remote candidate
// has come in. Observer calls run on the calling thread.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum KeyType { RSA, ECDSA }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final Random random = new Random();
    private final Observer observer;
    private final List<MediaStream> localStreams = new LinkedList<MediaStream>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * Unlike WebRTC, the offer is made at once on this thread, reads only OfferToReceiveVideo,
     * never fails and reports no signaling change.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder msid = new StringBuilder();
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                msid.append("a=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
            }
        }
        boolean send = msid.length() > 0;
        boolean receive = constraints.isTrue("OfferToReceiveVideo");
        String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                "v=0\r\no=- " + Math.abs(random.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100 101\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=" + direction + "\r\n"
                + "a=rtpmap:100 VP8/90000\r\na=rtcp-fb:100 nack\r\na=rtpmap:101 VP9/90000\r\na=rtcp-fb:101 nack\r\n"
                + msid));
    }

    /**
     * The description is not checked; unlike WebRTC, one host candidate follows at once, with no
     * gathering-state calls.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("video", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + random.nextInt(16384)) + " typ host"));
    }

    /** A description with an a=msid line sends video: it adds a remote stream with one video track. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        // Only the first a=msid line counts, and its first two words become the stream and track
        // ids.
        int msid = sdp.description.indexOf("a=msid:");
        if (msid >= 0) {
            String[] ids = sdp.description.substring(msid + 7).split("\\s+");
            MediaStream stream = new MediaStream(ids[0]);
            stream.addTrack(new VideoTrack(ids[1]));
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (localDescription == null || remoteDescription == null || iceState == IceConnectionState.CLOSED) {
            return false;
        }
        // Unlike WebRTC, the three states are reported in one call, with no connectivity checks.
        if (iceState == IceConnectionState.NEW) {
            for (IceConnectionState state : new IceConnectionState[]{IceConnectionState.CHECKING,
                    IceConnectionState.CONNECTED, IceConnectionState.COMPLETED}) {
                iceState = state;
                observer.onIceConnectionChange(state);
            }
        }
        return true;
    }

    /**
     * Unlike WebRTC, one fixed report comes synchronously, whatever the track.
     */
    public boolean getStats(StatsObserver statsObserver, VideoTrack track) {
        statsObserver.onComplete(new StatsReport[]{new StatsReport("connection", "googCandidatePair",
                System.currentTimeMillis(), new StatsReport.Value[]{
                        new StatsReport.Value("iceConnectionState", iceState.name())})});
        return true;
    }

    /**
     * Only marks the state CLOSED, so later candidates are refused; no observer call follows.
     */
    public void dispose() {
        iceState = IceConnectionState.CLOSED;
    }
}
