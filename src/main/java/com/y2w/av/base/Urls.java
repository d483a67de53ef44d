/*
 * Builds the meeting endpoint URLs once at class load by appending fixed paths to the configured
 * server base.
 */
package com.y2w.av.base;

import java.io.Serializable;

public class Urls implements Serializable {

    public static final String HOST_PORT = AVConfig.Host_Port;

    /**创建聊天室*/
    public static final String Av_Meeting_Create = HOST_PORT + "/v1/meetRooms/room";
    /**加入聊天室*/
    public static final String Av_Meeting_Join = HOST_PORT + "/v1/meetRooms/room/members/";
}
