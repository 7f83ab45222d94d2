/*
 * Holds process-wide application state in static atomic fields: the open incident ID, the REST API
 * key, the instance ID, connection and mode flags, and the message-queue connection pool. Setters
 * and getters read and write these fields directly. The incident ID uses compare-and-set so that
 * only one incident is marked open at a time, with -999 meaning none is open. shutdown ties the
 * state together: it closes the open incident, stops the pool if the server flag is set, and then
 * stops the message listener container.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.mq.DefaultActiveMQMessageListnerContainer;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.codahale.metrics.MetricRegistry;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.activemq.pool.PooledConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to contain any global state for Cyber Triage such as the currently
 * open incident ID. Used only to access a select atomic variables.
 *
 */
public class GlobalState {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalState.class);
    
    /**
     * A single metric registry, shared through this public field by any code that records metrics.
     */
    public static final MetricRegistry METRICES = new MetricRegistry();

    private static PooledConnectionFactory pooledConnectionFactory;
    /**
     * Starts empty and stays that way until updateRestAPIKey stores a key.
     */
    private static AtomicReference<String> REST_API_KEY = new AtomicReference<>("");
    private static AtomicReference<String> CT_INSTANCE_UUID = new AtomicReference<>("");
    /**
     * -999 is the sentinel for "no incident open"; setCurrentlyOpenIncidentId, closeIncidentForId
     * and shutdown all compare against it.
     */
    private static final AtomicLong CURRENTLY_OPEN_INCIDENT_ID = new AtomicLong(-999L);
    
    /**
     * Starts true, so shutdown will stop a registered pool unless something has cleared this flag
     * first.
     */
    private static final AtomicBoolean IS_CONNECTED_TO_SERVER = new AtomicBoolean(true);
    
    private static final AtomicBoolean AIRGAPPED = new AtomicBoolean(false);
    
    private static final AtomicBoolean MALWARE_SERVICE_CONNECTED = new AtomicBoolean(false);
    
    private static final AtomicBoolean AUTO_INGEST_STARTED = new AtomicBoolean(false);

    /**
     * Sets the currently open incident ID. If an ID is already set, it is
     * left unchanged.
     *
     * @param incidentId
     */
    public static void setCurrentlyOpenIncidentId(Long incidentId) {
        
        // Succeeds only while the value is still -999, so with incident 5 open a call with 7
        // leaves 5 in place; unboxing means a null incidentId throws NullPointerException.
        CURRENTLY_OPEN_INCIDENT_ID.compareAndSet(-999, (long)incidentId);
    }

    /**
     * Resets to -999 only if incidentId matches the open one: with 5 open, closing 7 does nothing
     * and closing 5 clears it. A null argument throws NullPointerException on unboxing.
     */
    public static void closeIncidentForId(Long incidentId) {
        
        CURRENTLY_OPEN_INCIDENT_ID.compareAndSet((long)incidentId, -999L);
    }

    public static void setIsConnectedToServer(boolean isConnectedToServer) {
        IS_CONNECTED_TO_SERVER.set(isConnectedToServer);
    }

    public static boolean IsConnectedToServer() {
        return IS_CONNECTED_TO_SERVER.get();
    }

    public static void registerMQConnectionPoolFactory(PooledConnectionFactory pooledConnectionFactory) {
        GlobalState.pooledConnectionFactory = pooledConnectionFactory;
    }

    public static long getCurrentlyOpenIncidentId() {
        return CURRENTLY_OPEN_INCIDENT_ID.get();
    }

    public static String getRestAPIKey() {
        return REST_API_KEY.get();
    }

    public static void updateRestAPIKey(String key) {
        REST_API_KEY.set(key);
    }

    public static String getCtInstanceUUID() {
        return CT_INSTANCE_UUID.get();
    }

    public static void generateCtInstanceUUID() {
        UUID uuid = UUID.randomUUID();
        // Keeps the first 16 characters of the 36-character canonical form: eight hex digits, a
        // hyphen, four hex digits, a hyphen and two hex digits.
        String id = uuid.toString().substring(0, 16);
        // Stores the id only while the field still holds its initial empty string, so the first
        // call wins and later calls keep that id.
        CT_INSTANCE_UUID.compareAndSet("", id);
    }

    public static void shutdown() {
        /*
         * Use the current incident ID to do a clean closing of the currently
         * open incident if there is one. Do this before we do anything else
         * with the pool factory.
         */
        if (CURRENTLY_OPEN_INCIDENT_ID.get() != -999) {
            try {
                IncidentManager.getInstance().closeIncident(CURRENTLY_OPEN_INCIDENT_ID.get(), 
                        CTHostIDGenerationUtil.generateBearerIdForClient());
            } catch (AppException ex) {
                // On failure the incident ID stays set; the error is logged and shutdown carries
                // on with the pool and the listener.
                LOGGER.error("Unable to close incident {} by client {}", 
                        CURRENTLY_OPEN_INCIDENT_ID.get(), CTHostIDGenerationUtil.generateBearerIdForClient());
            }
        }
        
        // Stop the connection pool if we're actually connected to the server
         
        if (pooledConnectionFactory != null && IS_CONNECTED_TO_SERVER.get()) {
            // The stop call is skipped when the server flag is false, but the reference is dropped
            // on the next line in either case.
            pooledConnectionFactory.stop();
        }
        
        pooledConnectionFactory = null;

        // Shutdown the message listener
        
        try {
            // An IllegalStateException from getInstance or shutdown is swallowed so it does not
            // propagate out of shutdown.
            if (DefaultActiveMQMessageListnerContainer.getInstance() != null) {
                DefaultActiveMQMessageListnerContainer.getInstance().shutdown();
            }
        } catch (IllegalStateException ise) {
            // Ignored
        }        
    }
    
    public static boolean isAirGapped() {
        return AIRGAPPED.get();
    }
    
    public static void setAirGapped(boolean airGapped) {
        AIRGAPPED.set(airGapped);
    }
    
    public static boolean getMalwareServiceConnected() {
        return MALWARE_SERVICE_CONNECTED.get();
    }
    
    public static void setMalwareServiceConnected(boolean status) {
        MALWARE_SERVICE_CONNECTED.set(status);
    }
    
    public static boolean getAutoIngestStarted() {
        return AUTO_INGEST_STARTED.get();
    }
    
    public static void setAutoIngestStarted(boolean autoIngestStarted) {
        AUTO_INGEST_STARTED.set(autoIngestStarted);
    } 

}
