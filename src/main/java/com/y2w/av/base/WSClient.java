/*
 * Holds one WebSocket signaling connection and turns its callbacks into WebSocketChannelEvents.
 * Incoming messages, closes and errors all go to events, and connect and send report failures
 * there too instead of throwing. Ordering depends on the shared LooperExecutor: a disconnect runs
 * only after every task queued before it, sends included.
 */
package com.y2w.av.base;

import com.y2w.av.rtc.LooperExecutor;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * WebSocket 信令连接。connect、send 由调用方放到 LooperExecutor 上执行，disconnect 自行排队，
 * 因此在它之前排队的消息先发送，再关闭连接。
 */
public class WSClient {

    public interface WebSocketChannelEvents {
        void onWebSocketMessage(String message);

        void onWebSocketClose();

        void onWebSocketError(String description);
    }

    private final LooperExecutor executor;
    private final WebSocketChannelEvents events;
    /**
     * This field is written by connect and read by send and by the disconnect task; the class
     * comment keeps all three on the executor thread.
     */
    private WebSocketClient ws;

    public WSClient(LooperExecutor executor, WebSocketChannelEvents events) {
        this.executor = executor;
        this.events = events;
    }

    /**
     * Blocks until the socket is open or has failed, so the sends queued after it find it open.
     */
    public void connect(String url) {
        try {
            // onOpen does nothing because connectBlocking below already waits for the open.
            ws = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String message) {
                    events.onWebSocketMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    events.onWebSocketClose();
                }

                @Override
                public void onError(Exception ex) {
                    events.onWebSocketError(ex.toString());
                }
            };
            // A failed handshake and a bad URI both end in onWebSocketError rather than in an
            // exception for the caller.
            ws.connectBlocking();
        } catch (Exception e) {
            events.onWebSocketError(e.toString());
        }
    }

    public void send(String message) {
        // Sending while closed or before connect drops the message and reports "not connected".
        if (ws != null && ws.isOpen()) {
            ws.send(message);
        } else {
            events.onWebSocketError("not connected");
        }
    }

    public void disconnect(final boolean waitForComplete) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If connect was never called, there is nothing to close.
                if (ws == null) {
                    return;
                }
                try {
                    if (waitForComplete) {
                        // closeBlocking waits for the close handshake to finish; close only starts
                        // it.
                        ws.closeBlocking();
                    } else {
                        ws.close();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the executor thread can still see it after
                    // the close wait is cut short.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }
}
