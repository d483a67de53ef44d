/*
 * Tests channel creation, lookup, joining and leaving against a MeetingServer under Robolectric.
 * Results come from Meeting.call as a Channel or an error code. Membership is checked through
 * Recorder events and the channel's member list, and the leave message is found in the "Channel"
 * log.
 */
package com.y2w.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.y2w.av.Meeting.Recorder;
import com.y2w.av.lib.Channel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Creating, getting, joining and leaving a channel against the stand-in meeting server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Meeting.startServer();
    }

    @Test
    public void createdChannelConnectsToTheRouter() throws Exception {
        // call returns Object, and a successful call holds a Channel.
        Channel channel = (Channel) Meeting.call("create", "token", null);
        assertFalse(channel.getChannelId().isEmpty());
        assertEquals("create", channel.getUserId());
        Recorder a = new Recorder(channel);
        channel.join();
        // Seeing a second user arrive proves the created channel is connected and receiving routed
        // events.
        Meeting.join("create-b", channel.getChannelId());
        Meeting.await("create sees create-b", () -> a.saw("join create-b"));
    }

    @Test
    public void getChannelGivesTheSameChannel() throws Exception {
        Channel created = (Channel) Meeting.call("get-a", "token", null);
        Channel got = (Channel) Meeting.call("get-b", "token", created.getChannelId());
        assertEquals(created.getChannelId(), got.getChannelId());
        assertEquals("get-b", got.getUserId());
    }

    @Test
    public void badRequestsGiveErrorCodes() throws Exception {
        // An empty uid, token or channel id each gives 103, while a channel id that matches no
        // room gives 131.
        assertEquals(103, Meeting.call("", "token", null));
        assertEquals(103, Meeting.call("user", "", null));
        assertEquals(103, Meeting.call("user", "token", ""));
        assertEquals(131, Meeting.call("user", "token", "no-such-room"));
    }

    @Test
    public void joinersSeeEachOtherWithReportedFlags() throws Exception {
        // a opens audio before b joins, so b's view of a can only come from the flags reported at
        // join time.
        Recorder a = Meeting.join("join-a", null);
        a.channel.openAudio();
        Meeting.await("join-a audio", () -> a.saw("audio open join-a"));
        Recorder b = Meeting.join("join-b", a.channel.getChannelId());
        Meeting.await("both joins", () -> a.saw("join join-b") && b.saw("join join-a"));
        assertTrue(b.member("join-a").isAudioOpened());
        assertFalse(b.member("join-a").isVideoOpened());
        assertFalse(a.member("join-b").isAudioOpened());
        a.channel.closeAudio();
    }

    @Test
    public void leaveReachesOthersBeforeTheSocketCloses() throws Exception {
        Recorder[] pair = Meeting.pair("leave-a", "leave-b");
        Recorder a = pair[0];
        Recorder b = pair[1];
        b.channel.leave();
        Meeting.await("leave-a sees leave-b go", () -> a.saw("leave leave-b"));
        assertNull(a.member("leave-b"));
        // The member's own quitroom, not the server's notice of a closed socket.
        boolean quitroomSent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Channel")) {
            // Every log line is scanned. Only an INFO line that carries both "quitroom" and
            // "routetype" counts.
            quitroomSent |= item.type == Log.INFO && item.msg.contains("\"quitroom\"") && item.msg.contains("\"routetype\"");
        }
        assertTrue(quitroomSent);
    }
}
