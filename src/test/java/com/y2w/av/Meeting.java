/*
 * Test helpers that start a MeetingServer, turn AVClient's callback-based channel calls into
 * blocking calls, and record listener events. call creates or gets a channel; join adds a Recorder
 * and joins; pair does both for two users and waits until the first sees the second. await polls a
 * condition while idling the main looper, which is where library broadcasts are delivered.
 */
package com.y2w.av;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.AVClient;
import com.y2w.av.lib.AVMember;
import com.y2w.av.lib.Channel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import meetingserver.MeetingServer;
import org.robolectric.RuntimeEnvironment;

/** Test support: the stand-in server, AVClient calls made synchronous, and a listener that records. */
public class Meeting {

    /** Starts the stand-in server and points the library at it, before Urls is first read. */
    public static MeetingServer startServer() throws Exception {
        MeetingServer server = new MeetingServer();
        server.start();
        System.setProperty("av.host_port", server.getUrl());
        return server;
    }

    /** Creates a channel (channelId null) or gets one, as the given user; gives the Channel or the error code. */
    public static Object call(String uid, String token, String channelId) throws InterruptedException {
        // The queue receives a Channel or an Integer code, whichever callback fires first.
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
        // init runs before every call, so no test needs to call it itself.
        AVClient.init(RuntimeEnvironment.getApplication());
        // The uid doubles as the display name.
        AVClient client = new AVClient(uid, uid, "", token);
        if (channelId == null) {
            client.createChannel(back);
        } else {
            client.getChannel(channelId, back);
        }
        // The result is the Channel, an Integer error code, or null if nothing arrived within 10
        // seconds.
        return result.poll(10, TimeUnit.SECONDS);
    }

    /** Gets the channel as the given user, with a token of its own, and joins it with a recorder. */
    public static Recorder join(String uid, String channelId) throws InterruptedException {
        // Each user gets a token of its own, "token-" followed by the uid, for example
        // "token-bob".
        Channel channel = (Channel) call(uid, "token-" + uid, channelId);
        // The Recorder is attached before join, so the member's join events are captured.
        Recorder recorder = new Recorder(channel);
        channel.join();
        return recorder;
    }

    /** User a creates a channel and b joins it; gives both once a lists b. */
    public static Recorder[] pair(String a, String b) throws InterruptedException {
        Recorder first = join(a, null);
        Recorder second = join(b, first.channel.getChannelId());
        // This wait makes sure b is already in a's member list when pair returns.
        await(a + " sees " + b, () -> first.member(b) != null);
        return new Recorder[]{first, second};
    }

    /** Waits for the condition, idling the main looper so that broadcasts arrive. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds; the assertion fails with the name of what was being waited
        // for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Queued main-looper messages run on this thread, and that is how broadcast-driven
            // callbacks arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Records a channel's listener calls as "join b", "audio open b", "video close b", ... in order. */
    public static class Recorder {
        public final Channel channel;
        /**
         * Callbacks append here from library threads while tests read on the test thread.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        /** The member that each event last came with. */
        public final Map<String, AVMember> members = new ConcurrentHashMap<>();

        Recorder(Channel channel) {
            this.channel = channel;
            channel.setOnMembersChangedListener(new Channel.OnMembersChangedListener() {
                @Override
                public void onJoin(AVMember avMember) {
                    record("join", avMember);
                }

                @Override
                public void onLeave(AVMember avMember) {
                    record("leave", avMember);
                }
            });
            channel.setOnAudioListener(new Channel.OnAudioListener() {
                @Override
                public void onOpen(AVMember avMember) {
                    record("audio open", avMember);
                }

                @Override
                public void onClose(AVMember avMember) {
                    record("audio close", avMember);
                }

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
                    record("video open", avMember);
                }

                @Override
                public void onClose(AVMember avMember) {
                    record("video close", avMember);
                }

                @Override
                public void onError(int errorCode) {
                }
            });
        }

        private void record(String event, AVMember member) {
            // The key is the same string as the event, for example "audio open bob", and a repeat
            // of the same event overwrites its member.
            members.put(event + " " + member.getUid(), member);
            events.add(event + " " + member.getUid());
        }

        public boolean saw(String event) {
            // This is an exact string match: "join b" does not match "join bob".
            return events.contains(event);
        }

        /** The list entry for this user, or null. */
        public AVMember member(String uid) {
            // This reads the channel's current list, not the recorded events, so a member who has
            // left returns null.
            for (AVMember member : channel.getAvMembers()) {
                if (member.getUid().equals(uid)) {
                    return member;
                }
            }
            return null;
        }
    }
}
