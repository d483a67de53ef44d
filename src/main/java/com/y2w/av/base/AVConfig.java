/*
 * Holds fixed connection constants: the server base URL, read once at class load, plus a token
 * prefix and the device type that requests send.
 */
package com.y2w.av.base;

public class AVConfig {

    public static final String WS_Host = "203.0.113.10";
    public static final String WS_Port = "80";
    /** 会议服务器地址，可由系统属性 av.host_port 指定 */
    public static final String Host_Port = System.getProperty("av.host_port", "http://203.0.113.10:80");
    public static final String Token_Prefix = "Bearer ";
    public static final String Device_Type = "Android";
}
