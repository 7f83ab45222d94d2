/*
 * Shows a host's TLS certificate chain in a JavaFX window. The chain is fetched through
 * SSLCertificateService on the calling thread when displayCertificateUI builds a
 * ControllerFactory, so that network work is done before anything is handed to the FX thread. The
 * window itself is built later on the JavaFX application thread, where FXMLLoader asks the factory
 * for the controller and receives a CertificateController already holding the fetched chain.
 */
package com.dorrolia.df.cybertriage.httpclient.ssl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateManager.class);

    SSLCertificateService service = new SSLCertificateService();

    private final String hostName;
    private final int portNumber;

    public CertificateManager(String hostName, int portNumber) {
        this.hostName = hostName;
        this.portNumber = portNumber;
    }   
    
    public void displayCertificateUI() throws Exception {
        // The factory constructor fetches the certificates here, so any connection or keystore
        // exception from getCertificatesV2 leaves this method before a window is scheduled.
        Callback<Class<?>, Object> cf = new ControllerFactory(hostName, portNumber);
        
        // Scenes and stages must be created on the JavaFX application thread, so this method
        // returns before the window exists.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {                            
                try {
                    // Certificate.fxml is resolved relative to this class's package. Errors here
                    // happen asynchronously and can only be logged, not thrown to the caller.
                    Parent root = FXMLLoader.load(getClass().getResource("Certificate.fxml"), null, null, cf);
                    Scene scene = new Scene(root);

                    Stage stage = new Stage();
                    stage.setScene(scene);


                    stage.show();
                } catch (IOException ex) {
                    LOGGER.error("Error loading certificate UI", ex);
                }
            }
        });
    }

    /**
     * Factory to properly initialize controller, which must have parameters 
     */
    class ControllerFactory implements Callback {
        private X509Certificate[] certs;
        
        public ControllerFactory(String host, int port) 
                throws KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException, CertificateException, KeyManagementException {
            certs = service.getCertificatesV2(host, port);
        }
        
        @Override
        public Object call(Object autoLoadedController) {
            CertificateController certificateController = new CertificateController();
            certificateController.setCertificateChain(certs);
            return certificateController;
        }        
    }
}
