package com.y2w.av.base;

public class AVConfig {

    public static final String WS_Host = "203.0.113.10";
    public static final String WS_Port = "80";
    public static final String Host_Port = "http://203.0.113.10:80";
    public static final String Token_Prefix = "Bearer ";
    public static final String Device_Type = "Android";
}
