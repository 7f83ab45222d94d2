/*
 * Handles one remote collection-tool connection as a JavaFX Task. It sends the run command and
 * reads a first header line, which either names an existing collection or carries a key, host and
 * optional incident name for a new one. It then checks disk space and collection state and replies
 * with an OK or error line. The decompressed socket bytes are teed into a file stream, so the same
 * data is either parsed live into the database or only written to disk. Failures record a critical
 * session error and mark the collection as errored. Every path ends in shutdown, which tells the
 * agent to exit and closes the readers and sockets.
 */
package com.dorrolia.df.cybertriage.server;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.CollectionDataSource;
import com.dorrolia.df.cybertriage.core.CollectionDataaccessService;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.batching.CollectionReceivedServerEvent;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.NewRemoteCollectionEvent;
import com.dorrolia.df.cybertriage.core.ingest.StreamingJSONParser;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.StreamHelper;
import com.dorrolia.df.cybertriage.utils.SwitchedOutputStream;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.Observable;
import javafx.concurrent.Task;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs on a worker thread through call(), and is also registered with SessionTasksAdmin so the UI
 * can cancel it through cancelTask().
 */
public class RequestHandler extends Task<Void> implements CancellableTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestHandler.class);
    private final Socket clientSocket;
    /**
     * Line-based protocol tokens. SESSION_OK and SESSION_ERROR are sent with free text appended on
     * the same line, while CT_SESSION_ID and CT_SESSION_KEY are prefixes expected at the start of
     * the agent's first line.
     */
    private static final String RUN_AGENT = "CT_AGENT_RUN";
    private static final String EXIT_AGENT = "CT_AGENT_EXIT";
    private static final String SESSION_OK = "CT_SESSION_OK";
    private static final String SESSION_ERROR = "CT_SESSION_ERROR";
    private static final String CT_SESSION_ID = "CT_SESSION_ID";
    private static final String CT_SESSION_KEY = "CT_SESSION_KEY";
    private static final String END_OF_DATA = "CT_SOCKET_END_OF_DATA";
    private static final String AGENT_WAIT = "CT_AGENT_WAIT";
    private long timestamp;
    private String hostName;
    private SessionActivity sessionActivity;
    /**
     * Set by cancel before the sockets are closed, so that the I/O exceptions this causes in
     * call() are not recorded as session errors.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Set only when the live-parsing path is chosen.
     */
    private final AtomicBoolean realtimeProcessing = new AtomicBoolean(false); 
    /**
     * When positive, this id is used in place of whatever id the agent sends in a CT_SESSION_ID
     * header.
     */
    private final Long collectionId;
    private final ServerSocket serverSocket;
    /**
     * Whether shutdown also closes the listening server socket, not just this client's socket.
     */
    private final boolean closeServerSocket;
    /**
     * The reader is shared by getSessionId and both streaming paths. Once live parsing starts,
     * jsonReader wraps it, so the close logic closes whichever wrapper is outermost.
     */
    private BufferedReader socketInputStreamReader = null;
    private JsonReader jsonReader = null;
    private Long currentCollectionId = null;
    private StreamingJSONParser jsonParser = null;
    private PrintWriter socketStreamWriter = null;
    private CollectionDataSource datasource;
    private final CollectionDataaccessService collDataAccessSvc;

    RequestHandler(ServerSocket serverSocket, Socket clientSocket, Long collectionId, boolean closeServerSocket) {
        this.serverSocket = serverSocket;
        this.clientSocket = clientSocket;
        this.collectionId = collectionId;
        this.closeServerSocket = closeServerSocket;
        // Each handler builds its own data access service on the system database provider.
        collDataAccessSvc = new CollectionDataaccessService(CoreDatabaseProvider.get().getSystemDdProvider());
    }
    
    /**
     * Does only enough of the handshake to deliver an error: it sends RUN_AGENT, discards one
     * reply line, sends SESSION_ERROR with the message, and always sends EXIT_AGENT and closes.
     * Unlike call, it reads the raw socket stream without decompression.
     */
    public void rejectConnection(String message) {
        try {
            LOGGER.info("Starting collection from remote collection tool.");
            LOGGER.info("Client Connected from :- {}", clientSocket.getRemoteSocketAddress());

            socketStreamWriter = new PrintWriter(clientSocket.getOutputStream(), true);
            socketInputStreamReader
                    = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
            sendCommand(RUN_AGENT);
            // The agent's header line is read and ignored, so the error reply comes after the
            // agent has spoken, just as in the normal handshake.
            socketInputStreamReader.readLine();
            sendCommand(SESSION_ERROR + message);
        } catch (IOException ex) {
            // Report error
            LOGGER.error("Connection error - exiting ingest", ex);
        } finally {
            sendCommand(EXIT_AGENT);
            socketStreamWriter.close();
            try {
                // Closing the JsonReader also closes the reader it wraps, so only the outermost
                // one needs closing.
                if(jsonReader != null){
                    jsonReader.close();
                } else if(socketInputStreamReader != null){
                    socketInputStreamReader.close();
                }
                
                clientSocket.close();
                // The server socket is closed only when this handler owns it, and only if it is
                // still open.
                if (closeServerSocket && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException ex) {
            }
        }        
    }
    
    @Override
    public Void call() {
        // Sink for the tee below. It is pointed at the data source file only after the collection
        // has been validated and its data source created.
        SwitchedOutputStream switchedOutputStream = new SwitchedOutputStream();
        try {
            LOGGER.info("Starting collection from remote collection tool.");
            LOGGER.info("Client Connected from :- {}", clientSocket.getRemoteSocketAddress());
            clientSocket.setKeepAlive(true); 
            socketStreamWriter = new PrintWriter(clientSocket.getOutputStream(), true);
            // The agent sends its header only after receiving RUN_AGENT, so this must be sent
            // before any read.
            sendCommand(RUN_AGENT);
            
            // Every byte the reader pulls from the decompressed socket stream is also written to
            // switchedOutputStream. The true flag makes closing the tee close that branch too.
            TeeInputStream teeStream = new TeeInputStream(StreamHelper.getDecompressedStream(clientSocket.getInputStream()), switchedOutputStream, true); 
            socketInputStreamReader = new BufferedReader(new InputStreamReader(teeStream, StandardCharsets.UTF_8));
            
            // This may create a new collection when the header carries a session key, so a
            // collection can exist even if the checks below then reject the connection.
            currentCollectionId = getSessionId(socketInputStreamReader);
            long freeSpace = Paths.get(LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath()).toFile().getFreeSpace();
            LOGGER.info("Available Free space for new session {}", freeSpace);            
            // 3L * 0x40000000L is 3,221,225,472 bytes, which is the 3GB named in the message. The
            // L suffixes keep the product in long arithmetic.
            if(freeSpace < (3L * 0x40000000L)){
                sendCommand(SESSION_ERROR + "Cyber Triage requires at least 3GB of free space to create new sessions. Aborting processing.");
                throw new ServiceException("Not enough diskspace to create a new session. Aborting processing.");
            }
                        
            // A missing collection throws AppException, which is not in the first catch list. It
            // reaches the Throwable catch and still goes through handleError.
            Collection currentCollection = CachedCollections.get().getCollection(currentCollectionId).orElseThrow(() -> new AppException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Session " + currentCollectionId + " not found"));

            if (currentCollection == null) {
                sendCommand(SESSION_ERROR + " Collection ID " + currentCollectionId +  " not found on server");
                throw new ServiceException(String.format("Collection Id %s not found on server", currentCollectionId));
            }
            // A cancelled automatic-agent collection is refused quietly. The method returns
            // without handleError, so the collection state is left as it is; finally still runs
            // shutdown.
            if(currentCollection.getIngestState() == SessionState.CANCELED && currentCollection.getIngestType() == SessionIngestType.REMOTE_AGENT_AUTO){
                sendCommand(SESSION_ERROR + " Collection ID " + currentCollectionId +  " is in cancelled state");
                return null;
            }
            // Other cancelled or errored collections throw, so handleError records the failure and
            // sets the state to ERROR.
            if(currentCollection.getIngestState() == SessionState.ERROR || currentCollection.getIngestState() == SessionState.CANCELED){
                sendCommand(SESSION_ERROR + " Collection ID " + currentCollectionId +  " is in error or cancelled state");
                throw new ServiceException(String.format("Collection (%s) is not in a valid state (%s)", currentCollectionId, currentCollection.getIngestState().toString()));
            } else {
                sendCommand(SESSION_OK + " Created collection: " + currentCollection.getName() + ". Incident Id:" + 
                    currentCollection.getIncidentId() + ". Collection Id :" + currentCollectionId);
            }

            // The data source path is the file the tee writes into once openStream is called.
            datasource = collDataAccessSvc.addCollectionDatasource(currentCollection);
            switchedOutputStream.openStream(datasource.getFQCollectionDSPath().toString());
            // Any JSON already pending on disk sends this stream to disk as well. Live parsing is
            // tried only when there is no backlog and a session slot can be reserved; otherwise
            // the data is also written to disk.
            if (collDataAccessSvc.getPendingJSONsOnDiskCount() > 0) {
                // starting streaming to disk processing
                startStreamingJSONToDisk(currentCollection, datasource, switchedOutputStream);
            } else if (SessionTasksAdmin.tryReserveSessionSpotIfBandwidthAvailable(currentCollection.getCollectionId())) {
                GlobalEventManager.get().postEvent(new CollectionReceivedServerEvent(currentCollectionId, CollectionReceivedServerEvent.ProcessingState.PROCESSING));
                startStreamingJSONProcessing(currentCollection);
            } else {
                startStreamingJSONToDisk(currentCollection, datasource, switchedOutputStream);
            }
        } catch (IOException | NoSuchAlgorithmException | ServiceException | TskCoreException ex) {
            
            // A SocketException before any collection id was known is treated as a liveness probe.
            // It returns without recording an error.
            if (Objects.isNull(currentCollectionId) && ex instanceof SocketException) {
                // Socket client pinged us to check if server is alive
                LOGGER.info("Socket ping received");
                return null;
            }              
            // getSessionId throws this message when the header cannot be read or is absent. It is
            // only logged as a warning and no session error is written.
            if("Protocol error.".equals(ex.getMessage())){
               LOGGER.warn("Connection rejected. Protocol error. (this may be a ping attempt from client or a DOS attack.)");
               return null;
            }    
            // Report error
            if (!cancelled.get()) {
                handleError(currentCollectionId, ex);
            }            
        } catch (Throwable firewall){
            // Any other failure, including AppException and runtime errors, follows the same
            // reporting path unless the task was cancelled.
            if (!cancelled.get()) {
                handleError(currentCollectionId, firewall);
            }
        } finally {
            // Runs on every path, including the early returns, so the agent always receives
            // EXIT_AGENT.
            shutdown();
        }
        return null;
    }
    
    /**
     * Reports a failure in four independent steps. It cancels the session's other activities when
     * the id is positive, marks this handler's activity as errored, stores a CRITICAL error record
     * stamped with the current epoch milliseconds, and sets the collection state to ERROR. The two
     * persistence steps each have their own try, so a failure in one still lets the next run.
     */
    private void handleError(Long collectionId, Throwable ex){
        LOGGER.error("Unexpected Error occurred.", ex);
        if (collectionId != null && collectionId > 0L) {
            SessionTasksAdmin.cancelSessionActivities(collectionId);
        }

        if(Objects.nonNull(this.sessionActivity)){
            this.sessionActivity.setError(ex);
        }

        // The record is built even when collectionId is null, for example when the header itself
        // failed to parse.
        SessionErrorRecord error = new SessionErrorRecord.Builder(collectionId)
                .withTitle("A processing error occurred.")
                .withDescription(ex.getMessage())
                .withSeverity(ErrorSeverity.CRITICAL)
                .atTime(ZonedDateTime.now().toInstant().toEpochMilli())
                .build();
        
        try {
            SessionErrorManager.getInstance().addError(error);
        } catch (AppException exx) {
            LOGGER.error("Failed to add error to the session.", ex);
        }
        
        try {
            if(Objects.nonNull(collectionId)){
                IncidentManager.getInstance().setCollectionJobStatus(collectionId, FieldName.COLLECTION_STATE.toString(), SessionState.ERROR.toString());
            }
        } catch (AppException exx) {
            LOGGER.error("An App Exception raised while setting collection {} to error state. ", collectionId, exx);
        }
    }

    /**
     * Parses the socket stream into the database while it arrives. It registers a REQUEST_HANDLING
     * activity, wraps the shared reader in a JsonReader, and lets SessionTasksAdmin observe this
     * task's updates and cancel it. It then blocks in parse until the parser finishes with the
     * stream.
     */
    private void startStreamingJSONProcessing(Collection currentCollection) throws NoSuchAlgorithmException, AppException {
        this.realtimeProcessing.set(true); 
        this.sessionActivity = new SessionActivity(currentCollectionId, SessionActivity.Task.REQUEST_HANDLING, this);
        SessionTasksAdmin.sessionActivityStart(sessionActivity);
        jsonReader = new JsonReader(socketInputStreamReader);
        GlobalEventManager.get().postEvent(new NewRemoteCollectionEvent(currentCollectionId, true));

        SessionTasksAdmin.getInstance().observeFxTaskUpdates(this, currentCollectionId, SessionTasksAdmin.CancelTaskType.ALWAYS_CANCELLABLE);

        updateTitle("Processing Session " + this.hostName + " | " + TimestampUtil.formatForDisplay(this.timestamp));
        updateMessage("Remote Collection Tool Connection received.");
        // A negative maximum makes the JavaFX task progress indeterminate, since the total size of
        // the stream is not known.
        this.updateProgress(1, -1);
        boolean isSessionDataUpdate = false;
        // A collection already COMPLETED is parsed in update mode, so new data is applied to the
        // existing session.
        if(currentCollection.getIngestState() ==  SessionState.COMPLETED ){
            LOGGER.info("Collection Processing for Collection Id {} starting. Current State {}. Switching to Update mode.", currentCollectionId, currentCollection.getIngestState().toString());
            isSessionDataUpdate = true;
        }
        jsonParser = new StreamingJSONParser(jsonReader, currentCollection.getCollectionId(), null, isSessionDataUpdate);
        jsonParser.registerParentTask(sessionActivity);      
        // Forwards every parser message change to this task's message, which the observed task
        // view displays.
        jsonParser.messageProperty().addListener((Observable observable) -> {
            updateMessage(jsonParser.getMessage());
        });
        
        this.sessionActivity.pulse();
        jsonParser.parse();
        LOGGER.info("JSON Parsing Completed. Collection Id: {} at {} ", currentCollectionId, Instant.now().toString());

    }

    /**
     * Writes the stream to disk without parsing it. Lines are read only to drive the tee into the
     * data source file and are then discarded. The state is set to STREAM_TO_DISK_IN_PROGRESS
     * first, then to STREAM_TO_DISK_COMPLETE or ERROR depending on whether the end marker arrived.
     */
    private void startStreamingJSONToDisk(Collection currentCollection, CollectionDataSource datasource, SwitchedOutputStream switchedOutputStream) throws IOException, TskCoreException, AppException {
        LOGGER.info("Streaming JSON to disk. Collection Id: {} at {} ", currentCollectionId, Instant.now().toString());
        GlobalEventManager.get().postEvent(new NewRemoteCollectionEvent(currentCollectionId, false));
        GlobalEventManager.get().postEvent(new CollectionReceivedServerEvent(currentCollectionId, CollectionReceivedServerEvent.ProcessingState.STREAMING_TO_DISK));
        sessionActivity = new SessionActivity(currentCollectionId, SessionActivity.Task.STREAMING_JSON_TO_DISK, this);
        SessionTasksAdmin.sessionActivityStart(sessionActivity);
        IncidentManager.getInstance().setCollectionJobStatus(datasource.getCollectionId(), FieldName.COLLECTION_STATE.toString(), SessionState.STREAM_TO_DISK_IN_PROGRESS.toString());
        String line;
        boolean endOfStreamRec = false;
        while ((line = socketInputStreamReader.readLine()) != null) {
            // Flushing after each line keeps the file contents up to date with what has been read
            // so far.
            switchedOutputStream.flush();
            // The end marker is a line holding exactly one closing brace. A line such as " }" or
            // "}," does not match and streaming continues.
            if (line.length() == 1 && line.charAt(0) == '}') {
                endOfStreamRec = true;
                break;
            }
            // A pulse on every line shows the activity is still receiving data.
            this.sessionActivity.pulse();
        }
        if (endOfStreamRec) {
            IncidentManager.getInstance().setCollectionJobStatus(datasource.getCollectionId(), FieldName.COLLECTION_STATE.toString(), SessionState.STREAM_TO_DISK_COMPLETE.toString());
        } else {
            LOGGER.error("Collection from Host: {} ts: {} id: {} failed. End of stream char was never receieved.",
                    currentCollection.getHostName(), currentCollection.getTimestamp(), currentCollection.getCollectionId());
            IncidentManager.getInstance().setCollectionJobStatus(datasource.getCollectionId(), FieldName.COLLECTION_STATE.toString(), SessionState.ERROR.toString());
        }
        LOGGER.info("Streaming JSON to disk completed. Collection Id: {} at {} ", currentCollectionId, Instant.now().toString());
    }
    
    /**
     * Ends the session activity, sends EXIT_AGENT, and closes the writer and the outermost reader.
     * Closing that reader also closes the tee and its file branch. It then closes the client
     * socket, and the server socket too when this handler owns it.
     */
    private void shutdown(){
        SessionTasksAdmin.sessionActivityEnd(this.sessionActivity);                
            
            sendCommand(EXIT_AGENT);
            socketStreamWriter.close();
            try {                            
                if(jsonReader != null){
                    jsonReader.close();
                } else if(socketInputStreamReader != null){
                    socketInputStreamReader.close();
                }
                clientSocket.close();
                if (closeServerSocket && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException ex) {
            }
    }
    
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) { 
        cancelled.set(true);
        if(jsonParser != null){
            jsonParser.setCancelled(true);
        }
        this.sessionActivity.setCancel(true);
        shutdown();
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    protected void failed() {
        // Only logs the failure; call() already catches Throwable and records its own errors.
        super.failed();
        LOGGER.error("Request handler Failed. ", getException());
    }

   

    /**
     * Commands are cut to their first 500 characters, so a 620-character error message is sent as
     * its first 500. The writer was created with autoflush, so each println is flushed at once.
     */
    private void sendCommand(String commandString) {

        String commandToSend = commandString;
        if (commandToSend.length() > 500) {
            commandToSend = commandToSend.substring(0, 500);
        }
        socketStreamWriter.println(commandToSend);
    }

    /**
     * Reads the header line and resolves it to a collection id. The "CT_SESSION_ID=<n>" form names
     * an existing collection, and the "CT_SESSION_KEY=<key>|<host>|<incident>" form creates a new
     * one when the key matches the configured value. Each rejection is sent to the agent as
     * SESSION_ERROR before the exception is thrown.
     */
    private Long getSessionId(BufferedReader bufferedReader) throws IOException, ServiceException, AppException {
        String sessionIdString = null;
        try{
            sessionIdString = bufferedReader.readLine();
        } catch(Throwable ex) {
            // Any read failure becomes "Protocol error.", which call() treats as a harmless probe
            // and does not report.
            throw new ServiceException("Protocol error.");
        }
        if (Objects.isNull(sessionIdString)) {
            //the client did not send a valid stream
            throw new ServiceException("Protocol error.");
        }
        if (sessionIdString.startsWith(CT_SESSION_ID)) {

            // For example, "CT_SESSION_ID=42" becomes "42" after both prefixes are removed and
            // trimmed, and then becomes 42L.
            sessionIdString = sessionIdString.replaceFirst(CT_SESSION_ID, "").replaceFirst("=", "");
            sessionIdString = sessionIdString.trim();
            // A preset id is returned before the received value is checked, so even an empty or
            // non-numeric id is accepted in that case.
            if (collectionId != null && collectionId > 0) {
                return collectionId;
            }
            if (sessionIdString.isEmpty()) {
                sendCommand(SESSION_ERROR + " Collection Id not found.");
                throw new ServiceException("Collection Id not found. Aborting processing.");
            }
            try {
                return Long.valueOf(sessionIdString);
            } catch (NumberFormatException ex) {
                throw new ServiceException("Collection Id should be numeric. Received "  + sessionIdString + ". Aborting processing.");
            }
           
        } else if (sessionIdString.startsWith(CT_SESSION_KEY)) {
            // Session is a new session initiated by the collection tool 
            if (!LocalRuntimeConfigMgr.getRuntimeConfig().getAgentOnlyModeEnabled()) {
                sendCommand(SESSION_ERROR + " Collection tool initiated sessions are not enabled on the server.");
                throw new ServiceException("Collection tool initiated sessions are not enabled. Aborting processing.");
            }
            // For example, "CT_SESSION_KEY=abc|HostA|Case 7" gives sessionKey "abc" and rest
            // "|HostA|Case 7". That yields host "hosta" and incident name "Case 7".
            String temp = sessionIdString.replaceFirst(CT_SESSION_KEY, "").replaceFirst("=", "");
            temp = temp.trim();
            String sessionKey = temp.substring(0, temp.indexOf("|"));
            String rest = temp.substring(sessionKey.length());
            // A rest of just "|" or nothing means no host follows the key.
            if (rest.length() <= 1) {
                sendCommand(SESSION_ERROR + " No host name found. Aborting processing.");
                throw new ServiceException("No host name found. Aborting processing.");
            }
            rest = rest.substring(1);  //skip the first |
            // Without a second "|", the whole remainder is the host and the incident name ends up
            // empty.
            int index = rest.contains("|") ? rest.indexOf("|") : rest.length();
            String host = rest.substring(0, index);
            if (host.length() < 1) {
                sendCommand(SESSION_ERROR + " No host name found. Aborting processing.");
                throw new ServiceException("No host name found. Aborting processing.");
            }
            host = host.toLowerCase(Locale.ENGLISH);            
            String incidentName = rest.substring(host.length());
            if(incidentName.length() > 1){
                incidentName = incidentName.substring(1);
            } else {
                incidentName = "";
            }
            
            String magicSession = LocalRuntimeConfigMgr.getRuntimeConfig().getAgentMagicNumber();
            // The key is compared case-insensitively with the configured value. On a match, a
            // REMOTE_AGENT_MANUAL collection is created using the scan, content and
            // suspicious-file settings from the runtime config.
            if (sessionKey.equalsIgnoreCase(magicSession)) {
                long newTimestamp = System.currentTimeMillis();
                boolean disableScan = LocalRuntimeConfigMgr.getRuntimeConfig().getDisableScan();
                boolean sendContent = LocalRuntimeConfigMgr.getRuntimeConfig().getSendContent();
                boolean markUnknownFilesAsSuspicious = LocalRuntimeConfigMgr.getRuntimeConfig().isMarkUnknownFilesAsSuspicious();                                                
                SessionIngestType source = SessionIngestType.REMOTE_AGENT_MANUAL;
                if(StringUtils.isBlank(incidentName)){
                    // no user-assigned incident name, so build one from the host name or the client IP
                    incidentName = LocalRuntimeConfigMgr.getRuntimeConfig().getAutoIncidentNameUsesHostname() ? host:this.clientSocket.getInetAddress().getHostAddress();
                    // Characters other than letters, digits, "-", "_" and parentheses become
                    // underscores, so "web.srv 1" becomes "web_srv_1". An underscore and the local
                    // time in yyyyMMdd_HHmmss form are then appended.
                    incidentName = incidentName.replaceAll("[^a-zA-Z0-9-_()]", "_") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    LOGGER.info("Client did not provide an incident name, name is set to {}", incidentName);
                }
                try {
                    // This also stores the id in currentCollectionId, which handleError uses if
                    // later steps fail.
                    currentCollectionId = IncidentManager.getInstance().addCollection(incidentName, "", host, newTimestamp, !disableScan, sendContent, markUnknownFilesAsSuspicious, source, Map.of()).getCollectionId();
                } catch (AppException ex) {
                    // If collection creation failed, report it to the client
                    sendCommand(SESSION_ERROR + " Internal Server Error. Collection creation failed.");
                    throw new ServiceException("Internal Server Error. Collection creation failed.", ex);
                }
                return currentCollectionId;
            }
            // On a key mismatch, the failure is logged and the received key is echoed back to the
            // agent.
            LOGGER.error("AUTHENTICATION FAILURE. Reason: invalid session key (" + sessionKey + ")");
            sendCommand(SESSION_ERROR + " Invalid session key(" + sessionKey + ")" );
            throw new ServiceException("Invalid session key (" + sessionKey + "). Aborting processing");
        } else {
            // A header with neither prefix is rejected.
            sendCommand(SESSION_ERROR + " Invalid Collection  id. Collection could not be found on server.");
            throw new ServiceException("Collection ID not found. Aborting processing.");
        }
    }
    
    @Override    
    public void cancelTask(){
        cancel();
    }

}
