/*
 * Checks the codes that Meeting.call returns when channel creation fails on the server side. A
 * loopback HttpServer answers every path with HTTP 500 and a JSON error body, and the call must
 * give 133. Once that server is stopped, the call must give 101.
 */
package com.y2w.av;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channel creation's server-side errors, against a server that only fails. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

    @Test
    public void serverFailuresGiveErrorCodes() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the address is built,
        // so the test never collides with another listener; a backlog of 0 takes the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"status\":0,\"message\":\"server busy\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The property holds only this run's port, so the following call reaches the failing
        // server.
        System.setProperty("av.host_port", "http://127.0.0.1:" + server.getAddress().getPort());
        assertEquals(133, Meeting.call("user", "token", null));
        // stop(0) closes the listener at once, so the second call finds nothing on that port and
        // must come back with the other code.
        server.stop(0);
        assertEquals(101, Meeting.call("user", "token", null));
    }
}
