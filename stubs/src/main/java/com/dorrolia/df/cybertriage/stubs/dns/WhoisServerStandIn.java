/*
 * Stand-in for the WHOIS servers (TCP port 43: the registries' <tld>.whois-servers.net, the
 * registrars they refer to, whois.internic.net) that com.dorrolia.df.cybertriage.utils.DNSUtils
 * queries for the host details pane. The real servers are outside and cannot be reached here.
 * This one listens on 127.0.0.1 and answers only from the records of the file it is given.
 */
package com.dorrolia.df.cybertriage.stubs.dns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * In the records file a line "[query]" starts the answer given to that query (compared without
 * case) and the lines up to the next such line are the answer, e.g. "[=example.com]" for the
 * registry's query, whose answer names the registrar's "Whois Server:", and "[example.com]" for
 * the registrar's. Lines before the first "[query]" are comments. A query without a record is
 * answered 'No match for "QUERY".'. One query per connection, as the protocol has it.
 */
public class WhoisServerStandIn implements AutoCloseable {

    private final Map<String, StringBuilder> answers = new HashMap<>();
    private final ServerSocket serverSocket;

    /**
     * @param port 0 for any free port
     */
    public WhoisServerStandIn(Path recordsFile, int port) throws IOException {
        StringBuilder answer = null;
        for (String line : Files.readAllLines(recordsFile, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.matches("\\[.+\\]")) {
                answer = new StringBuilder();
                answers.put(trimmed.substring(1, trimmed.length() - 1).toLowerCase(Locale.ROOT), answer);
            } else if (answer != null) {
                answer.append(line).append("\r\n");
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "whois stand-in").start();
    }

    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                String query = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // The query is matched only as exact text against the file's keys, ignoring case
                // and outer spaces, while real WHOIS servers parse the query and look the name up;
                // a connection closed before any line gives a null query, which becomes the key
                // "null".
                StringBuilder record = answers.get(String.valueOf(query).trim().toLowerCase(Locale.ROOT));
                String answer = record != null ? record.toString() : "No match for \"" + String.valueOf(query).trim().toUpperCase(Locale.ROOT) + "\".\r\n";
                System.out.println("WHOIS " + query + (record != null ? "" : " (no match)"));
                socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                if (!serverSocket.isClosed()) {
                    System.err.println("WHOIS stand-in: " + ex);
                }
            }
        }
    }

    /**
     * Arguments: port, records file.
     */
    public static void main(String[] args) throws IOException {
        WhoisServerStandIn whois = new WhoisServerStandIn(Path.of(args[1]), Integer.parseInt(args[0]));
        System.out.println("WHOIS stand-in at " + whois.getHost() + " port " + whois.getPort());
    }
}
