/*
 * Walks two users through one shared channel on a local MeetingServer under Robolectric. alice
 * creates the channel, and bob gets it by its id; then both join. Each step alice takes is
 * confirmed by waiting until bob's listener prints the matching event, so the steps happen
 * strictly one after another. Listener callbacks append lines such as "bob: audio open alice" to
 * seen, and waitFor polls that list while idling the main looper. The camera, mute and leave steps
 * print their results instead of asserting them.
 */
package com.y2w.av.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.AVClient;
import com.y2w.av.lib.AVMember;
import com.y2w.av.lib.Channel;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import meetingserver.MeetingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Two users, alice and bob, in one channel. Robolectric is the Android host here; the meeting
 * server, WebRTC and pjsip are the stand-ins in stubs/. Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Listener callbacks append to this list from whatever thread delivers them, while waitFor
     * reads it on the test thread. The copy-on-write list lets both happen without a lock.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        // The host's part: the server, the setting that points the library at it, two cameras.
        MeetingServer server = new MeetingServer();
        server.start();
        // This is set before AVClient.init and before any channel call, so every URL the library
        // builds points at this server.
        System.setProperty("av.host_port", server.getUrl());
        // Two cameras are registered, id 0 front and id 1 back, so switchCamera later has a second
        // camera to move to.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        AVClient.init(RuntimeEnvironment.getApplication());

        // A null id makes channel() create a new room. bob then passes alice's id and gets the
        // same room.
        Channel alice = channel(new AVClient("alice", "Alice", "", "alice-token"), null);
        System.out.println("channel " + alice.getChannelId());
        // Listeners are attached before join, so the join notice for the other user is recorded
        // rather than lost.
        listen("alice", alice);
        alice.join();
        Channel bob = channel(new AVClient("bob", "Bob", "", "bob-token"), alice.getChannelId());
        listen("bob", bob);
        bob.join();
        // Waiting until alice sees bob proves that both are in the room before any media is
        // opened.
        waitFor("alice: join bob");

        alice.openAudio();
        // The wait is on bob's side, so it proves the open reached the other member and was not
        // only set locally.
        waitFor("bob: audio open alice");
        alice.openVideo();
        waitFor("bob: video open alice");
        bob.setMute(true);
        // Only the local flag is printed here; mute has no listener line to wait on.
        System.out.println("bob: mute " + bob.isMute());
        alice.switchCamera();
        // switchCamera gives no event to wait for, so a fixed pause gives it time before the last
        // opened camera id is read.
        Thread.sleep(200);
        System.out.println("alice: camera " + ShadowCamera.getLastOpenedCameraId());
        alice.closeVideo();
        waitFor("bob: video close alice");
        bob.leave();
        waitFor("alice: leave bob");
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** createChannel when channelId is null, else getChannel. */
    private static Channel channel(AVClient client, String channelId) throws InterruptedException {
        // The queue receives either a Channel from onSuccess or an Integer code from onError,
        // whichever callback fires first.
        final BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        AVBack.Result<Channel> back = new AVBack.Result<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                result.add(channel);
            }

            @Override
            public void onError(int code) {
                result.add(code);
            }
        };
        if (channelId == null) {
            client.createChannel(back);
        } else {
            client.getChannel(channelId, back);
        }
        // poll returns null if neither callback arrives within 10 seconds.
        Object channel = result.poll(10, TimeUnit.SECONDS);
        // Both an error code and a timeout end here, for example as "no channel: 131" or "no
        // channel: null".
        if (!(channel instanceof Channel)) {
            throw new IllegalStateException("no channel: " + channel);
        }
        return (Channel) channel;
    }

    private void print(String who, Channel channel, String event, AVMember member) {
        // The line format, for example "alice: join bob", is exactly the string that waitFor
        // compares against.
        String line = who + ": " + event + " " + member.getUid();
        seen.add(line);
        StringBuilder members = new StringBuilder();
        // The suffix shows each member's state when the event arrived, for example "
        // alice+audio+video bob". "+video" depends on a video track being present, not on a flag.
        for (AVMember each : channel.getAvMembers()) {
            members.append(' ').append(each.getUid()).append(each.isAudioOpened() ? "+audio" : "")
                    .append(each.getVideoTrack() != null ? "+video" : "");
        }
        System.out.println(line + "   members:" + members);
    }

    private void listen(final String who, final Channel channel) {
        channel.setOnMembersChangedListener(new Channel.OnMembersChangedListener() {
            @Override
            public void onJoin(AVMember avMember) {
                print(who, channel, "join", avMember);
            }

            @Override
            public void onLeave(AVMember avMember) {
                print(who, channel, "leave", avMember);
            }
        });
        channel.setOnAudioListener(new Channel.OnAudioListener() {
            @Override
            public void onOpen(AVMember avMember) {
                print(who, channel, "audio open", avMember);
            }

            @Override
            public void onClose(AVMember avMember) {
                print(who, channel, "audio close", avMember);
            }

            // Mute and error events print nothing, so waitFor can never wait on them.
            @Override
            public void OnMute(AVMember avMember) {
            }

            @Override
            public void onError(int errorCode) {
            }
        });
        channel.setOnVideoListener(new Channel.OnVideoListener() {
            @Override
            public void onOpen(AVMember avMember) {
                print(who, channel, "video open", avMember);
            }

            @Override
            public void onClose(AVMember avMember) {
                print(who, channel, "video close", avMember);
            }

            @Override
            public void onError(int errorCode) {
            }
        });
    }

    /** Idles the main looper, where the SIP broadcasts arrive, until the line has been printed. */
    private void waitFor(String line) throws InterruptedException {
        // The loop gives up after 1000 rounds of at least 20 ms each, which is roughly 20 seconds.
        for (int i = 0; !seen.contains(line); i++) {
            if (i == 1000) {
                throw new IllegalStateException("no " + line);
            }
            // Messages queued on the main looper run here, on the test thread. This is how
            // callbacks posted there get delivered during the wait.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
