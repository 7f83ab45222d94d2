/*
 * Runs as a JavaFX Task that sends JSON lines to a server over TLS, reading them either from a
 * file, optionally decrypted with a password, or from a stream passed in. call picks the source
 * and hands it to transmitJSON. transmitJSON opens the socket, handshakes, waits for CT_AGENT_RUN,
 * sends the session id and checks for CT_SESSION_OK before writing each JSON line, then sends
 * CT_SOCKET_END_OF_DATA and reads the exit reply. Cancellation stops the line loop and skips the
 * end-of-data exchange, whether it comes from outside or from input that ends on a line not
 * closing with a brace.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.utils.StreamHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import javafx.concurrent.Task;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams JSON lines over a TLS socket to a server, following a simple
 * line-based session protocol.
 */
public class SecureJSONStreamer extends Task<Void> implements CancellableTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureJSONStreamer.class);
    /**
     * Session announcement format; with collectionId 42 it yields "CT_SESSION_ID = 42".
     */
    private final String CT_SESSION_ID = "CT_SESSION_ID = %s";

    private final int portNumber;
    private final String serverHostName;
    private final Long collectionId;
    private final String jsonFilePath;
    private final String jsonFilePassword;
    /**
     * Set only by the stream constructor; the file constructors leave it null, and call then reads
     * jsonFilePath instead.
     */
    private InputStream inputStream;
    private final SessionActivity sessionActivity;

    public SecureJSONStreamer(int portNumber, String serverHostName, Long collectionId, String jsonFilePath) {
        this(portNumber, serverHostName, collectionId, jsonFilePath, null);
    }

    /**
     * A non-null password makes call read the file through StreamHelper.getDecryptedStream; with
     * null the file is read as is.
     */
    public SecureJSONStreamer(int portNumber, String serverHostName, Long collectionId, String jsonFilePath, String password) {
        this.portNumber = portNumber;
        this.serverHostName = serverHostName;
        this.collectionId = collectionId;
        this.jsonFilePath = jsonFilePath;
        this.jsonFilePassword = password;
        this.sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.JSON_STREAMING, this);
    }

    /**
     * Stream mode: jsonFilePath stays null, and that null is what makes call use inputStream.
     */
    public SecureJSONStreamer(int portNumber, String serverHostName, Long collectionId, InputStream inputStream) {
        this.portNumber = portNumber;
        this.serverHostName = serverHostName;
        this.collectionId = collectionId;
        this.jsonFilePath = null;
        this.jsonFilePassword = null;
        this.inputStream = inputStream;
        this.sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.JSON_STREAMING, this);
    }

    @Override
    protected Void call() throws Exception {

        // Exceptions from opening or decrypting the file happen outside the try below and leave
        // call, so the task fails; errors during transmission are only logged, and the task then
        // ends normally.
        if (null != jsonFilePath) {

            File file = new File(jsonFilePath);
            // A missing file is only logged, and the task returns without contacting the server.
            if (file.exists()) {

                InputStream fileInputStream = null;
                if (jsonFilePassword != null) {
                    fileInputStream = StreamHelper.getDecryptedStream(jsonFilePath, jsonFilePassword);
                } else {
                    fileInputStream = new FileInputStream(file);
                }

                try {
                    transmitJSON(fileInputStream);
                } catch (Exception e) {
                    LOGGER.error("JSON Streaming Error", e);
                } finally {
                    // The opened file stream is closed here whether or not transmission succeeded;
                    // in stream mode call does not close inputStream itself.
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                }

            } else {
                LOGGER.error("File Not found. Aborting ");
            }

        } else {
            try {
                transmitJSON(inputStream);
            } catch (Exception e) {
                LOGGER.error("JSON Streaming Error", e);
            }
        }

        return null;
    }

    private void transmitJSON(InputStream stream) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {
        InputStream iStream = StreamHelper.getDecompressedStream(stream);
        boolean compressed = false;
        if (iStream instanceof GZIPInputStream) {
            compressed = true;
        }

        // The trust strategy lets the handshake accept a self-signed server certificate, and a new
        // context is built for every transmission.
        SSLContext sslContext = SSLContextBuilder.create().loadTrustMaterial(new TrustSelfSignedStrategy()).build();
        SSLSocketFactory factory = sslContext.getSocketFactory();

        try (SSLSocket socket = (SSLSocket) factory.createSocket(serverHostName, portNumber);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                BufferedReader json = new BufferedReader(new InputStreamReader(iStream, StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), 16384));) {

            // Handshaking explicitly makes certificate or TLS failures surface here as an
            // IOException, caught below, before any protocol line is read.
            socket.startHandshake();

            // PROTOCOL CT_AGENT_RUN
            String line = in.readLine();
            // The server speaks first; any other first line, including null at end of stream,
            // aborts with IllegalStateException, which transmitJSON does not catch and call logs.
            if (!"CT_AGENT_RUN".equals(line)) {
                throw new IllegalStateException("Protocol Error - Expected CT_AGENT_RUN");
            }

            // PROTOCOL CT_SESSION_ID = {ID}
            String sessionCmd = String.format(CT_SESSION_ID, collectionId);
            out.println(sessionCmd);
            out.flush(); // FORCE VALUE TO WIRE 
            // PrintWriter never throws on write errors, so checkError, which also flushes, is the
            // only way a dead connection shows up before the code waits for the reply.
            boolean checkError = out.checkError();
            if (checkError) {
                throw new IOException("Print writer - error was raised and swallowed..");
            }

            String sessionStatus = in.readLine();
            // Only a prefix match is needed, so text after CT_SESSION_OK is ignored; any other
            // reply aborts before any JSON is sent.
            if (!sessionStatus.startsWith("CT_SESSION_OK")) {
                throw new IllegalStateException("Server Error - Couldn't create collection " + sessionStatus);
            }

            // PROTOCOL {JSON DATA}
            String jsonLine = json.readLine();
            // Holds the last character of the most recent non-empty line; empty lines leave it
            // unchanged, so trailing blank lines cannot hide a truncated final record.
            String prevLineEnd = null;
            while (jsonLine != null && !isCancelled()) {
                out.println(jsonLine);
                if (!jsonLine.isEmpty()) {
                    prevLineEnd = jsonLine.substring(jsonLine.length() - 1);
                }
                jsonLine = json.readLine();
                // Checked as soon as input ends: if the last non-empty line was {"a":1, its last
                // character is 1 rather than a closing brace, so the task is cancelled; that line
                // has already been written, but the end-of-data marker will not be sent.
                if (Objects.isNull(jsonLine) && Objects.nonNull(prevLineEnd) && !prevLineEnd.endsWith("}")) {
                    LOGGER.error("Found invalid JSON line. The JSON file may be incomplete or corrupted. Cancelling streaming...");
                    cancelTask();
                }
            }

            // On cancellation the socket closes without CT_SOCKET_END_OF_DATA; lines still held in
            // the 16384-character writer are flushed first, because try-with-resources closes out
            // before the socket.
            if (!isCancelled()) { 
                // PROTOCOL CT_SOCKET_END_OF_DATA
                LOGGER.info("JSON Transmission complete, waiting to terminate...");
                out.println("CT_SOCKET_END_OF_DATA");
                out.flush(); // FORCE VALUE TO WIRE

                // PROTOCOL CT_AGENT_EXIT
                String exitCommand = in.readLine();
                assert ("CT_AGENT_EXIT".equals(exitCommand));
                LOGGER.info("JSON Streaming complete");
            }
        } catch (IOException ex) {
            LOGGER.error("JSON Streaming Error", ex);
        }
    }
    
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        LOGGER.info("Secure JSON Streamer cancelled. ");
        return super.cancel(mayInterruptIfRunning);
    }

    public Long getCollectionId() {
        return collectionId;
    }

    @Override
    public void cancelTask() {
        // Implements CancellableTask by calling cancel(true), so the log line in cancel and the
        // Task state change happen on both paths.
        cancel(true);
    }

}
