// Stand-in for WebRTC's DataChannel: the type only; the stand-in connection opens no data channels.
package org.webrtc;

/**
 * Has none of WebRTC's DataChannel methods.
 */
public class DataChannel {
}
