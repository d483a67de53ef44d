/*
 * Calls the meeting server's create and join endpoints off the calling thread and turns the JSON
 * reply into a Channel or a numeric error code. Both methods follow the same path. They check the
 * stored user id and token, POST userId and deviceType through AVHttpUtil on the network pool,
 * then read status and message from the reply. The identity fields are fixed at construction and
 * passed unchanged into Channel.parse, so a different user needs a new HttpClient.
 */
package com.y2w.av.base;

import android.content.Context;

import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.Channel;
import com.y2w.av.util.AVHttpUtil;
import com.y2w.av.util.AVStringUtil;
import com.y2w.av.util.AVThread;

import java.util.HashMap;
import java.util.Map;

public class HttpClient {

    private String uid;
    private String name;
    private String avatar;
    private Context context;
    private String token;

    /**
     * The context may be null if AVClient.init was not called first; it is stored as given and
     * only used when Channel.parse runs.
     */
    public HttpClient(Context context, String uid, String name, String avatar, String token){
        this.context = context;
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
        this.token = token;
    }

    /**
     * 创建聊天室
     */
    public void meetingCreate(final AVBack.Result<Channel> resultCallBack){
        // The callback is invoked from inside this Runnable, so it runs on the pool's thread
        // rather than the caller's.
        AVThread.getThreadPool().executeNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    // An empty uid or token sends no request and reports 103 instead.
                    if(!AVStringUtil.isEmpty(uid) && !AVStringUtil.isEmpty(token)){
                        Map<String,String> params = new HashMap<>();
                        params.put("userId", uid);
                        params.put("deviceType", AVConfig.Device_Type);
                        result = AVHttpUtil.post(token, Urls.Av_Meeting_Create, params);
                    }else{
                        resultCallBack.onError(103);
                        return;
                    }
                } catch (Exception e) {
                    // Any exception from the POST, including a network failure, maps to 101, and
                    // parsing is skipped.
                    resultCallBack.onError(101);
                    return;
                }

                AVJson reJson = new AVJson(result);
                String status = reJson.getStr("status");
                String message = reJson.getStr("message");
                // A reply counts as success when either status or message is absent. For example,
                // status "1" with a message yields 131, while status "0" or "-1" with a message
                // yields 133.
                if(AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)){
                    resultCallBack.onSuccess(Channel.parse(context, reJson, token, uid, name, avatar));
                }else{
                    int key = Integer.parseInt(status);
                    // Only a strictly positive status gives 131; zero and negative values both
                    // fall through to 133.
                    if(key > 0){
                        resultCallBack.onError(131);
                    }else{
                        resultCallBack.onError(133);
                    }
                }
            }
        });
    }

    /**
     * 加入聊天室
     */
    public void meetingJoin(final String roomId, final AVBack.Result<Channel> resultCallBack) {
        AVThread.getThreadPool().executeNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    // roomId is checked as well, so an empty id gives 103 before any request is
                    // made.
                    if(!AVStringUtil.isEmpty(uid) && !AVStringUtil.isEmpty(token) && !AVStringUtil.isEmpty(roomId)){
                        Map<String,String> params = new HashMap<>();
                        params.put("userId", uid);
                        params.put("deviceType", AVConfig.Device_Type);
                        // The room id becomes the last path segment, e.g. Av_Meeting_Join + "42"
                        // ends in /room/members/42.
                        result = AVHttpUtil.post(token, Urls.Av_Meeting_Join + roomId, params);
                    }else{
                        resultCallBack.onError(103);
                        return;
                    }
                } catch (Exception e) {
                    resultCallBack.onError(101);
                    return;
                }

                AVJson reJson = new AVJson(result);
                String status = reJson.getStr("status");
                String message = reJson.getStr("message");
                // Uses the same success test as meetingCreate: a missing status or message means
                // success.
                if(AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)){
                    resultCallBack.onSuccess(Channel.parse(context, reJson, token, uid, name, avatar));
                }else{
                    int key = Integer.parseInt(status);
                    if(key > 0){
                        resultCallBack.onError(131);
                    }else{
                        resultCallBack.onError(133);
                    }
                }
            }
        });
    }
}
