/*
 * Defines Result, through which asynchronous calls hand back either a value or an integer error
 * code.
 */
package com.y2w.av.lib;

/**
 * 异步调用的结果回调
 */
public class AVBack {

    public interface Result<T> {
        void onSuccess(T t);

        void onError(int code);
    }
}
