/*
 * Builds the JSON text of WebSocket signalling commands and parses incoming ones. Each builder
 * fills a fresh JSONObject with routetype, type, channelId and senderId plus its own payload, then
 * returns its string form. The ICE builders nest a candidate object from avIceCandidateCmd.
 * AVCmd.parse reads back only the base fields that avCmd writes.
 */
package com.y2w.av.model;

import com.y2w.av.base.AVJson;

import org.json.JSONObject;

public class WSCrypto {

    /**
     * Adds the sender's display name and avatar URL under senderName and senderAvatarUrl, the keys
     * AVCmd.parse reads back.
     */
    public static String avCmd(String routeType, String type, String channelId, String senderId, String name, String avatar){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routeType);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("senderId", senderId);
            jsonObject.put("senderName", name);
            jsonObject.put("senderAvatarUrl", avatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**发布视频流*/
    public static String avVideoCmd(String routeType, String type, String channelId, String senderId, String sessionDescription, String token){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routeType);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("senderId", senderId);
            // The SDP text goes under the key sessionbescription and the token under mytoken, both
            // as plain strings.
            jsonObject.put("sessionbescription", sessionDescription);
            jsonObject.put("mytoken", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**发送ice*/
    public static String avIceCmd(String routeType, String type, String channelId, String senderId, int sdpMLineIndex, String candidate, String sdpMid){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routeType);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("senderId", senderId);
            // The candidate is nested as an object, not a string, giving output such as
            // "iceCandidate":{"sdpMLineIndex":0,"candidate":"...","sdpMid":"..."}.
            jsonObject.put("iceCandidate", avIceCandidateCmd(sdpMLineIndex, candidate, sdpMid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**发送iceCandidate*/
    private static JSONObject avIceCandidateCmd(int sdpMLineIndex, String candidate, String sdpMid){
        JSONObject jsonObject = new JSONObject();
        try {
            // The index is stored as a JSON number, e.g. 0 for the first media line.
            jsonObject.put("sdpMLineIndex", sdpMLineIndex);
            jsonObject.put("candidate", candidate);
            jsonObject.put("sdpMid", sdpMid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**订阅方订阅视频*/
    public static String avVideoSdpCmd(String routeType, String type, String channelId, String otheruserId, String senderId, String sessionDescription, String token){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routeType);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("otheruserId", otheruserId);
            jsonObject.put("senderId", senderId);
            jsonObject.put("sessionbescription", sessionDescription);
            jsonObject.put("mytoken", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**订阅方发送ice给发布方*/
    public static String avIceOtherCmd(String routeType, String type, String channelId, String otherUserId, String senderId, int sdpMLineIndex, String candidate, String sdpMid){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("routetype", routeType);
            jsonObject.put("type", type);
            jsonObject.put("channelId", channelId);
            jsonObject.put("otheruserId", otherUserId);
            jsonObject.put("senderId", senderId);
            jsonObject.put("iceCandidate", avIceCandidateCmd(sdpMLineIndex, candidate, sdpMid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Constant names double as the type strings, so name() and valueOf must match them exactly,
     * including case, as in MemberStatusNotify. valueOf throws IllegalArgumentException for an
     * unknown type.
     */
    public static enum WSCmdType{
        /**入会*/
        joinroom,
        /**退会*/
        quitroom,
        /**发布方打开音频*/
        openaudio,
        /**发布方关闭音频*/
        closeaudio,
        /**发布方offer*/
        presenter,
        /**发布方ice*/
        presenterIceCandidate,
        /**订阅方打开视频*/
        openVideo,
        /**订阅方关闭视频*/
        closeVideo,
        /**订阅方发送offer*/
        viewer,
        /**订阅方send a ice to notify a sender*/
        viewerIceCandidate,
        /**通知成员状态变更*/
        MemberStatusNotify,
        /**收到服务器端的错误信息*/
        error
    }

    /**
     * The single constant's name, groupchat, is the value that goes under routetype.
     */
    public static enum WSRouteType {
        groupchat
    }

    /**
     * Gives a view of a received command limited to the base fields. SDP, token, ICE and
     * otheruserId payloads are not captured here.
     */
    public static class AVCmd {

        String routeType;
        String type;
        String channelId;
        String senderId;
        private String name;
        private String avatar;

        /**
         * Copies the six base keys into a new AVCmd through its setters. A key missing from the
         * message leaves whatever AVJson.getStr returns for it.
         */
        public static AVCmd parse(AVJson j){
            AVCmd cmd = new AVCmd();
            cmd.setRouteType(j.getStr("routetype"));
            cmd.setType(j.getStr("type"));
            cmd.setChannelId(j.getStr("channelId"));
            cmd.setSenderId(j.getStr("senderId"));
            cmd.setName(j.getStr("senderName"));
            cmd.setAvatar(j.getStr("senderAvatarUrl"));
            return cmd;
        }

        public String getRouteType() {
            return routeType;
        }

        public void setRouteType(String routeType) {
            this.routeType = routeType;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getSenderId() {
            return senderId;
        }

        public void setSenderId(String senderId) {
            this.senderId = senderId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }

}
