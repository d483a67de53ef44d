// Stand-in for the meeting server (the real one cannot be had): one small program on loopback
// ports, started in-process, with real state and no canned replies.
// - HTTP API: create a room, join a room by id; both need a bearer token.
// - WebSocket signaling (meetRouter): keeps the members of each room and routes their commands;
//   as the media server, it answers presenter and viewer offers itself, and answers each ICE
//   candidate line ("candidate:...") with one of its own.
// - SIP over TCP (audioServerAddr:audioServerPort): REGISTER with a digest of the bearer token
//   that the user came with; INVITE to id<roomId> of an existing room.
package meetingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeetingServer {

    private static final String ROOM_PATH = "/v1/meetRooms/room";
    private static final String MEMBERS_PATH = ROOM_PATH + "/members/";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private static class Member {
        final WebSocket socket;
        final String uid;
        final Map<String, Member> room;
        boolean audio;
        boolean video;
        boolean sendsVideo;

        Member(WebSocket socket, String uid, Map<String, Member> room) {
            this.socket = socket;
            this.uid = uid;
            this.room = room;
        }
    }

    /** Room id to its members by user id. */
    private final Map<String, Map<String, Member>> rooms = new ConcurrentHashMap<>();
    /** User id to the bearer token it last came with: its SIP password. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private int lastRoomId = 1000;
    private HttpServer http;
    private Signaling signaling;
    private ServerSocket sip;

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext(ROOM_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleHttp(exchange);
            }
        });
        http.start();
        signaling = new Signaling();
        signaling.start();
        signaling.started.await();
        sip = new ServerSocket(0, 50, LOOPBACK);
        new Thread(new Runnable() {
            @Override
            public void run() {
                acceptSip();
            }
        }, "sip").start();
    }

    /** The address to give the library as its server (the av.host_port property). */
    public String getUrl() {
        return "http://" + LOOPBACK.getHostAddress() + ":" + http.getAddress().getPort();
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        String roomId = null;
        JSONObject reply = new JSONObject();
        int code = 200;
        try {
            String userId = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()).optString("userId");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                code = 401;
            } else if (path.equals(ROOM_PATH)) {
                synchronized (this) {
                    roomId = String.valueOf(++lastRoomId);
                }
                rooms.put(roomId, new LinkedHashMap<String, Member>());
            } else if (path.startsWith(MEMBERS_PATH) && rooms.containsKey(path.substring(MEMBERS_PATH.length()))) {
                roomId = path.substring(MEMBERS_PATH.length());
            } else {
                code = 404;
            }
            if (code == 200) {
                String token = auth.substring(7);
                tokens.put(userId, token);
                reply.put("channelId", roomId).put("audioServerAddr", "localhost")
                        .put("audioServerPort", String.valueOf(sip.getLocalPort())).put("audioServerPassword", token)
                        .put("stunServerAddr", "localhost").put("stunServerPort", "3478")
                        .put("turnServerAddr", "localhost").put("turnServerPort", "3478")
                        .put("turnServerUser", userId).put("turnServerPassword", token)
                        .put("meetRouter", "ws://" + LOOPBACK.getHostAddress() + ":" + signaling.getPort());
            } else {
                reply.put("status", code).put("message", code == 401 ? "missing bearer token" : "no such room");
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private class Signaling extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Signaling() {
            super(new InetSocketAddress(LOOPBACK, 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        /** A member whose socket closes without quitroom leaves too. */
        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Member member = conn.getAttachment();
            if (member != null) {
                try {
                    leave(member, new JSONObject().put("type", "quitroom").put("senderId", member.uid));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                route(conn, new JSONObject(message));
            } catch (JSONException e) {
                conn.send("{\"type\":\"error\",\"message\":\"bad message\"}");
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }

    private synchronized void route(WebSocket conn, JSONObject message) throws JSONException {
        String type = message.optString("type");
        Member member = conn.getAttachment();
        if (type.equals("joinroom")) {
            Map<String, Member> room = rooms.get(message.optString("channelId"));
            if (room == null) {
                conn.send(error("no such room"));
                return;
            }
            member = new Member(conn, message.optString("senderId"), room);
            conn.setAttachment(member);
            JSONArray others = new JSONArray();
            for (Member other : room.values()) {
                others.put(new JSONObject().put("othermemberId", other.uid)
                        .put("videoStatu", other.video).put("audioStatu", other.audio));
            }
            forward(member, message);
            room.put(member.uid, member);
            conn.send(new JSONObject().put("type", "MemberStatusNotify")
                    .put("channelId", message.optString("channelId")).put("members", others).toString());
            return;
        }
        if (member == null) {
            conn.send(error("join a room first"));
            return;
        }
        if (type.equals("quitroom")) {
            conn.setAttachment(null);
            leave(member, message);
        } else if (type.equals("openaudio") || type.equals("closeaudio")) {
            member.audio = type.equals("openaudio");
            forward(member, message);
        } else if (type.equals("openVideo") || type.equals("closeVideo")) {
            member.video = type.equals("openVideo");
            member.sendsVideo = member.sendsVideo && member.video;
            forward(member, message);
        } else if (type.equals("presenter")) {
            String offer = message.optString("sessionbescription");
            member.sendsVideo = offer.contains("a=msid:");
            answer(member, "senderId", member.uid, answer(offer, null));
        } else if (type.equals("viewer")) {
            Member publisher = member.room.get(message.optString("otheruserId"));
            if (publisher == null || !publisher.sendsVideo) {
                conn.send(error("no video from " + message.optString("otheruserId")));
            } else {
                answer(member, "otheruserId", publisher.uid,
                        answer(message.optString("sessionbescription"), publisher.uid + " " + publisher.uid + "v0"));
            }
        } else if (type.equals("presenterIceCandidate") || type.equals("viewerIceCandidate")) {
            JSONObject candidate = message.optJSONObject("iceCandidate");
            if (candidate == null || !candidate.optString("candidate").startsWith("candidate:")) {
                conn.send(error("bad candidate " + candidate));
            } else {
                String key = type.equals("presenterIceCandidate") ? "senderId" : "otheruserId";
                conn.send(new JSONObject().put("type", type).put(key, message.optString(key))
                        .put("iceCandidate", new JSONObject().put("sdpMid", "video").put("sdpMLineIndex", 0)
                                .put("candidate", "candidate:1 1 udp 2122260223 " + LOOPBACK.getHostAddress() + " "
                                        + signaling.getPort() + " typ host")).toString());
            }
        } else {
            conn.send(error("unknown command " + type));
        }
    }

    private synchronized void leave(Member member, JSONObject message) {
        if (member.room.remove(member.uid) == member) {
            forward(member, message);
        }
    }

    private void forward(Member from, JSONObject message) {
        for (Member other : from.room.values()) {
            if (other != from && other.socket.isOpen()) {
                other.socket.send(message.toString());
            }
        }
    }

    /** Sends the answer to an offer, keyed by the publisher. */
    private void answer(Member to, String key, String publisher, String sdp) throws JSONException {
        to.socket.send(new JSONObject().put("type", key.equals("senderId") ? "presenter" : "viewer")
                .put(key, publisher).put("sessionbescription", sdp).toString());
    }

    /** The offer with its direction turned; msid, when given, makes the answer send that stream. */
    private static String answer(String offer, String msid) {
        StringBuilder sdp = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            } else if (line.equals("a=recvonly")) {
                line = "a=sendonly";
            }
            if (!line.startsWith("a=msid:")) {
                sdp.append(line).append("\r\n");
            }
        }
        return msid == null ? sdp.toString() : sdp.append("a=msid:").append(msid).append("\r\n").toString();
    }

    private static String error(String message) {
        return "{\"type\":\"error\",\"message\":" + JSONObject.quote(message) + "}";
    }

    private void acceptSip() {
        while (!sip.isClosed()) {
            try {
                final Socket socket = sip.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serveSip(socket);
                    }
                }, "sip-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One SIP connection: the user it registers, then its calls. */
    private void serveSip(Socket socket) {
        String nonce = UUID.randomUUID().toString();
        String realm = LOOPBACK.getHostAddress();
        String user = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Map<String, String> request;
            while (!(request = readSip(in)).isEmpty()) {
                String[] line = request.get("").split(" ");
                String status = "405 Method Not Allowed";
                String header = "";
                if (line[0].equals("REGISTER")) {
                    Map<String, String> auth = new HashMap<>();
                    Matcher param = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(request.get("authorization")));
                    while (param.find()) {
                        auth.put(param.group(1), param.group(2));
                    }
                    String token = tokens.get(String.valueOf(auth.get("username")));
                    if (!request.containsKey("authorization")) {
                        status = "401 Unauthorized";
                        header = "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\"\r\n";
                    } else if (token != null && md5(md5(auth.get("username") + ":" + realm + ":" + token) + ":" + nonce
                            + ":" + md5("REGISTER:" + line[1])).equals(auth.get("response"))) {
                        status = "200 OK";
                        user = auth.get("username");
                    } else {
                        status = "403 Forbidden";
                    }
                } else if (line[0].equals("INVITE")) {
                    Matcher callee = Pattern.compile("sip:id([^@]*)@").matcher(line[1]);
                    status = user != null && callee.find() && rooms.containsKey(callee.group(1)) ? "200 OK" : "404 Not Found";
                } else if (line[0].equals("ACK")) {
                    continue;
                }
                socket.getOutputStream().write(("SIP/2.0 " + status + "\r\n" + header + "CSeq: " + request.get("cseq")
                        + "\r\nContent-Length: 0\r\n\r\n").getBytes("UTF-8"));
            }
            socket.close();
        } catch (Exception e) {
            // the connection ends with the client
        }
    }

    private static Map<String, String> readSip(BufferedReader in) throws IOException {
        Map<String, String> message = new HashMap<>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            message.put(message.isEmpty() ? "" : line.substring(0, colon).trim().toLowerCase(),
                    message.isEmpty() ? line : line.substring(colon + 1).trim());
        }
        return message;
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
