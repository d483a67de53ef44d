/*
 * Runs one audio/video conference room over a WebSocket signalling channel: parse builds a Channel
 * from the server's JSON, creates the media objects and starts connecting the socket to
 * meetRouter, and join then announces the user. Audio goes through a PJSIP account: openAudio
 * registers it, and a successful registration places one outgoing SIP call and announces open
 * audio. Video uses one RtcClientManage peer connection per user: the local user's own connection
 * is the presenter and each remote user gets a viewer connection, with SDP and ICE relayed as
 * socket commands. Incoming socket messages are dispatched by their "type" field into avMembers
 * updates, listener callbacks and remote SDP/ICE for the matching connection. A one-second timer
 * reopens any video connection whose ICE has not connected within maxCount ticks; leave closes
 * every connection, the EGL context and the socket.
 */
package com.y2w.av.lib;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.alexbbb.pjsipandroid.PJSIPAccountData;
import com.alexbbb.pjsipandroid.PJSIPAndroid;
import com.alexbbb.pjsipandroid.PJSIPAndroidAccount;
import com.alexbbb.pjsipandroid.PJSIPAndroidBroadcastReceiver;
import com.alexbbb.pjsipandroid.PJSIPAndroidCall;
import com.y2w.av.base.AVJson;
import com.y2w.av.base.WSClient;
import com.y2w.av.model.WSCrypto;
import com.y2w.av.rtc.LooperExecutor;
import com.y2w.av.rtc.RtcClientManage;
import com.y2w.av.util.AVStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * 频道类，封装频道功能
 */
public class Channel {
    /**
     * Log tag for every Log.i call here, including those made from the inner listener and receiver
     * classes.
     */
    private String TAG = Channel.class.getSimpleName();

    /**
     * Used to get the AudioManager, to register the PJSIP receiver and to build peer-connection
     * factories, so it must stay valid while the channel is open.
     */
    private Context context;
    /**
     * Sent as the SIP account password and inside every SDP command.
     */
    private String token;
    private String userId;
    private String name;
    private String avatar;
    private String channelId;
    /**
     * Members keyed by uid; addMember and removeMember edit it under the Channel lock, while
     * closeVideo and callers of getAvMembers read it without that lock.
     */
    private List<AVMember> avMembers;

    /**
     * Holds the result of AVStringUtil.getInternetAddress, and is used as SIP host, realm and the
     * host part of the account URI looked up after registration.
     */
    private String audioServerAddr;
    private String audioServerPort;
    private String audioServerPassword;
    /**
     * The STUN and TURN values are read only once, when setRtcClientManage builds the
     * RtcClientManage, so they must be set before that call.
     */
    private String stunServerAddr;
    private String stunServerPort;
    private String turnServerAddr;
    private String turnServerPort;
    private String turnUserName;
    private String turnPassword;
    /**
     * Address handed to wsClient.connect when the socket is opened.
     */
    private String meetRouter;

    /**
     * One EGL context shared by every peer-connection factory, released on looperExecutor in
     * leave.
     */
    private EglBase rootEglBase;
    /**
     * Created in setWsClient; socket connect and send tasks and the EGL release are posted to it,
     * and it is also handed to each peer-connection factory.
     */
    private LooperExecutor looperExecutor;
    private OnMembersChangedListener onMembersChangedListener;
    private OnVideoListener onVideoListener;
    private OnAudioListener onAudioListener;
    private WSClient wsClient;
    private RtcClientManage rtcClientManage;

    /**
     * Order matters: the server fields are stored first because setRtcClientManage reads the
     * STUN/TURN values, and setWsClient creates looperExecutor before wsConnect posts to it. The
     * method returns without waiting for the socket; the join message is posted later, to the same
     * executor.
     */
    public static Channel parse(Context context, AVJson jdata, String token, String userId, String name, String avatar) {
        Channel channel = new Channel();
        channel.setContext(context);
        channel.setToken(token);
        channel.setUserId(userId);
        channel.setName(name);
        channel.setAvatar(avatar);

        channel.setChannelId(jdata.getStr("channelId"));
        // Only the audio server address goes through getInternetAddress; the other addresses are
        // stored exactly as received.
        channel.setAudioServerAddr(AVStringUtil.getInternetAddress(jdata.getStr("audioServerAddr")));
        channel.setAudioServerPort(jdata.getStr("audioServerPort"));
        channel.setAudioLoginPassword(jdata.getStr("audioServerPassword"));
        channel.setStunServerAddr(jdata.getStr("stunServerAddr"));
        channel.setStunServerPort(jdata.getStr("stunServerPort"));
        channel.setTurnServerAddr(jdata.getStr("turnServerAddr"));
        channel.setTurnServerPort(jdata.getStr("turnServerPort"));
        channel.setTurnUserName(jdata.getStr("turnServerUser"));
        channel.setTurnPassword(jdata.getStr("turnServerPassword"));
        channel.setMeetRouter(jdata.getStr("meetRouter"));

        // The member list, EGL context and RTC manager exist before the socket is started, so
        // incoming messages find them ready.
        channel.setAvMembers();
        channel.setRootEglBase();
        channel.setRtcClientManage();

        channel.setWsClient();
        channel.wsConnect();
        return channel;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void setToken(String token) {
        this.token = token;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    private void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getChannelId() {
        return channelId;
    }

    private void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public List<AVMember> getAvMembers() {
        return avMembers;
    }

    /**
     * A plain ArrayList; only addMember and removeMember synchronize on this Channel when changing
     * it.
     */
    private void setAvMembers() {
        this.avMembers = new ArrayList<>();
    }

    private String getAudioServerAddr() {
        return audioServerAddr;
    }

    private void setAudioServerAddr(String audioServerAddr) {
        this.audioServerAddr = audioServerAddr;
    }

    private String getAudioServerPort() {
        return audioServerPort;
    }

    private void setAudioServerPort(String audioServerPort) {
        this.audioServerPort = audioServerPort;
    }

    private String getAudioLoginPassword() {
        return audioServerPassword;
    }

    private void setAudioLoginPassword(String audioLoginPassword) {
        this.audioServerPassword = audioLoginPassword;
    }

    private String getStunServerAddr() {
        return stunServerAddr;
    }

    private void setStunServerAddr(String stunServerAddr) {
        this.stunServerAddr = stunServerAddr;
    }

    private String getTurnServerAddr() {
        return turnServerAddr;
    }

    private void setTurnServerAddr(String turnServerAddr) {
        this.turnServerAddr = turnServerAddr;
    }

    private String getStunServerPort() {
        return stunServerPort;
    }

    private void setStunServerPort(String stunServerPort) {
        this.stunServerPort = stunServerPort;
    }

    private String getTurnServerPort() {
        return turnServerPort;
    }

    private void setTurnServerPort(String turnServerPort) {
        this.turnServerPort = turnServerPort;
    }

    private String getTurnUserName() {
        return turnUserName;
    }

    private void setTurnUserName(String turnUserName) {
        this.turnUserName = turnUserName;
    }

    private String getTurnPassword() {
        return turnPassword;
    }

    private void setTurnPassword(String turnPassword) {
        this.turnPassword = turnPassword;
    }

    private String getMeetRouter() {
        return meetRouter;
    }

    private void setMeetRouter(String meetRouter) {
        this.meetRouter = meetRouter;
    }

    /**
     * Creates a fresh root EGL context whose getEglBaseContext is passed to each factory in
     * openVideo.
     */
    private void setRootEglBase() {
        rootEglBase = EglBase.create();
    }

    public void setOnMembersChangedListener(OnMembersChangedListener onMembersChangedListener) {
        this.onMembersChangedListener = onMembersChangedListener;
    }

    public void setOnVideoListener(OnVideoListener onVideoListener) {
        this.onVideoListener = onVideoListener;
    }

    public void setOnAudioListener(OnAudioListener onAudioListener) {
        this.onAudioListener = onAudioListener;
    }

    /**
     * The single outgoing SIP call placed by the receiver after a successful registration; null
     * means no call has been placed since the last closeAudio.
     */
    private PJSIPAndroidCall pjsipcall = null;

    /**
     * 开启音频
     */
    public void openAudio() {
        // A new receiver is registered here after each closeAudio, which unregisters and drops
        // it. The registration result arrives in PjsipBroadcastReceiver.onRegistration, which
        // places the call.
        if (mSipBroadCastRecv == null) {
            mSipBroadCastRecv = new PjsipBroadcastReceiver();
            mSipBroadCastRecv.register(context);
        }
        try {

            // Registers with the auth token as password and userId as username, over TCP, to the
            // audio server as both host and realm. Long.parseLong throws on a null or non-numeric
            // port; the catch then skips PJSIPAndroid.add, but the receiver stays registered.
            PJSIPAccountData userData = new PJSIPAccountData();
            userData.setHost(audioServerAddr);
            userData.setPassword(token);
            userData.setPort(Long.parseLong(audioServerPort));
            userData.setRealm(audioServerAddr);
            userData.setUsername(userId);
            userData.setTcpTransport(true);
            // Registration completes later; its status arrives in
            // PjsipBroadcastReceiver.onRegistration.
            PJSIPAndroid.add(userData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 关闭音频
     */
    public void closeAudio() {
        // Failures of shutdown are only printed, so the call reference, receiver cleanup and the
        // closeaudio notice still happen.
        try {
            PJSIPAndroid.shutdown();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pjsipcall = null;
        if (mSipBroadCastRecv != null) {
            mSipBroadCastRecv.unregister(context);
            mSipBroadCastRecv = null;
        }
        // The closeaudio notice is sent even if audio was never opened.
        sendCloseAudio();
    }

    /**
     * 开启视频
     */
    public void openVideo() {
        // Passing the user's own id makes the presenter connection, which sends the local camera
        // and leads to presenter SDP/ICE commands.
        openVideo(context, "videomany", userId);
    }

    /**
     * 开视频
     */
    private void openVideo(Context context, String tagType, String otheruserId) {
        // With no RTC manager nothing happens and no retry record is made. Otherwise the retry
        // record and timer come first, so a connection that never reaches ICE connected is
        // reopened after maxCount ticks; peerConnection starts the offer, which comes back in
        // onLocalDescription.
        if (rtcClientManage != null) {
            addVideoRecList(otheruserId);
            videoTimerOpen();
            rtcClientManage.addRtcClientFactory(context, looperExecutor, new PeerConnectionListener(), rootEglBase.getEglBaseContext(), tagType, otheruserId, this);
            rtcClientManage.peerConnection(otheruserId);
        }
    }

    /**
     * 关闭视频
     */
    public void closeVideo() {
        // Others are told first, then the user's own connection is closed and their own member
        // entry cleared.
        sendCloseVideo();
        closeVideo(userId);
    }

    /**
     * 离开频道
     */
    public void leave() {
        // Closes every peer connection before announcing the departure and closing the socket.
        // The shared EGL context is released on looperExecutor, behind those closes.
        if (rtcClientManage != null)
            rtcClientManage.closeClientFactory();
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                rootEglBase.release();
            }
        });
        sendLeaveRoom();
        wsClose();
    }

    /**
     * 加入频道
     */
    public void join() {
        // Only sends joinroom; avMembers is filled later from incoming joinroom, openaudio and
        // MemberStatusNotify messages.
        sendJoinRoom();
    }

    /**
     * 创建rtcclientfactory
     */
    private void setRtcClientManage() {
        // The STUN/TURN values captured here serve every connection this manager creates.
        rtcClientManage = new RtcClientManage(userId, getStunServerAddr(), getStunServerPort(), getTurnServerAddr(), getTurnServerPort(), getTurnUserName(), getTurnPassword());
    }

    /**
     * Non-null only between openAudio and closeAudio.
     */
    private PjsipBroadcastReceiver mSipBroadCastRecv;

    /**
     * Set to true only when the on branch actually switched the speakerphone on; the off branch
     * sets it whenever an AudioManager is available.
     */
    private boolean speaker;

    public boolean isSpeaker(){
        return speaker;
    }

    /**
     * Voice-call volume saved by setSpeaker(true) and restored by setSpeaker(false); 0 until the
     * first on call.
     */
    private int currVolume = 0;

    /**
     * Example: with call volume 5 of a maximum 7 and speakerphone off, setSpeaker(true) saves 5
     * and raises the volume to 7, and setSpeaker(false) turns the speakerphone off and restores 5.
     * The on branch also switches the audio mode to MODE_IN_CALL and re-reads currVolume each
     * time, even when the speakerphone is already on.
     */
    public void setSpeaker(boolean bSpeaker) {
        if (bSpeaker) {
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL); // 获取当前通话音量
                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    speaker = bSpeaker;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume, 0);//恢复通话音量
                    }
                    speaker = bSpeaker;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean mute;

    public boolean isMute(){
        return mute;
    }

    /**
     * AudioManager.setMicrophoneMute mutes the device microphone as a whole; mute changes only
     * when that call does not throw.
     */
    public void setMute(boolean bMute){
        try{
            AudioManager audioManager =(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMicrophoneMute(bMute);
            mute = bMute;
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera(){
        // Switches the camera on the user's own presenter connection.
        if (rtcClientManage != null)
            rtcClientManage.switchCamera(userId);

    }

    /**
     * Retry record for one video connection: videoOk is set by ICE connected, and count is the
     * number of one-second timer ticks it has waited.
     */
    class VideoRec {
        String userId;
        boolean videoOk;
        int count;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public boolean isVideoOk() {
            return videoOk;
        }

        public void setVideoOk(boolean videoOk) {
            this.videoOk = videoOk;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    private Timer videoTimer;
    private TimerTask videoTask;
    private List<VideoRec> videoRecList;
    /**
     * Number of ticks, about ten seconds at the one-second period, an unconnected record may wait
     * before its connection is reopened.
     */
    private int maxCount = 10;

    /**
     * Creates the list lazily as a CopyOnWriteArrayList so the timer thread can iterate while
     * other threads add. Each call appends a new record even if one already exists for that user.
     */
    private void addVideoRecList(String otheruserId) {
        if (videoRecList == null)
            videoRecList = new CopyOnWriteArrayList<>();
        VideoRec videoRec = new VideoRec();
        videoRec.setUserId(otheruserId);
        videoRec.setVideoOk(false);
        videoRec.setCount(0);
        videoRecList.add(videoRec);
    }

    /**
     * Returns at once when a timer is already running, so one daemon timer serves every record;
     * the first tick runs immediately and then once a second. Exceptions are swallowed.
     */
    private void videoTimerOpen() {
        try {
            if (videoTimer != null) {
                return;
            }
            if (videoTimer == null) {
                videoTimer = new Timer(true);
                videoTask = new TimerTask() {
                    @Override
                    public void run() {
                        videoOpenDeal();
                    }
                };
                videoTimer.schedule(videoTask, 0, 1000);
            } else {
                videoTimer.cancel();
                videoTimer = null;
                videoTimer = new Timer(true);
                videoTask = null;
                videoTask = new TimerTask() {
                    @Override
                    public void run() {
                        videoOpenDeal();
                    }
                };
                videoTimer.schedule(videoTask, 0, 1000);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs on the Timer thread. Iterates a copy so the list can be edited; an unconnected record
     * under the limit is removed and appended again, moving it to the end with count + 1. Trace: a
     * record from 0 reaches 10 after ten ticks; on the eleventh it is dropped and openVideo builds
     * a new connection and adds a fresh record, while the running timer makes videoTimerOpen
     * return early. Connected records are dropped on the next tick.
     */
    private void videoOpenDeal() {
        List<VideoRec> temp;
        // An empty list stops the timer; the next openVideo starts a new one.
        if (videoRecList == null || videoRecList.size() == 0) {
            videoTimerClose();
            return;
        }
        temp = new ArrayList<>();
        for (VideoRec videoRec : videoRecList) {
            temp.add(videoRec);
        }
        for (VideoRec rec : temp) {
            if (rec.isVideoOk()) {
                videoRecList.remove(rec);
            } else {
                if (rec.getCount() < maxCount) {
                    videoRecList.remove(rec);
                    rec.setCount(rec.getCount() + 1);
                    videoRecList.add(rec);
                } else {
                    videoRecList.remove(rec);
                    openVideo(context, "videomany", rec.getUserId());
                }
            }
        }

    }

    private void videoTimerClose() {
        try {
            if (videoTimer != null) {
                videoTimer.cancel();
                videoTimer = null;
                videoTask = null;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Marks only the first record for this user. Relies on videoRecList existing, which openVideo
     * ensures through addVideoRecList before any connection is created.
     */
    private void videoConnected(String userid) {
        for (VideoRec rec : videoRecList) {
            if (rec.getUserId().equals(userid)) {
                rec.setVideoOk(true);
                break;
            }
        }
    }

    /**
     * The executor must exist before the WSClient, which receives it together with the event
     * handler.
     */
    private void setWsClient() {
        looperExecutor = new LooperExecutor();
        wsClient = new WSClient(looperExecutor, new OnWSChannelEvent());
    }

    /**
     * The connect runs on looperExecutor, not on the caller's thread.
     */
    private void wsConnect() {
        if (wsClient != null) {
            looperExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    wsClient.connect(meetRouter);
                }
            });
        }
    }

    /**
     * Each send is posted to looperExecutor, so sends run in the order they were posted.
     */
    private void wsSend(final String strSend) {
        if (wsClient != null) {
            looperExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    wsClient.send(strSend);
                }
            });
        }
    }

    /**
     * disconnect runs directly on the caller's thread, not through looperExecutor.
     */
    private void wsClose() {
        if (wsClient != null) {
            wsClient.disconnect(true);
        }

    }

    /**
     * webscoket监听事件
     */
    private final class OnWSChannelEvent implements WSClient.WebSocketChannelEvents {

        @Override
        public void onWebSocketMessage(String message) {
            // The message is handled before it is logged.
            messageReceiveDeal(message);
            Log.i(TAG,"--ws message"+message);
        }

        @Override
        public void onWebSocketClose() {
            Log.i(TAG,"--ws closed");
        }

        @Override
        public void onWebSocketError(String description) {
            Log.i(TAG,"--ws Error"+description);
        }
    }

    /**
     * 处理收到的消息
     */
    private void messageReceiveDeal(String message) {
        // Empty messages are ignored. Other messages are matched on "type" against WSCmdType
        // names; unknown types and error do nothing.
        if (AVStringUtil.isEmpty(message)) {
            return;
        }
        AVJson jMessage = new AVJson(message);
        String type = jMessage.getStr("type");
        // The new AVMember carries only the uid; addMember replaces any existing entry for that
        // uid, so its track and flags are lost.
        if (WSCrypto.WSCmdType.joinroom.toString().equals(type)) {
            WSCrypto.AVCmd avcmd = WSCrypto.AVCmd.parse(jMessage);
            AVMember avMember = new AVMember();
            avMember.setUid(avcmd.getSenderId());
            addMember(avMember);
            if (onMembersChangedListener != null) {
                onMembersChangedListener.onJoin(avMember);
            }

        } else if (WSCrypto.WSCmdType.quitroom.toString().equals(type)) {
            WSCrypto.AVCmd avcmd = WSCrypto.AVCmd.parse(jMessage);
            AVMember avMember = new AVMember();
            avMember.setUid(avcmd.getSenderId());
            removeMember(avcmd.getSenderId());
            if (onMembersChangedListener != null) {
                onMembersChangedListener.onLeave(avMember);
            }
        } else if (WSCrypto.WSCmdType.openaudio.toString().equals(type)) {
            WSCrypto.AVCmd avcmd = WSCrypto.AVCmd.parse(jMessage);
            AVMember avMember = new AVMember();
            avMember.setUid(avcmd.getSenderId());
            addMember(avMember);
            if (onAudioListener != null) {
                onAudioListener.onOpen(avMember);
            }
        } else if (WSCrypto.WSCmdType.closeaudio.toString().equals(type)) {
            WSCrypto.AVCmd avcmd = WSCrypto.AVCmd.parse(jMessage);
            AVMember avMember = new AVMember();
            avMember.setUid(avcmd.getSenderId());
            if (onAudioListener != null) {
                onAudioListener.onClose(avMember);
            }
        } else if (WSCrypto.WSCmdType.presenter.toString().equals(type)) {//展示人
            //获取SessionDescription结构信息
            String sdpDescription = jMessage.getStr("sessionbescription");
            // The presenter SDP is applied as an answer to the connection keyed by senderId.
            String senderId = jMessage.getStr("senderId");
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, sdpDescription);
            rtcClientManage.setRemoteDescription(sdp, senderId);
        } else if (WSCrypto.WSCmdType.presenterIceCandidate.toString().equals(type)) {//展示人与远端连接
            // The candidate is read from the nested iceCandidate object: sdpMid, sdpMLineIndex and
            // the candidate line.
            AVJson jcandidate = jMessage.get("iceCandidate");
            IceCandidate remoteIceCandidate = new IceCandidate(jcandidate.getStr("sdpMid"),
                    jcandidate.getInt("sdpMLineIndex"), jcandidate.getStr("candidate"));
            String senderId = jMessage.getStr("senderId");
            rtcClientManage.addRemoteIceCandidate(remoteIceCandidate, senderId);

        } else if (WSCrypto.WSCmdType.openVideo.toString().equals(type)) {
            // Another user has published video, so a viewer connection to them is opened, with its
            // own retry record.
            WSCrypto.AVCmd avcmd = WSCrypto.AVCmd.parse(jMessage);
            openVideo(context,"videomany", avcmd.getSenderId());
        } else if (WSCrypto.WSCmdType.closeVideo.toString().equals(type)) {
            WSCrypto.AVCmd avcmd = WSCrypto.AVCmd.parse(jMessage);
            closeVideo(avcmd.getSenderId());
        } else if (WSCrypto.WSCmdType.viewer.toString().equals(type)) {//接收人
            //获取SessionDescription结构信息
            String sdpDescription_s = jMessage.getStr("sessionbescription");
            // The viewer answer is keyed by otheruserId, not senderId, and is trimmed by
            // sdpReceiveDeal before it is applied.
            String sdpDescription = sdpReceiveDeal(sdpDescription_s);//删除sdp中多余参数
            String senderId = jMessage.getStr("otheruserId");
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, sdpDescription);
            rtcClientManage.setRemoteDescription(sdp, senderId);
        } else if (WSCrypto.WSCmdType.viewerIceCandidate.toString().equals(type)) {
            AVJson jcandidate = jMessage.get("iceCandidate");
            IceCandidate remoteIceCandidate = new IceCandidate(jcandidate.getStr("sdpMid"),
                    jcandidate.getInt("sdpMLineIndex"), jcandidate.getStr("candidate"));
            String otheruserId = jMessage.getStr("otheruserId");
            rtcClientManage.addRemoteIceCandidate(remoteIceCandidate, otheruserId);

        } else if (WSCrypto.WSCmdType.MemberStatusNotify.toString().equals(type)) {  //获取房间里其他成员的信息
            // For each listed member, video is opened first if videoStatu is true; then the member
            // is added and onJoin fires.
            List<AVJson> memberList = jMessage.getList("members");
            for (AVJson jMember : memberList) {
                boolean videoStatu = jMember.getBool("videoStatu");
                boolean audioStatu = jMember.getBool("audioStatu");
                String otherId = jMember.getStr("othermemberId");
                if (videoStatu) {
                    openVideo(context,"videomany", otherId);
                }
                AVMember avMember = new AVMember();
                avMember.setUid(otherId);
                addMember(avMember);
                // Setting the flags after addMember still updates the list, because the stored
                // entry is this same object.
                avMember.setVideoOpened(videoStatu);
                avMember.setAudioOpened(audioStatu);
                if (onMembersChangedListener != null) {
                    onMembersChangedListener.onJoin(avMember);
                }
            }
        } else if (WSCrypto.WSCmdType.error.toString().equals(type)) {

        }
    }

    /**
     * 关闭视频
     */
    private void closeVideo(String senderId) {
        // Queues the close of the peer connection for this user first. The listener is called only
        // if the user is in avMembers, and it receives the list entry with its track cleared.
        // senderId must be non-null.
        if (rtcClientManage != null) {
            rtcClientManage.closeClientFactory(senderId);
        }
        int index = -1;
        for (int i = 0; i < avMembers.size(); i++) {
            if (senderId.equals(avMembers.get(i).getUid())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            avMembers.get(index).setVideoTrack(null);
            avMembers.get(index).setVideoOpened(false);
            if (onVideoListener != null)
                onVideoListener.onClose(avMembers.get(index));
        }
    }

    /**
     * 添加成员
     */
    private synchronized void addMember(AVMember avMember) {
        // Linear search by uid; a match is replaced at the same index so the order is kept.
        // Example: [a, b, c] plus a new b gives [a, b', c]. avMember.getUid() must be non-null.
        int index = -1;
        for (int i = 0; i < avMembers.size(); i++) {
            if (avMember.getUid().equals(avMembers.get(i).getUid())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            avMembers.add(avMember);
        } else {
            avMembers.remove(index);
            avMembers.add(index, avMember);
        }
    }

    /**
     * 移除成员
     */
    private synchronized void removeMember(String senderId) {
        // Does nothing when the uid is absent; senderId must be non-null.
        int removeIndex = -1;
        for (int i = 0; i < avMembers.size(); i++) {
            if (senderId.equals(avMembers.get(i).getUid())) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex >= 0 && removeIndex < avMembers.size()) {
            avMembers.remove(removeIndex);
        }
    }

    /**
     * 发送加入房间
     */
    private void sendJoinRoom() {
        // All the group commands here go through WSCrypto.avCmd with the groupchat route, the
        // channelId and the user's own id, name and avatar; only the command type differs.
        String rs = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.joinroom.toString(), channelId, userId, name, avatar);
        wsSend(rs);
    }

    /**
     * 发送离开房间
     */
    private void sendLeaveRoom() {
        String rs = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.quitroom.toString(), channelId, userId, name, avatar);
        wsSend(rs);
    }

    /**
     * 发送开音频
     */
    private void sendOpenAudio() {
        String rs = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.openaudio.toString(), channelId, userId, name, avatar);
        wsSend(rs);
    }

    /**
     * 发送关音频
     */
    private void sendCloseAudio() {
        String rs = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.closeaudio.toString(), channelId, userId, name, avatar);
        wsSend(rs);
    }

    /**
     * 发送开视频
     */
    private void sendOpenVideo() {
        String rs = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.openVideo.toString(), channelId, userId, name, avatar);
        wsSend(rs);
    }

    /**
     * 发送关视频
     */
    private void sendCloseVideo() {
        String rs = WSCrypto.avCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.closeVideo.toString(), channelId, userId, name, avatar);
        wsSend(rs);
    }

    /**
     * 发送viewer
     */
    private void sendViewer(String otherId, String sdp) {
        // Like the SDP commands built in onLocalDescription, this carries the auth token along
        // with the SDP.
        String rs = WSCrypto.avVideoSdpCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.viewer.toString(), channelId, otherId, userId, sdp, token);
        wsSend(rs);
    }

    //视频事件回调接口实现
    private class PeerConnectionListener implements RtcClientManage.PeerConnectionEvents {

        /**
         * An otherId equal to the user's own id marks the presenter connection, so its offer goes
         * out as presenter. Any other id is a viewer connection, sent as viewer and naming that
         * user.
         */
        @Override
        public void onLocalDescription(SessionDescription sdp, String type, String otherId) {
            if (userId.equals(otherId)) {
                wsSend(WSCrypto.avVideoSdpCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.presenter.toString(), channelId, otherId, userId, sdp.description, token));
            } else {
                wsSend(WSCrypto.avVideoSdpCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.viewer.toString(), channelId, otherId, userId, sdp.description, token));
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate, String type, String otherId) {
            // Presenter candidates go out without a remote id; viewer candidates name the remote
            // user, who is matched on otheruserId when they come back.
            if (userId.equals(otherId)) {
                wsSend(WSCrypto.avIceCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.presenterIceCandidate.toString(), channelId, userId, candidate.sdpMLineIndex, candidate.sdp, candidate.sdpMid));
            } else {
                wsSend(WSCrypto.avIceOtherCmd(WSCrypto.WSRouteType.groupchat.toString(), WSCrypto.WSCmdType.viewerIceCandidate.toString(), channelId, otherId, userId, candidate.sdpMLineIndex, candidate.sdp, candidate.sdpMid));
            }
        }

        @Override
        public void onIceConnected(String type, String otherId) {
            // Marks the retry record as connected, so the next timer tick drops it instead of
            // reopening.
            videoConnected(otherId);
            Log.i(TAG,"onIceConnected");
        }

        @Override
        public void onIceCompleted(String type, String otherId) {
            // Only the presenter connection announces openVideo, so other users are told of the
            // local video after its ICE completes.
            if (userId.equals(otherId)) {
                sendOpenVideo();
            }
            Log.i(TAG,"onIceCompleted");
        }

        @Override
        public void onIceDisconnected(String type, String otherId) {
            Log.i(TAG,"onIceDisconnected");
        }

        @Override
        public void onPeerConnectionClosed(String type, String otherId) {
            Log.i(TAG,"onPeerConnectionClosed");
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports, String type, String otherId) {
            Log.i(TAG,"onPeerConnectionStatsReady");
        }

        @Override
        public void onPeerConnectionError(String description, String type, String otherId) {
            Log.i(TAG,"onPeerConnectionError");
        }

        @Override
        public void onTrack(VideoTrack track, String type, String otherId) {
            // Replaces any existing entry for this uid with one holding just the uid and track, so
            // audio/video flags set earlier are not carried over.
            AVMember avMember = new AVMember();
            avMember.setUid(otherId);
            avMember.setVideoTrack(track);
            addMember(avMember);
            if (onVideoListener != null) {
                onVideoListener.onOpen(avMember);
            }
            Log.i(TAG,"onTrack");
        }
    }

    /**
     * sdp处理
     */
    private String sdpReceiveDeal(String sdpDescription) {
        // Removes the text from the start of the VP8 rtpmap line up to, but not including, the VP9
        // rtpmap line, only when both are found with VP9 later. Example: "…a=rtpmap:100
        // VP8/90000\r\na=rtcp-fb:100 nack\r\na=rtpmap:101 VP9/90000…" becomes "…a=rtpmap:101
        // VP9/90000…". Otherwise the input comes back unchanged.
        String newsdpDescription = sdpDescription;
        String needDeletestart = "a=rtpmap:100 VP8/90000";
        String needDeleteend = "a=rtpmap:101 VP9/90000";
        int index1 = sdpDescription.indexOf(needDeletestart);
        int index2 = sdpDescription.indexOf(needDeleteend);
        if (index1 > -1 && index2 > index1) {
            newsdpDescription = sdpDescription.substring(0, index1) + sdpDescription.substring(index2, sdpDescription.length());
        }
        return newsdpDescription;
    }

    /**
     * pjsip事件回调接口实现
     */
    class PjsipBroadcastReceiver extends PJSIPAndroidBroadcastReceiver {

        /**
         * Kept per receiver instance; the receiver that openAudio registers after closeAudio starts
         * with it set again.
         */
        private boolean pjisfirst = true;

        @Override
        protected Context getReceiverContext() {
            return super.getReceiverContext();
        }

        @Override
        public void register(Context context) {
            super.register(context);
        }

        @Override
        public void unregister(Context context) {
            super.unregister(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onRegistration(String accountID,
                                   pjsip_status_code registrationStateCode) {
            super.onRegistration(accountID, registrationStateCode);
            Log.i(TAG,"--pjsip_status_code:"+registrationStateCode);
            // Only PJSIP_SC_OK acts; every other registration status is only logged.
            if (registrationStateCode.equals(pjsip_status_code.PJSIP_SC_OK)) {
                try {
                    // The account is looked up by the same userId and audio address given to
                    // PJSIPAccountData in openAudio; the call goes to "id" followed by the
                    // channelId.
                    PJSIPAndroidAccount pjsipAccount = PJSIPAndroid.get("sip:" + userId + "@" + audioServerAddr);

                    // Only one outgoing call is placed per openAudio; closeAudio drops it. A later
                    // successful registration reuses pjsipcall and only repeats the open-audio
                    // notice and the member update.
                    if (pjsipcall == null) {
                        pjsipcall = pjsipAccount.addOutgoingCall("id" + channelId);
                    }

                    sendOpenAudio();
                    // Adds the user's own uid-only entry, replacing any earlier one, before
                    // notifying the audio listener.
                    AVMember avMember = new AVMember();
                    avMember.setUid(userId);
                    addMember(avMember);
                    if (onAudioListener != null) {
                        onAudioListener.onOpen(avMember);
                    }
                    Log.i(TAG,"--sendOpenAudio");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onIncomingCall(String accountID, int callID,
                                   String displayName, String remoteUri) {

            super.onIncomingCall(accountID, callID, displayName, remoteUri);
        }

        @Override
        public void onCallState(String accountID, int callID,
                                pjsip_inv_state callStateCode) {
            super.onCallState(accountID, callID, callStateCode);
            Log.i(TAG,"--onCallState:"+callStateCode);
            // The first CONFIRMED state seen by this receiver switches the speakerphone on; later
            // confirmations leave it alone.
            if (callStateCode.equals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)) {
                if (pjisfirst) {
                    pjisfirst = false;
                    setSpeaker(true);
                }
            }
        }
    }


    /**
     * onJoin fires for joinroom messages and for each MemberStatusNotify entry; onLeave fires for
     * quitroom.
     */
    public interface OnMembersChangedListener {
        void onJoin(AVMember avMember);

        void onLeave(AVMember avMember);
    }

    /**
     * onOpen comes from onTrack with the new track, and onClose from closeVideo with the stored
     * entry.
     */
    public interface OnVideoListener {
        void onOpen(AVMember avMember);

        void onClose(AVMember avMember);

        void onError(int errorCode);
    }

    /**
     * onOpen comes from openaudio messages and from the user's own successful registration;
     * onClose comes from closeaudio messages.
     */
    public interface OnAudioListener {
        void onOpen(AVMember avMember);

        void onClose(AVMember avMember);

        void OnMute(AVMember avMember);

        void onError(int errorCode);
    }
}
