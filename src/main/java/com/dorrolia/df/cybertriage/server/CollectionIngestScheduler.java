/*
 * Schedules parsing of pending collection data files. Each execute pass reads the pending
 * collection data sources from the system database and, while SessionTasksAdmin grants a session
 * spot, submits one JSONParseTaskWrapper per source as an always-cancellable parallel task. Passes
 * are started through the PeriodicExecTask execute method or by a CollectionUpdatedEvent outside
 * client mode, and an atomic flag plus a lock on the single instance keep passes from overlapping.
 * Each wrapper task decompresses its source file and streams it through StreamingJSONParser under
 * a SessionActivity, or marks the collection as errored when the file is missing.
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
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewRemoteCollectionEvent;
import com.dorrolia.df.cybertriage.core.ingest.StreamingJSONParser;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.services.PeriodicExecTask;
import com.dorrolia.df.cybertriage.utils.StreamHelper;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.google.common.eventbus.Subscribe;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.Observable;
import javafx.concurrent.Task;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionIngestScheduler implements PeriodicExecTask{
        
    private final static Logger LOGGER = LoggerFactory.getLogger(CollectionIngestScheduler.class);
    
    /**
     * Private so the only instance is INSTANCE, obtained through getInstance.
     */
    private CollectionIngestScheduler(){
        // private constructor
    }
    
    /**
     * Lets a caller that finds a pass already running return without blocking on the lock; callers
     * that pass the check before the flag is set still wait on the lock and run one after another.
     */
    private final AtomicBoolean schedulingInProgress = new AtomicBoolean(false);    
    
    @Override
    public void execute() {
        
        if (schedulingInProgress.get()){
            return;
        }
        
        synchronized(this){
                
            schedulingInProgress.set(true);
            try {

            DBProvider dbProvider = CoreDatabaseProvider.get().getSystemDdProvider();
            CollectionDataaccessService collectionDataService = new CollectionDataaccessService(dbProvider);

            // Starts empty so that a failed database lookup is logged and the pass simply
            // schedules nothing.
            List<CollectionDataSource> datasources = new ArrayList<>();
            try {
                datasources = collectionDataService.getPendingCollectionDataSources();
            } catch (TskCoreException ex) {
                LOGGER.error("Error looking up collection data sources for scheduling.  ", ex);
            }

            // Sources are taken in the order returned; the first one for which no session spot can
            // be reserved ends the pass, so that source and every later one are not submitted in
            // this pass.
            for (CollectionDataSource datasource:datasources){
                // If bandwidth is not available, break out of loop.  
                if (! (SessionTasksAdmin.tryReserveSessionSpotIfBandwidthAvailable(datasource.getCollectionId())) ){
                    break;
                }

                JSONParseTaskWrapper parserTask = new JSONParseTaskWrapper(datasource);

                // Submitted under the same collection id for which a session spot was just
                // reserved.
                SessionTasksAdmin.getInstance().submitTask(parserTask, 
                                datasource.getCollectionId(),
                                true,
                                SessionTasksAdmin.CancelTaskType.ALWAYS_CANCELLABLE,
                                SessionTasksAdmin.ExecutionMode.PARALLEL, "Processing JSON" );

            }    

            } finally {
                // Cleared in finally so that a runtime exception during a pass cannot leave the
                // flag set and make every later pass return at once.
                schedulingInProgress.set(false);
            }
        }
    }
    
    /**
     * Guava EventBus handler: in any runtime mode other than CLIENT a collection update runs a
     * scheduling pass by calling execute directly; in CLIENT mode the event is ignored.
     */
    @Subscribe
    public void handle(CollectionUpdatedEvent collectionUpdatedEvent){
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT){
            LOGGER.debug("Collection Updated Event {}",collectionUpdatedEvent );
            execute();
        }        
    }

    /**
     * Eagerly created single instance; it is also the monitor that execute synchronizes on.
     */
    private static CollectionIngestScheduler INSTANCE = new CollectionIngestScheduler();
    
    /**
     * Get CollectionIngestScheduler instance
     * 
     * @return the singleton instance
     */
    public static CollectionIngestScheduler getInstance(){
        return INSTANCE;
    }    
    
    
    /**
     * One parse job for one collection data source, run as a JavaFX Task so its title, progress
     * and messages can be observed, and stoppable through cancelTask.
     */
    class JSONParseTaskWrapper extends Task< Void > implements CancellableTask{

        /**
         * Created only in call after both pre-checks pass; stays null if the task is cancelled or
         * ends before that point, which cancelTask allows for.
         */
        private SessionActivity sessionActivity;
        private final Optional<Collection> oCollection;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        private JsonReader jsonReader = null;
        /**
         * Null until call reaches the parsing step, so cancelTask checks it before use.
         */
        private StreamingJSONParser jsonParser = null;
        private final CollectionDataSource dataSource;

        JSONParseTaskWrapper(CollectionDataSource dataSource) {
            
            this.dataSource = dataSource;            
            // The collection is looked up once, when the task is built, not when it runs; an empty
            // Optional makes call log an error and return without parsing.
            this.oCollection = CachedCollections.get().getCollection(dataSource.getCollectionId());
        }
        
        @Override
        public Void call(){

            if (!oCollection.isPresent()){
                LOGGER.error("Scheduled Collection not found : {}", dataSource.getCollectionId());                
                return null;
            }
            
            // A missing file sets the collection state to ERROR in the database and ends the task
            // without starting a session activity.
            if (dataSource.getFQCollectionDSPath().toFile().exists() == false ){               
                LOGGER.error("Collection datasource file not found on disk. Collection Id:{} . Path: {}", 
                                dataSource.getCollectionId(), dataSource.getFQCollectionDSPath().toString());
                
                try {
                    IncidentManager.getInstance().setCollectionJobStatus(dataSource.getCollectionId(), FieldName.COLLECTION_STATE.toString(), SessionState.ERROR.toString());
                } catch (AppException ex) {
                    LOGGER.error("Error updating Collection status in database. Collection id {}", dataSource.getCollectionId(), ex);
                }
                
                return null;
            }
            // Started before the file is opened so the finally block below always has an activity
            // to end and the catch block can record the error on it.
            sessionActivity = new SessionActivity(dataSource.getCollectionId(), SessionActivity.Task.REQUEST_HANDLING,this);
            SessionTasksAdmin.sessionActivityStart(sessionActivity);

            // The file is passed through StreamHelper.getDecompressedStream and read as UTF-8;
            // try-with-resources closes the reader chain whether parsing finishes or throws.
            try( BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                    StreamHelper.getDecompressedStream(new FileInputStream(dataSource.getFQCollectionDSPath().toFile())),StandardCharsets.UTF_8));){

                this.jsonReader = new JsonReader(reader);
                GlobalEventManager.get().postEvent(new NewRemoteCollectionEvent(dataSource.getCollectionId(), true));
                
                // Observe this JavaFX task for client UI updates
                SessionTasksAdmin.getInstance().observeFxTaskUpdates(this, oCollection.get().getCollectionId(), 
                                                                        SessionTasksAdmin.CancelTaskType.ALWAYS_CANCELLABLE);
                
                this.updateTitle("Processing Session " + oCollection.get().getHostName() + " | " + TimestampUtil.formatForDisplay(oCollection.get().getTimestamp()));
                // A negative total makes the JavaFX progress indeterminate, because the amount of
                // data is not known before parsing.
                this.updateProgress(1, -1);
                boolean isSessionDataUpdate = false;
                
                // If this collection was already parsed, treat this run as a session data update
                if (oCollection.get().getPhase1State() ==  PhaseState.COMPLETED){
                    LOGGER.info("Setting collection data update to true, Collection state is {}", oCollection.get().getPhase1State().toString());
                    isSessionDataUpdate = true;
                }
                
                // The update flag is passed straight to the parser, so a collection whose phase 1
                // already completed is parsed as an update to existing session data rather than as
                // a new collection.
                this.jsonParser = new StreamingJSONParser(jsonReader, dataSource.getCollectionId(),null, isSessionDataUpdate);
                
                jsonParser.registerParentTask(sessionActivity);                
                // Forwards each parser status message to this task's message property, so
                // observers of the JavaFX task see the parser's progress text.
                jsonParser.messageProperty().addListener( (Observable observable) -> {
                        updateMessage(jsonParser.getMessage());
                });

                sessionActivity.pulse();
                // Runs on this task's thread and returns once parsing ends.
                jsonParser.parse();

                LOGGER.info("Finished parsing collection. Id {}", dataSource.getCollectionId());
                                                    
            } catch (IOException | AppException | NoSuchAlgorithmException ex) {
                // On a read, parse or algorithm lookup failure, every session activity of this
                // collection is cancelled and the exception is stored on this task's activity.
                SessionTasksAdmin.cancelSessionActivities(dataSource.getCollectionId());
                if (Objects.nonNull(sessionActivity)){
                    sessionActivity.setError(ex);
                }
            }finally{
                // Runs on success and failure alike, so the activity started above is always
                // ended.
                SessionTasksAdmin.sessionActivityEnd(sessionActivity);
            }

            return null;
        }
        
        /**
         * May run on another thread while call is in progress; it cancels the JavaFX task, then
         * flags the parser and session activity only if call has already created them.
         */
        @Override
        public void cancelTask(){
            cancel();
            cancelled.set(true);
            if (jsonParser != null){
                jsonParser.setCancelled(true);
            }
            if (sessionActivity != null){
                sessionActivity.setCancel(true);
            }
        }                        
    }   
}
