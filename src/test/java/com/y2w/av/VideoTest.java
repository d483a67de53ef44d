/*
 * Tests that video opens, closes and switches camera across members of one channel, under
 * Robolectric with ShadowCamera supplying the devices. One server is started for the whole class,
 * and each test joins or pairs its own users through Meeting. Every step waits in Meeting.await
 * until a Recorder has seen an event string such as "video open <uid>" before it asserts on what
 * that Recorder holds. The last test calls Channel's private SDP filter by reflection and checks
 * it on literal inputs.
 */
package com.y2w.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.y2w.av.Meeting.Recorder;
import com.y2w.av.lib.Channel;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/** Opening and closing video and switching camera through the WebRTC stand-in and the stand-in server's media answers. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Every test shares this one server, so each test uses its own user names (video-a, close-a,
     * switch and so on), and events from one test can never satisfy another's checks.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Meeting.startServer();
    }

    /**
     * Registers a camera with this id and facing in ShadowCamera, so the code under test finds it;
     * tests that need a camera add one themselves.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The opener, the member already present and a member who joins afterwards must all end up
     * holding a video track for video-a.
     */
    @Test
    public void openVideoReachesMembersNowAndLater() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Recorder[] pair = Meeting.pair("video-a", "video-b");
        Recorder a = pair[0];
        Recorder b = pair[1];
        a.channel.openVideo();
        Meeting.await("own video", () -> a.saw("video open video-a"));
        assertNotNull(a.members.get("video open video-a").getVideoTrack());
        Meeting.await("video-b watches", () -> b.saw("video open video-a"));
        assertNotNull(b.members.get("video open video-a").getVideoTrack());
        // c joins by the channel id that a created only after the video opened, so it can learn of
        // that video only through what joining delivers.
        Recorder c = Meeting.join("video-c", a.channel.getChannelId());
        Meeting.await("video-c watches", () -> c.saw("video open video-a"));
        assertNotNull(c.members.get("video open video-a").getVideoTrack());
    }

    /**
     * After close, the watcher's entry recorded under the close event has no track, and its member
     * view of close-a reports video as not opened.
     */
    @Test
    public void closeVideoClearsTheTrack() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Recorder[] pair = Meeting.pair("close-a", "close-b");
        Recorder a = pair[0];
        Recorder b = pair[1];
        a.channel.openVideo();
        Meeting.await("close-b watches", () -> b.saw("video open close-a"));
        a.channel.closeVideo();
        // Waiting for both sides ensures that the opener's own close has also gone through before
        // the watcher is checked.
        Meeting.await("closed", () -> b.saw("video close close-a") && a.saw("video close close-a"));
        assertNull(b.members.get("video close close-a").getVideoTrack());
        assertFalse(b.member("close-a").isVideoOpened());
    }

    @Test
    public void switchCameraMovesToTheOtherCamera() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Recorder a = Meeting.join("switch", null);
        a.channel.openVideo();
        Meeting.await("own video", () -> a.saw("video open switch"));
        // Only camera 0 exists, and no event marks a switch, so the fixed sleep gives switchCamera
        // time to act before the check that camera 0 is still the last one opened.
        a.channel.switchCamera();
        Thread.sleep(300);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // With a back camera now present as id 1, a fresh member opens on camera 0 first, and only
        // its switch may move the last opened id to 1.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        Recorder b = Meeting.join("switch-two", null);
        b.channel.openVideo();
        Meeting.await("own video", () -> b.saw("video open switch-two"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        b.channel.switchCamera();
        Meeting.await("back camera", () -> ShadowCamera.getLastOpenedCameraId() == 1);
    }

    @Test
    public void unansweredViewerIsOpenedAgain() throws Exception {
        // Without a camera the presenter sends no video, so the server refuses viewers of it.
        Recorder a = Meeting.pair("retry-a", "retry-b")[0];
        a.channel.openVideo();
        // The count must reach two: one refusal line shows that the viewer request was refused,
        // and a second shows that it was sent again afterwards.
        Meeting.await("a viewer offer refused twice", () -> ShadowLog.getLogsForTag("Channel").stream()
                .filter(item -> item.msg.contains("no video from retry-a")).count() >= 2);
    }

    @Test
    public void viewerAnswerLosesItsVp8Lines() throws Exception {
        // Here Meeting.call's result is cast to a Channel, whereas ServerErrorTest compares it
        // with int codes.
        Channel channel = (Channel) Meeting.call("sdp", "token", null);
        Method cut = Channel.class.getDeclaredMethod("sdpReceiveDeal", String.class);
        cut.setAccessible(true);
        // VP8 uses payload 100 here, so its rtpmap and rtcp-fb lines are expected to go. The m=
        // line, which still lists 100, and the VP9 rtpmap line are kept.
        String vp8First = "m=video 9 RTP 100 101\r\na=rtpmap:100 VP8/90000\r\na=rtcp-fb:100 nack\r\na=rtpmap:101 VP9/90000\r\n";
        assertEquals("m=video 9 RTP 100 101\r\na=rtpmap:101 VP9/90000\r\n", cut.invoke(channel, vp8First));
        // When the VP9 rtpmap line comes before the VP8 one, the filter must return the text
        // unchanged.
        String vp9First = "a=rtpmap:101 VP9/90000\r\na=rtpmap:100 VP8/90000\r\n";
        assertEquals(vp9First, cut.invoke(channel, vp9First));
    }
}
