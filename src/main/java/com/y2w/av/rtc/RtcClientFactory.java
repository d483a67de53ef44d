/*
 * Creates a WebRTC PeerConnectionFactory and one RtcClient for a single remote user, then forwards
 * signaling and control calls to that client. The constructor stores the ids and STUN/TURN
 * settings, then queues one task on the LooperExecutor. That task builds the parameters, the ICE
 * server list, the factory and the client, in that order. peerConnection, switchCamera, close and
 * closeclient queue their work on the same executor. setRemoteDescription and
 * addRemoteIceCandidate call the client directly on the caller's thread, so rtcclient stays null
 * for them until the queued construction has run.
 */
package com.y2w.av.rtc;

import android.content.Context;

import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class RtcClientFactory {
	private static final String FIELD_TRIAL_AUTOMATIC_RESIZE = "WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/";
	private static final String VIDEO_CODEC_VP8 = "VP8";
	private static final String VIDEO_CODEC_VP9 = "VP9";
	private static final String VIDEO_CODEC_H264 = "H264";
	private String preferredVideoCodec;
	private String tagtype;
	private String userID;
	private final LooperExecutor executor;
	private EglBase.Context renderEGLContext;
	private PeerConnectionFactory factory;

	private RtcClient rtcclient;
	private RtcClient sharescreenClient;
	private RtcClient currentClient = null;
	
	private String stunServerAddr;
	private String stunServerPort;
	private String turnServerAddr;
	private String turnServerPort;
	private String turnUserName;
	private String turnPassword;

	/**
	 * Filled by createPeerConnectionFactory with one STUN entry, then one TURN entry, and passed
	 * to the RtcClient as its ICE server list.
	 */
	private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
	/**
	 * Immutable bundle of media settings. createPeerConnectionFactory fills it from RtcConfig, and
	 * createPeerConnectionFactoryInternal reads its codec, OpenSL ES and hardware acceleration
	 * flags.
	 */
	public static class PeerConnectionParameters {
		public final boolean videoCallEnabled;
		public final int videoStartBitrate;
		public final String videoCodec;
		public final boolean videoCodecHwAcceleration;
		public final int audioStartBitrate;
		public final String audioCodec;
		public final boolean noAudioProcessing;
		public final boolean useOpenSLES;

		public PeerConnectionParameters(boolean videoCallEnabled, int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration, int audioStartBitrate, String audioCodec,
				boolean noAudioProcessing, boolean useOpenSLES) {
			this.videoCallEnabled = videoCallEnabled;
			this.videoStartBitrate = videoStartBitrate;
			this.videoCodec = videoCodec;
			this.videoCodecHwAcceleration = videoCodecHwAcceleration;
			this.audioStartBitrate = audioStartBitrate;
			this.audioCodec = audioCodec;
			this.noAudioProcessing = noAudioProcessing;
			this.useOpenSLES = useOpenSLES;
		}
	}

	private PeerConnectionParameters peerConnectionParameters;
	private RtcClientManage.PeerConnectionEvents events;

	/**
	 * Ids and server settings are stored synchronously, so getUserId works as soon as the
	 * constructor returns, which RtcClientManage needs for its lookups. The factory and the client
	 * appear only once the queued task runs. amyid is passed through unchanged to the RtcClient.
	 */
	public RtcClientFactory(final Context context, LooperExecutor exe, final RtcClientManage.PeerConnectionEvents aevents, final EglBase.Context aeglbasecontext, String atagtype,String auserid, final String amyid, 
			String astun_server_addr,String astun_server_port, String aturn_server_addr,String aturn_server_port, String aturn_user_name, String aturn_password ) {

		tagtype=atagtype;
		userID=auserid;
		stunServerAddr=astun_server_addr;
		stunServerPort=astun_server_port;
		turnServerAddr=aturn_server_addr;
		turnServerPort=aturn_server_port;
		turnUserName=aturn_user_name;
		turnPassword=aturn_password;
		
		executor = exe;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				createPeerConnectionFactory(context, aevents, aeglbasecontext);
				addRtcClient(tagtype, userID, amyid);
			}
		});
	}

	public String getTagType(){
		return tagtype;
	}

	public String getUserId(){
		return userID;
	}

	public void createPeerConnectionFactory(Context context, RtcClientManage.PeerConnectionEvents aevents, EglBase.Context aeglbasecontext) {
		this.events = aevents;
		renderEGLContext = aeglbasecontext;
		
		// Values from RtcConfig. "VP9" selects VP9 below, and useOpenSLES false turns OpenSL ES off.
		peerConnectionParameters = new PeerConnectionParameters(RtcConfig.videoCallEnabled,
				RtcConfig.videoStartBitrate,
				RtcConfig.videoCodec,
				RtcConfig.hwCodec,
				RtcConfig.audioStartBitrate,
				RtcConfig.audioCodec,
				RtcConfig.noAudioProcessing,
				RtcConfig.useOpenSLES);
		factory = null;
		currentClient = null;
		sharescreenClient = null;
		
		// URLs are built by plain concatenation: address host and port 3478 give stun:host:3478
		// and turn:host:3478?transport=udp, and a null field becomes the text null. Only the TURN
		// entry carries the user name and password.
		PeerConnection.IceServer stun = new PeerConnection.IceServer("stun:" + stunServerAddr + ":" + stunServerPort);
		PeerConnection.IceServer turn = new PeerConnection.IceServer("turn:" + turnServerAddr + ":" + turnServerPort + "?transport=udp",turnUserName,turnPassword);
		iceServers.add(stun);
		iceServers.add(turn);
		
		createPeerConnectionFactoryInternal(context);
	}

	private void createPeerConnectionFactoryInternal(Context context) {

		PeerConnectionFactory.initializeFieldTrials(FIELD_TRIAL_AUTOMATIC_RESIZE);

		// The codec falls back to VP8. equals is case-sensitive, so only exactly VP9 or H264
		// change it, while null or vp9 keep VP8.
		preferredVideoCodec = VIDEO_CODEC_VP8;
		if (peerConnectionParameters.videoCodec != null) {
			if (peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_VP9)) {
				preferredVideoCodec = VIDEO_CODEC_VP9;
			} else if (peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_H264)) {
				preferredVideoCodec = VIDEO_CODEC_H264;
			}
		}

		// The blacklist flag is a static WebRtcAudioManager setting, so it is written in both
		// branches, and the last factory created decides it for the whole process.
		if (!peerConnectionParameters.useOpenSLES) {
			WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
		} else {
			WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
		}

		// Audio and video globals are both initialized before the factory is constructed; only
		// hardware acceleration follows the parameters.
		if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, peerConnectionParameters.videoCodecHwAcceleration)) {
			// initialization failure is ignored
		}
		factory = new PeerConnectionFactory();
	}
	
	public void addRtcClient(String atagtype,String auserid,String amyid){
		// Uses factory, events and iceServers set by createPeerConnectionFactory, so it must run
		// after that method. A second call replaces the stored client without closing the old one.
		rtcclient = new RtcClient(atagtype,auserid, amyid, factory, events, executor, iceServers);
	}
	
	public RtcClient getRtcclient() {
		return rtcclient;
	}

	/**
	 * Queues creation of the connection with the render EGL context, then an offer, so this side
	 * starts the negotiation.
	 */
	public void peerConnection(){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				rtcclient.createPeerConnection(renderEGLContext);
				rtcclient.createOffer();
			}
		});
		
	}

	public void switchCamera(){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The send-video check is made inside the task, against the client's state at the
				// moment the task runs.
				if(rtcclient.getIsSendVideo()){
					rtcclient.switchCamera();
				}
			}
		});

	}
	public void setRemoteDescription(SessionDescription sdp){
		rtcclient.setRemoteDescription(sdp);
	}

	public void addRemoteIceCandidate(IceCandidate candidate){
		rtcclient.addRemoteIceCandidate(candidate);
	}

	/**
	 * Runs on the executor behind the construction task, so the client exists. The client is
	 * closed before the factory that created it is disposed. Clearing factory makes a second close
	 * skip dispose.
	 */
	public void close(){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				rtcclient.close();

				if (factory != null) {
					factory.dispose();
					factory = null;
				}
			}
		});
	}
	
	/**
	 * Closes only the client, on the executor like close. The PeerConnectionFactory stays alive
	 * for reuse.
	 */
	public void closeclient(){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				rtcclient.close();
			}
		});
	}
}
