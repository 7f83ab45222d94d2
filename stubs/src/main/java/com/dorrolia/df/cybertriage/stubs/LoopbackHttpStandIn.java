/*
 * Common part of the stand-ins in stubs/ that replace outside HTTP services (the malware scan
 * service, the sandbox, the DNS-over-HTTPS resolver, the vendor's cloud): the JDK's HTTP server on
 * 127.0.0.1 and a JSON response writer.
 */
package com.dorrolia.df.cybertriage.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public abstract class LoopbackHttpStandIn implements AutoCloseable {

    /**
     * Made here; a stand-in adds its contexts and starts it.
     */
    protected final HttpServer server;

    /**
     * @param port 0 for any free port
     */
    protected LoopbackHttpStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    /**
     * Base URL to hand to the client, e.g. through its URL system property.
     */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Sends the answer and logs the call, without its query string, to standard output.
     */
    protected static void send(HttpExchange exchange, int status, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
