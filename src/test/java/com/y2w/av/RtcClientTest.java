/*
 * Tests RtcClient's renderer handling, stats events and closing. The tests drive peer connections
 * directly, with no server. Events records the track, stats and close that the client reports. All
 * client work is queued on one LooperExecutor, and the tests poll for results with Meeting.await.
 * The last test blocks that executor to control when the factory gets to build its client.
 */
package com.y2w.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.Camera;

import com.y2w.av.rtc.LooperExecutor;
import com.y2w.av.rtc.RtcClient;
import com.y2w.av.rtc.RtcClientFactory;
import com.y2w.av.rtc.RtcClientManage;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/** RtcClient's renderer calls and stats events. */
@RunWith(RobolectricTestRunner.class)
public class RtcClientTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own single-threaded
     * executor.
     */
    private final LooperExecutor executor = new LooperExecutor();

    /**
     * Only the latest track and reports are kept, plus whether a close was seen. The fields are
     * volatile because callbacks run off the test thread while await polls them.
     */
    private static class Events implements RtcClientManage.PeerConnectionEvents {
        volatile VideoTrack track;
        volatile StatsReport[] reports;
        volatile boolean closed;

        @Override
        public void onLocalDescription(SessionDescription sdp, String atagtype, String userid) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate, String atagtype, String userid) {
        }

        @Override
        public void onIceConnected(String atagtype, String userid) {
        }

        @Override
        public void onIceDisconnected(String atagtype, String userid) {
        }

        @Override
        public void onIceCompleted(String atagtype, String userid) {
        }

        @Override
        public void onPeerConnectionClosed(String atagtype, String userid) {
            closed = true;
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports, String atagtype, String userid) {
            this.reports = reports;
        }

        @Override
        public void onPeerConnectionError(String description, String atagtype, String userid) {
        }

        @Override
        public void onTrack(VideoTrack videotrack, String atagtype, String userid) {
            track = videotrack;
        }
    }

    private RtcClient client(String userId, Events events) {
        return new RtcClient("videomany", userId, "me", new PeerConnectionFactory(), events, executor, new LinkedList<>());
    }

    private static List<VideoRenderer.Callbacks> rendering(VideoTrack track) {
        // Maps each attached renderer back to its callbacks, in attachment order, so the result
        // can be compared with the Callbacks passed in.
        return track.getRenderers().stream().map(renderer -> renderer.callbacks).collect(Collectors.toList());
    }

    @Test
    public void renderersAttachToTheTrackTheyName() throws Exception {
        // A front camera is registered so that the sender has a camera to capture its local track
        // from.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        VideoRenderer.Callbacks local = new VideoRenderer.Callbacks() { };
        VideoRenderer.Callbacks landscape = new VideoRenderer.Callbacks() { };
        VideoRenderer.Callbacks speaker = new VideoRenderer.Callbacks() { };
        Events sent = new Events();
        Events received = new Events();
        RtcClient sender = client("me", sent);
        RtcClient viewer = client("other", received);
        // One renderer is set before the peer connection exists and two after the track does; both
        // routes must end up attached.
        sender.setlocalVideoRenderer(local);
        // These calls are queued as one task, so they run in order on the executor thread.
        executor.execute(() -> {
            sender.createPeerConnection(null);
            viewer.createPeerConnection(null);
            viewer.createOffer();
        });
        Meeting.await("local track", () -> sent.track != null);
        sender.setlandscapeVideoRenderer(landscape);
        sender.addSpeakerRenderer(speaker);
        // The expected order matches the attachment order: local, then landscape, then speaker.
        assertEquals(Arrays.asList(local, landscape, speaker), rendering(sent.track));
        sender.removeVRenderer();
        sender.reomoveHRenderer();
        sender.removeSpeakerVideoRenderer();
        assertEquals(Arrays.asList(), rendering(sent.track));

        // This answer carries a send-only video stream labelled for "other", which gives the
        // viewer a remote track.
        viewer.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER,
                "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 101\r\na=sendonly\r\na=rtpmap:101 VP9/90000\r\na=msid:other otherv0\r\n"));
        viewer.addRemoteIceCandidate(new IceCandidate("video", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        Meeting.await("remote track", () -> received.track != null);
        // The offer is applied locally as it was sent, without its VP8 lines.
        Meeting.await("offer applied", () -> viewer.getPeerConnection().getLocalDescription() != null);
        assertFalse(viewer.getPeerConnection().getLocalDescription().description.contains("VP8"));
        // The same three callbacks are attached to the viewer's remote track through its own
        // setters.
        viewer.setremoteVideoRenderer(local);
        viewer.setlandscapeVideoRenderer(landscape);
        viewer.addVideoRenderer(false, speaker);
        assertEquals(Arrays.asList(local, landscape, speaker), rendering(received.track));
        viewer.removeRenderer();
        viewer.removeVRenderer();
        viewer.reomoveHRenderer();
        assertEquals(Arrays.asList(), rendering(received.track));
        // The sender's track must stay empty too; removing the viewer's renderers touches only the
        // remote track.
        assertEquals(Arrays.asList(), rendering(sent.track));
    }

    @Test
    public void statsEventsDeliverReports() throws Exception {
        Events events = new Events();
        RtcClient client = client("other", events);
        executor.execute(() -> client.createPeerConnection(null));
        // Reports are requested with a period of 50, and the test waits until the first batch
        // arrives.
        client.enableStatsEvents(true, 50);
        Meeting.await("stats", () -> events.reports != null);
        client.enableStatsEvents(false, 0);
        // The connection is never established, so the first value of the first report is the ICE
        // state NEW.
        assertEquals("iceConnectionState", events.reports[0].values[0].name);
        assertEquals("NEW", events.reports[0].values[0].value);
    }

    @Test
    public void factoryClosedBeforeItIsBuiltStillClosesItsClient() throws Exception {
        // The latch holds the executor's only thread, so anything the factory queues cannot run
        // until it is released.
        CountDownLatch hold = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Events events = new Events();
        RtcClientFactory factory = new RtcClientFactory(RuntimeEnvironment.getApplication(), executor, events, null,
                "videomany", "other", "me", "stun", "3478", "turn", "3478", "user", "password");
        // close is called while the factory's setup is still queued behind the held task.
        factory.close();
        hold.countDown();
        // After release, the client must still report a closed peer connection.
        Meeting.await("client closed", () -> events.closed);
    }
}
