/*
 * Tests audio against the MeetingServer under Robolectric. Each test builds its channels through
 * Meeting and waits on recorded listener events or on "Channel" log lines. Speaker and mute are
 * checked against the shadow AudioManager. Every test uses its own user names, so rooms and
 * members from different tests do not mix.
 */
package com.y2w.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.y2w.av.Meeting.Recorder;
import com.y2w.av.lib.Channel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Audio over the stand-in SIP server, speaker and mute. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * One server serves every test in the class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Meeting.startServer();
    }

    private static AudioManager audioManager() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void openAudioRegistersCallsAndTellsOthers() throws Exception {
        Recorder[] pair = Meeting.pair("open-a", "open-b");
        Recorder a = pair[0];
        Recorder b = pair[1];
        a.channel.openAudio();
        // The opener must see its own open, and the other member must see it as well.
        Meeting.await("audio open", () -> a.saw("audio open open-a") && b.saw("audio open open-a"));
        assertNotNull(b.member("open-a"));
        // The speaker comes on asynchronously as part of opening audio, so the test waits for it
        // instead of asserting at once.
        Meeting.await("speaker on", () -> a.channel.isSpeaker());
        assertTrue(audioManager().isSpeakerphoneOn());
    }

    @Test
    public void refusedRegistrationPlacesNoCall() throws Exception {
        Recorder[] pair = Meeting.pair("refused", "refused-b");
        Recorder a = pair[0];
        Recorder b = pair[1];
        // The same user comes again with another token: the first one is no longer its SIP password.
        Meeting.call("refused", "another-token", a.channel.getChannelId());
        a.channel.openAudio();
        // The refusal shows only as a FORBIDDEN status logged under the "Channel" tag, so the test
        // waits on that log line.
        Meeting.await("refusal", () -> ShadowLog.getLogsForTag("Channel").stream()
                .anyMatch(item -> item.msg.equals("--pjsip_status_code:PJSIP_SC_FORBIDDEN")));
        // This pause gives any late open event time to arrive, so the absence checks below mean
        // something.
        Thread.sleep(500);
        assertFalse(a.saw("audio open refused"));
        assertFalse(b.saw("audio open refused"));
        assertFalse(a.channel.isSpeaker());
        assertNull(a.member("refused"));
    }

    @Test
    public void closeAudioTellsOthersAndAudioOpensAgain() throws Exception {
        Recorder[] pair = Meeting.pair("close-a", "close-b");
        Recorder a = pair[0];
        Recorder b = pair[1];
        a.channel.openAudio();
        Meeting.await("audio open", () -> b.saw("audio open close-a"));
        a.channel.closeAudio();
        Meeting.await("audio close", () -> b.saw("audio close close-a"));
        a.channel.openAudio();
        // The first open is still in the list, so saw() would already be true; counting two
        // occurrences proves the second open arrived.
        Meeting.await("audio open again", () -> b.events.stream().filter("audio open close-a"::equals).count() == 2);
        // A second CONFIRMED log shows that reopening placed a new call.
        Meeting.await("a second call", () -> ShadowLog.getLogsForTag("Channel").stream()
                .filter(item -> item.msg.equals("--onCallState:PJSIP_INV_STATE_CONFIRMED")).count() == 2);
    }

    @Test
    public void speakerSavesAndRestoresTheCallVolume() throws Exception {
        Channel channel = (Channel) Meeting.call("speaker", "token", null);
        AudioManager audio = audioManager();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Setting max - 2 first lets the test check both directions: speaker on raises the volume
        // to max, and speaker off restores max - 2.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max - 2, 0);
        channel.setSpeaker(true);
        assertTrue(channel.isSpeaker());
        assertTrue(audio.isSpeakerphoneOn());
        // Turning the speaker on also switches the audio mode to MODE_IN_CALL.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        channel.setSpeaker(false);
        assertFalse(channel.isSpeaker());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(max - 2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // A speakerphone already on is left as it is, and the flag stays off.
        audio.setSpeakerphoneOn(true);
        channel.setSpeaker(true);
        assertFalse(channel.isSpeaker());
        // The volume stays at max - 2 because the channel did not take over the speaker.
        assertEquals(max - 2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void muteSetsTheMicrophone() throws Exception {
        Channel channel = (Channel) Meeting.call("mute", "token", null);
        channel.setMute(true);
        assertTrue(channel.isMute());
        assertTrue(audioManager().isMicrophoneMute());
        channel.setMute(false);
        assertFalse(channel.isMute());
        assertFalse(audioManager().isMicrophoneMute());
    }
}
