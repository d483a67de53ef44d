/*
 * Acts as the public entry point. init stores an application Context statically, and each instance
 * wraps an HttpClient bound to one user's identity and token. init must run before construction,
 * because the constructor copies _context into the HttpClient at that moment.
 */
package com.y2w.av.lib;

import android.content.Context;

import com.y2w.av.base.HttpClient;

public class AVClient {

    private static Context _context;
    private String uid, name, avatar, token;
    private HttpClient httpClient;

    public AVClient(String uid, String name, String avatar, String token){
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
        this.token = token;

        this.httpClient = new HttpClient(_context, this.uid, this.name, this.avatar, this.token);
    }

    public static void init(Context context){
        _context = context;
    }

    public void createChannel(AVBack.Result<Channel> result){
        httpClient.meetingCreate(result);
    }

    public void getChannel(String channelId, AVBack.Result<Channel> result){
        httpClient.meetingJoin(channelId, result);
    }
}
