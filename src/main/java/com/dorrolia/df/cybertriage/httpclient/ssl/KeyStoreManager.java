/*
 * Builds a merged trust store and a TLSv1.2 SSLContext from it, and lets certificates be added at
 * runtime. The JVM's own keystore file is loaded into memory, and every certificate entry from the
 * application keystore whose alias has the MetaScan prefix is copied into it. The Java keystore
 * file is never written. saveCertificates writes new certificates to the application keystore file
 * under prefixed aliases, then rebuilds both the keystore and the context so that getKeyStore and
 * getSSLContext return the new objects. Any loading failure is logged and shows up as an empty
 * Optional instead of an exception.
 */
package com.dorrolia.df.cybertriage.httpclient.ssl;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads, manages, and combines certificates
 * Provides keystore and generates SSL Context required for SSL connections.
 * 
 */
public class KeyStoreManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreManager.class);
    
    /**
     * Read from the runtime config when the instance is built. The instance is created eagerly
     * during class initialization, so the config must already be available when this class is
     * first loaded.
     */
    private final String CT_KS_PATH = LocalRuntimeConfigMgr.getRuntimeConfig().getAppDataPath() + File.separator + "config" + File.separator + "ctKeystore";
    /**
     * One password serves to load both keystores, to store the application keystore, and to unlock
     * keys for the KeyManagerFactory.
     */
    private final static String KS_PASSWORD = "changeit";
    /**
     * Only aliases that start with this prefix are merged, and saveCertificates writes every alias
     * with it.
     */
    private static final String METASCAN_ALIAS_BASE = "metascancybertriage";

    // Singleton that regenerates internal state on 'save'
    private static KeyStoreManager instance = new KeyStoreManager();
    
    /**
     * Empty when the Java keystore could not be loaded. In that case the SSL context is empty too.
     */
    private Optional<KeyStore> keystore;
    private Optional<SSLContext> context;

    public static synchronized KeyStoreManager getInstance() {
        if (instance == null) {
            instance = new KeyStoreManager();
        }
        return instance;
    }
    
    private KeyStoreManager() {
        // Builds the keystore and the context once, when the singleton is created during class
        // initialization.
        updateInternalState();        
    }
    
    private void updateInternalState() {
        // This must run before createSSLContext, which reads this.keystore.
        this.keystore = createCombinedKeyStore();
        this.context = createSSLContext();            
    }
    
    public Optional<KeyStore> getKeyStore() {
        return keystore;
    }
    
    public Optional<SSLContext> getSSLContext() {
        return context;
    }
    
    /**
     * Create Keystore that combines Java's master keystore with 
     * custom keystore that stores CyberTriage certificates.
     */
    private Optional<KeyStore> createCombinedKeyStore() { 
              
        LOGGER.info("Merging Java keystore with custom CyberTriage keystore");
        
        Optional<KeyStore> javaKeystore = getJavaKeyStore();
        if (!javaKeystore.isPresent()) {
            LOGGER.error("No default Java keystore found");
            return Optional.empty();
        }
        
        // Passing false means a missing application keystore is not created here. The plain Java
        // keystore is returned instead.
        Optional<KeyStore> ctKeystore = getCTKeyStore(false);
        if (!ctKeystore.isPresent()) {
            LOGGER.info("No custom CyberTriage keystore found");
            return javaKeystore;
        }
        
        try {
            Enumeration<String> aliasEnum = ctKeystore.get().aliases();
            while (aliasEnum.hasMoreElements()) {
                String alias = aliasEnum.nextElement();
                // Key entries and aliases without the prefix are skipped, so only trusted
                // certificates are imported.
                if (alias.startsWith(METASCAN_ALIAS_BASE) && ctKeystore.get().isCertificateEntry(alias)) {
                    LOGGER.info("Importing certificate " + alias);
                    javaKeystore.get().setCertificateEntry(alias, ctKeystore.get().getCertificate(alias));
                    ctKeystore.get().getCertificate(alias);
                }
            }
        } catch (KeyStoreException ex) {
            // Entries imported before the exception stay in the merged keystore, which is still
            // returned.
            LOGGER.error("Error importing CyberTriage certificates");
        }
        
        return javaKeystore;
    }    

    /**
     * Custom keystore used to store MetaScan certificates
     * @param createIfNotPresent
     * @return valid KeyStore if loaded or newly-created
     */    
    private Optional<KeyStore> getCTKeyStore(boolean createIfNotPresent) {
        return getKeyStore(CT_KS_PATH, createIfNotPresent);
    }
        
    /**
     * Get the master Java keystore
     * @return KeyStore if loaded, else empty
     */
    private Optional<KeyStore> getJavaKeyStore() {
        return getKeyStore(getJavaKeystorePath(), false);
    }
    
            
    /**
     * 
     * @param createIfNotPresent create empty KeyStore if not present
     * @return KeyStore if loaded or newly-created, else empty
     */
    private Optional<KeyStore> getKeyStore(String path, boolean createIfNotPresent) {
        try {
            // The type comes from the keystore.type security property, and is the same for both
            // files.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

            File ksFile = new File(path);
            if (ksFile.exists()) {
                LOGGER.info("Loading keystore at " + ksFile.getAbsolutePath());
                try (FileInputStream in = new FileInputStream(ksFile)) {
                    // A wrong password or a corrupt file raises IOException, which is logged below
                    // and turns into an empty result.
                    ks.load(in, KS_PASSWORD.toCharArray());
                }
                return Optional.of(ks);

            } else if(createIfNotPresent) {
                LOGGER.info("Creating keystore at " + ksFile.getAbsolutePath());
                // Loading from a null stream initializes an empty in-memory keystore. Nothing is
                // written to disk here.
                ks.load(null, KS_PASSWORD.toCharArray());
                return Optional.of(ks);                
            } else {
                LOGGER.info("No keystore found at " + ksFile.getAbsolutePath());
                return Optional.empty();
            }
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException ex) {
            LOGGER.error("Error loading/creating keystore at " + path, ex);
            return Optional.empty();
        }
    }
    
    /**
     * Add CyberTriage certificates to keystore
     * @param certArray array of certs to store
     */
    public void saveCertificates(X509Certificate[] certArray) {
        // An empty array returns before the keystore is touched or the file is written.
        if (certArray.length < 1) {
            LOGGER.warn("saveCertificates called with empty array");
            return;
        }
        
        try {
            // If the file is absent, an empty keystore is created in memory. It reaches disk only
            // at the store call below.
            Optional<KeyStore> ctKeystore = getCTKeyStore(true);
            if (!ctKeystore.isPresent()) {
                return;
            }
            
            LOGGER.info("Adding " + certArray.length + " certificates to the keystore");
            for (X509Certificate certificate : certArray) {
                // The alias is the prefix plus a random number from 100000 up to 999999 exclusive,
                // for example metascancybertriage483920, so createCombinedKeyStore will pick it
                // up.
                ctKeystore.get().setCertificateEntry(
                        METASCAN_ALIAS_BASE + ThreadLocalRandom.current().nextInt(100000, 999999), 
                        certificate);
            }   
            
            LOGGER.info("Saving keystore " + CT_KS_PATH);
            try (FileOutputStream out = new FileOutputStream(new File(CT_KS_PATH))) {
                // Writes the whole application keystore, including any entries loaded earlier,
                // replacing the file's contents.
                ctKeystore.get().store(out, KS_PASSWORD.toCharArray());
            }            
            // This reloads both files and rebuilds the context, so the saved certificates are
            // trusted by later getSSLContext calls. An SSLContext obtained earlier keeps its old
            // trust managers.
            updateInternalState();
            
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException ex) {
            LOGGER.error("Error saving certificates", ex);
        }
    }
    
    /**
     * @return Custom SSL context
     */
    private Optional<SSLContext> createSSLContext() { 
        LOGGER.info("Creating custom SSL context");
        
        try {
            if (!this.keystore.isPresent()) {
                LOGGER.error("Error: Keystore is not loaded");
                return Optional.empty();
            }            

            // The context is fixed to TLSv1.2 rather than the JVM default protocol.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            KeyManager[] keyManagers = getKeyManagers(); 
            TrustManager[] trustManagers = getTrustManagers();           

            sslContext.init(keyManagers, trustManagers, new SecureRandom());
            return Optional.of(sslContext);

        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            LOGGER.error("Error creating SSL context", ex);
            return Optional.empty();
        } 
    }
    
    /**
     * Get the KeyManagers from the keystore
     */
    public final KeyManager[] getKeyManagers() {
        try {            
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Any private keys in the merged keystore are unlocked with the shared password.
            kmf.init(this.keystore.get(), KS_PASSWORD.toCharArray());
            return kmf.getKeyManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException  ex) {
            LOGGER.error("Error getting KeyManagers", ex);
            return new KeyManager[0];
        } 
    }
    
    /**
     * Get the TrustManager from the keystore
     */
    public final TrustManager[] getTrustManagers() {
        
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());            
            tmf.init(this.keystore.get());                        
            
            // Only the first trust manager from the default factory is kept, and it is cast to
            // X509TrustManager.
            X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
            return new TrustManager[] {tm};
            
        } catch (NoSuchAlgorithmException | KeyStoreException ex) {
            LOGGER.error("Error getting TrustManager", ex);
            return new TrustManager[0];
        }
    }
    
    /**
     * Path to keystore we use
     */
    public static String getKeystorePath() {
        // Returns the JVM keystore path, not the application keystore at CT_KS_PATH.
        return getJavaKeystorePath();
    }

    /**
     * Determine path to the Java's master keystore
     * @return full path to keystore
     */
    private static String getJavaKeystorePath() {
        // based on the java.home property
        File dir = new File(new File(System.getProperty("java.home"), "lib"), "security");
        // Prefers jssecacerts under java.home/lib/security if it is a regular file, and otherwise
        // falls back to cacerts there. The fallback path is returned even when cacerts is absent,
        // and getKeyStore then reports that no keystore was found.
        File file = new File(dir, "jssecacerts");
        if (!file.isFile()) {
            file = new File(dir, "cacerts");
        }

        return file.getAbsolutePath();
    }
    
}
