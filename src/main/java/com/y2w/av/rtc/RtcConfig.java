/*
 * Compile-time media and codec settings; every field is final except tagtype, which any code can
 * reassign.
 */
package com.y2w.av.rtc;

/**
 * Settings read by RtcClientFactory.createPeerConnectionFactory and by RtcClient's codec choice.
 */
public class RtcConfig {
	
	public static String tagtype="sharescreen";
	public static final String EXTRA_MEETINGID="org.appspot.apprtc.MEETINGID";
	public static final boolean videoCallEnabled = true;
	public static final int videoWidth = 480;
	public static final int videoHeight = 800;
	public static final int cameraFps = 15;
	public static final boolean captureQualitySlider = false;
	public static final int videoStartBitrate = 1000;
	/**
	 * Matched by exact equality in RtcClientFactory: H264 would select H264, and any value other
	 * than VP9 or H264 gives VP8.
	 */
	public static final String videoCodec = "VP9";
	public static final String VP9 = "VP9";	
	/**
	 * Feeds the hardware acceleration argument of initializeAndroidGlobals.
	 */
	public static final boolean hwCodec = true;
	public static final boolean noAudioProcessing = true;
	public static final boolean useOpenSLES = false;
	public static final int audioStartBitrate = 32;
	public static final String audioCodec = "OPUS";
	public static final boolean displayHud = false;
	public static final boolean commandLineRun = false;
	public static final int runTimeMs = 0;

}
