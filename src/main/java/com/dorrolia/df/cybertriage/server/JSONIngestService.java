package com.dorrolia.df.cybertriage.server;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.services.SharedStartupItems;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.ModuleSettings;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.stage.Window;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONIngestService implements Callable<Void> {

    private static final String CYBER_TRIAGE = "CyberTriage";
      
    /**
     * Continuous accepts connections until shutdown; OnDemand makes exactly one accept attempt.
     */
    public enum Mode {Continuous, OnDemand};
    private final static Logger LOGGER = LoggerFactory.getLogger(JSONIngestService.class);
    
    // cleared to stop the listening loop
    private volatile boolean continueListening = true;

    private final Mode mode;
        
    private ServerSocket serverSocket;
    
    private final ExecutorService pool;
    
    /**
     * Passed unchanged to every RequestHandler created by this service.
     */
    private final Long collectionId;
        
    /**
     * When non-null, it is the owner of the firewall dialog and the trigger for showing it.
     */
    private final Window owingStage;
    
    public JSONIngestService(int portNumber, int poolSize, Mode mode, Long collectionId, Window owingStage, boolean isLinkLocal) throws IngestPortUnavailableException{      
                
        this.mode = mode;
       
        this.collectionId = collectionId;      
        this.owingStage = owingStage;
        try {
            if (Objects.nonNull(owingStage)){
                showIngestPortFirewallDialog();
            }
            pool = Executors.newFixedThreadPool(poolSize, new ThreadFactoryBuilder().setNameFormat("JSON-Ingest-task-%d").build());

            if (!isLinkLocal){
                serverSocket = getServerSocketFactory("TLS").createServerSocket(portNumber);
            }
            else{
                serverSocket = getServerSocketFactory("TLS").createServerSocket();
                InetSocketAddress address = new InetSocketAddress("127.0.0.1",portNumber);
                serverSocket.bind(address);
            }
        } catch (IOException  ex) {
            LOGGER.error("Error creating a socket server", ex);
            throw new IngestPortUnavailableException(String.format("Ingest Port %d not available.", portNumber));
        } catch (InterruptedException | ExecutionException ex) {
            throw new IngestPortUnavailableException("Error displaying firewall dialog");
        } catch (Throwable throwable){
            LOGGER.error("Unknown error raised", throwable);
            throw new IngestPortUnavailableException("Unable to open port "+ portNumber + " due to " + throwable.getLocalizedMessage());
        }
    }
        
    /**
     * The alert is built inside a task so it can be created and shown on the FX thread, as JavaFX
     * requires; showAndWait returns only after the user closes it.
     */
    private final Task<Boolean> showFireWallDialogTask = new Task<Boolean>() {
        @Override
        protected Boolean call() throws Exception {
            String message = "Cyber Triage needs to open a network port to collect data from remote collection tools.\nIf you are prompted by a firewall to allow Cyber Triage to accept connections, then you should allow it.";
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setHeaderText("Firewall Request");
            alert.setContentText(message);
            DialogUtils.configureAlert(alert,owingStage);
            alert.showAndWait();
            return true;
        }
    };    
    
    private void showIngestPortFirewallDialog() throws InterruptedException, ExecutionException {
        // The key includes the application version, so the dialog is shown at most once per
        // version; the setting is written before the dialog is shown, so a failure while showing
        // it does not cause a repeat.
        final String propertyName = "INGEST_PORT_FW_DLG_SHOWN_"+VersionInfo.getAppVersion().toString();
        
        if ((ModuleSettings.getConfigSetting(CYBER_TRIAGE, propertyName) == null) ||
              ModuleSettings.getConfigSetting(CYBER_TRIAGE, propertyName).isEmpty() ){
            
            ModuleSettings.setConfigSetting(CYBER_TRIAGE, propertyName, "yes");
            FXUtils.executeOnFxThread(() -> {
                showFireWallDialogTask.run();
            });
            // Blocks the calling thread until the alert has been dismissed, and rethrows any
            // failure inside the task as ExecutionException.
            showFireWallDialogTask.get();
        }        
    }
    
    public int getServerPortNumber(){
        return serverSocket.getLocalPort();
    }

    private void start() {

        // Each iteration blocks in accept; after shutdown closes the socket, accept fails, the
        // flag is false and the loop ends.
        while (continueListening) {
            acceptConnectionAndProcessRequest(false);
        }
    }
    /**
     * Wait for a connection from a client, accept the connection and spawn a
     * RequestHandler task to process the request asynchronously.
     */
    private void acceptConnectionAndProcessRequest(boolean closeServerSocket) {

        try {
            // accept blocks until a client connects; the handler then runs on the pool so the
            // listener can return to accept at once. closeServerSocket is true only for the
            // OnDemand call.
            Task<Void> requestHandlerTask = new RequestHandler(serverSocket, serverSocket.accept(), collectionId, closeServerSocket);
            pool.execute(requestHandlerTask);
        } catch (IOException e) {
            
            if (continueListening) {
                // Raise an error alert only if the server is still listening.
                // Exceptions are expected once the server socket has been closed by shutdown.
              
                LOGGER.error("Error accepting connections. Forced Shutdown {}", !continueListening, e);
                
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_REMOTE_AGENT,
                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                        null,
                        "Cyber Triage", "Error accepting connection from Cyber Triage Collection Tool.",
                        "Please verify that port "+  getServerPortNumber() + " can accept connections. \n",
                        e
                ));
            } else {
                LOGGER.warn("Error accepting connections. Forced Shutdown {}", !continueListening, e);
            }
        }
    }


    /**
     * Shutdown Server by setting stop condition. The main server thread
     * (listener) will eventually stop consequently.
     */
    public void shutdown() {
        continueListening = false;
        try{
            // Handlers already submitted still run to completion, but the pool accepts no new
            // ones.
            pool.shutdown();
            if (! serverSocket.isClosed()) {
                serverSocket.close();
            } 
        } catch (IOException ex){
            LOGGER.warn("Server Socket connection close attempt raised exception");
        }
    }

    @Override
    public Void call() {

        // In Continuous mode this call does not return until shutdown stops the loop.
        if (mode == Mode.Continuous) {
            start();
        }
        
        if (mode == Mode.OnDemand){
            acceptConnectionAndProcessRequest(true);
        }
        return null;
    }

    
    /**
     * Only the argument "TLS" builds a secured factory; any other value gives the plain default
     * factory. Every caller here passes "TLS".
     */
    private ServerSocketFactory getServerSocketFactory(String type)  throws IngestPortUnavailableException {
        if (type.equals("TLS")) {
            SSLServerSocketFactory ssf = null;
            try {
                char[] passphrase = "<keystore-password>".toCharArray();
                // A TLSv1.2 context whose key managers come from the JKS key store at the
                // configured path; the same passphrase opens the store and unlocks its keys. The
                // null trust managers and null random source select the provider defaults.
                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(new FileInputStream(SharedStartupItems.getKeystoreFilePath()), passphrase);
                
                kmf.init(ks, passphrase);
       
                ctx.init(kmf.getKeyManagers(), null, null);
                
                ssf = ctx.getServerSocketFactory();
                return ssf;
            } catch (Exception e) {
                throw new IngestPortUnavailableException("Error initializing Secure Socket Layer context." , e);
            }
        }
        return ServerSocketFactory.getDefault();
    }    
}
