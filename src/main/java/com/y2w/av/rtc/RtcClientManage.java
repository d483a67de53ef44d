/*
 * Keeps one RtcClientFactory per remote user id and routes signaling, camera and close calls to it
 * by that id. Each lookup scans the list in order, compares getUserId with equals and stops at the
 * first match. An id with no factory makes the call do nothing. The STUN/TURN settings and local
 * user id given at construction are passed to every new factory, with the local id as its amyid.
 */
package com.y2w.av.rtc;

import android.content.Context;

import com.y2w.av.lib.Channel;

import java.util.ArrayList;
import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

public class RtcClientManage {
	private ArrayList<RtcClientFactory> rtcClientFactorylist = new ArrayList<RtcClientFactory>();

	private String stunServerAddr;
	private String stunServerPort;
	private String turnServerAddr;
	private String turnServerPort;
	private String turnUserName;
	private String turnPassword;
	private RtcClientFactory currentClientFactory = null;
	private RtcClientFactory sharescreenClientFactory;
	private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();

	private String userId;

	/**
	 * Callbacks a client reports through. Each carries a tag type and a user id, so one listener
	 * can tell the sessions apart.
	 */
	public interface PeerConnectionEvents {
		void onLocalDescription(final SessionDescription sdp,String atagtype,String userid);

		void onIceCandidate(final IceCandidate candidate,String atagtype,String userid);

		void onIceConnected(String atagtype,String userid);

		void onIceDisconnected(String atagtype,String userid);

		void onIceCompleted(String atagtype,String userid);

		void onPeerConnectionClosed(String atagtype,String userid);

		void onPeerConnectionStatsReady(final StatsReport[] reports,String atagtype,String userid);

		void onPeerConnectionError(final String description,String atagtype,String userid);

		void onTrack(VideoTrack videotrack,String atagtype,String userid);
	}

	public RtcClientManage( String auserid, 
			String astun_server_addr, String astun_server_port,String aturn_server_addr,String aturn_server_port, String aturn_user_name, String aturn_password ) {
		userId = auserid;
		stunServerAddr=astun_server_addr;
		stunServerPort=astun_server_port;
		turnServerAddr=aturn_server_addr;
		turnServerPort=aturn_server_port;
		turnUserName=aturn_user_name;
		turnPassword=aturn_password;
	}

	/**
	 * At most one factory per remote user id. A repeated id returns early, even with a different
	 * atagtype, so the first registration wins.
	 */
	public void addRtcClientFactory(final Context context, LooperExecutor exe, final PeerConnectionEvents aevents, final EglBase.Context aeglbasecontext,final String atagtype,String auserid,Channel channel){

		boolean found=false;

		for(int i=0;i<rtcClientFactorylist.size();i++){
			RtcClientFactory tempclientfactory = rtcClientFactorylist.get(i);
			if(tempclientfactory.getUserId().equals(auserid)){
				found=true;
				break ;
			}
		}
		if(found){
			return;
		}
		// The constructor queues the factory's setup on exe and returns, so the factory is listed
		// before its RtcClient exists.
		RtcClientFactory tempclientfactory = new RtcClientFactory(context, exe, aevents, aeglbasecontext,atagtype,auserid,userId, stunServerAddr,stunServerPort, turnServerAddr,turnServerPort,
				turnUserName, turnPassword);
		rtcClientFactorylist.add(tempclientfactory);
	}
	
	/**
	 * Only the first factory with a matching id is asked to start; the offer itself is built later
	 * on that factory's executor.
	 */
	public void peerConnection(String auserid){

		for(int i=0;i<rtcClientFactorylist.size();i++){
			RtcClientFactory tempclientfactory = rtcClientFactorylist.get(i);

			if(tempclientfactory.getUserId().equals(auserid)){
				tempclientfactory.peerConnection();
				break ;
			}
		}
	}

	public void setRemoteDescription(SessionDescription sdp,String auserid){
		for(int i=0;i<rtcClientFactorylist.size();i++){
			RtcClientFactory tempclientfactory = rtcClientFactorylist.get(i);

			if(tempclientfactory.getUserId().equals(auserid)){
				tempclientfactory.setRemoteDescription(sdp);
				break ;
			}
		}
	}

	public void addRemoteIceCandidate(IceCandidate candidate,String auserid){
		for(int i=0;i<rtcClientFactorylist.size();i++){
			RtcClientFactory tempclientfactory = rtcClientFactorylist.get(i);
			if(tempclientfactory.getUserId().equals(auserid)){
				tempclientfactory.addRemoteIceCandidate(candidate);
				break ;
			}
		}
	}

	/**
	 * The factory's close is only queued, but its entry is removed at once, so the same id can be
	 * added again while the old close is still pending.
	 */
	public void closeClientFactory(String auserid){

		int n=-1;
		for(int i=0;i<rtcClientFactorylist.size();i++){

			RtcClientFactory tempclientfactory = rtcClientFactorylist.get(i);
			if(tempclientfactory.getUserId().equals(auserid)){
				tempclientfactory.close();
				n=i;
				break ;
			}
		}
		if(n>=0 && n<rtcClientFactorylist.size()){
			rtcClientFactorylist.remove(n);
		}
	}

	/**
	 * Every factory's close, including its PeerConnectionFactory, is queued before the list is
	 * emptied.
	 */
	public void closeClientFactory(){
		for(int i=0;i<rtcClientFactorylist.size();i++){
			RtcClientFactory tempclientfactory = rtcClientFactorylist.get(i);
			tempclientfactory.close();
		}
		rtcClientFactorylist.clear();
	}
	
	/**
	 * The entry stays in the list, so the id still blocks a new addRtcClientFactory and still
	 * receives routed calls.
	 */
	public void closeClient(String auserid){

		for(int i=0;i<rtcClientFactorylist.size();i++){

			RtcClientFactory tempclientfactory = rtcClientFactorylist.get(i);
			if(tempclientfactory.getUserId().equals(auserid)){
				tempclientfactory.closeclient();
				break ;
			}
		}
	}
	
	public void switchCamera(String auserid){

		for(int i=0;i<rtcClientFactorylist.size();i++){
			
			RtcClientFactory tempclientfactory = rtcClientFactorylist.get(i);
			// Send-video is checked here on the caller's thread through getRtcclient, and checked
			// again inside the factory's queued task.
			if(tempclientfactory.getUserId().equals(auserid)&&tempclientfactory.getRtcclient().getIsSendVideo()){
				tempclientfactory.switchCamera();
				break ;
			}
		}
	}
}
