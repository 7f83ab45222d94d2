/*
 * Runs one threat-item processing pass for a single collection and phase on a pool thread, fed by
 * producers through queueThreatItem. The expected order is build (which registers one instance per
 * "collectionId|PHASE" key), submit, startPipeline to release the waiting task, queueThreatItem
 * calls, then finishedAddingData to push the end-of-pipeline and end-of-items flags. The call loop
 * sends host-address items to a parallel pipeline on a separate executor and processes all other
 * threat items in a sequential pipeline, waiting on the host futures at each flag. After the loop
 * it finalizes both pipelines, runs the post-pipeline consumer, records the phase state and
 * removes the instance from the registry.
 */
package com.dorrolia.df.cybertriage.pipeline;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.TaskInfo;
import com.dorrolia.df.cybertriage.core.event.session.TaskEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemScoreChangeEvent;
import com.dorrolia.df.cybertriage.core.items.cache.CachedUserAccounts;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatPipelineEntry;
import com.dorrolia.df.cybertriage.core.items.type.ThreatPipelineFlag;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.ExecutorFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import javafx.concurrent.Worker;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a threat item processing pipeline
 * for a single collection and phase.
 */

@ThreadSafe
public class ThreatPipelineProcessorTaskV2 implements Callable<Void> , CancellableTask{

     private static final Logger LOGGER = LoggerFactory.getLogger(ThreatPipelineProcessorTaskV2.class);

    /* UserAccountsManager */
    private final CachedUserAccounts UAM = CachedUserAccounts.get();
    /* Blocking queue used to feed items into the pipeline */
    private final PriorityBlockingQueue<ThreatPipelineEntry> threatItemQueue;

    /* SESSION ID */
    private final Long collectionId;
    
    /* Context object */
    private final Context executionContext;
    
    /**
     * Has a count of one, and call blocks on it until startPipeline or shutdown counts it down, so
     * items can be queued before processing begins.
     */
    private final CountDownLatch startSignal;
    
    private final SessionPhase phase;
    
    /* Action to perform at end of pipeline processing */
    private final Consumer<Context> postPipelineConsumer;
    
    /**
     * Runs on this task's thread each time an end-of-pipeline flag is taken, after all host
     * futures submitted so far have finished; it is skipped when null or when the task is
     * canceled.
     */
    private final Consumer<Context> endOfPipelineConsumer;
    
    /**
     * Marks the start and end of the run, receives a pulse as items are processed, and gets the
     * error if the run throws.
     */
    private final SessionActivity pipelineActivity;
    /* An extra Executor service to parallelize CTHostAddress processing */
    private final ExecutorService ctHostProcessPool = ExecutorFactory.getDNSLookupExecutorService();
    /**
     * Set only by shutdown; checked by the loop, by waitOnFutures, and before each consumer and
     * each phase-state update.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Adds an item to the pipeline.
     * Items are stored into a blocking queue.
     *
     * @param item the item
     */
    public void queueThreatItem(ThreatItem item) {

        // Null items are dropped before the queue or any event sees them. The queue is unbounded,
        // so offer never blocks or rejects; the 100000 given in the constructor is only its
        // initial capacity.
        if (item == null) return;

        /* Queue the item for processing.  */
         threatItemQueue.offer(item);

                 /* files are only reported when content was collected or analysis results exist */
                 if (item instanceof CTFile) {
                     // A file counts as ingested only if its content was collected or it has at
                     // least one analysis result; otherwise it is still queued but no ingest event
                     // fires.
                     if ( ((CTFile)item).wasContentCollected() || ((CTFile)item).getAnalysisResults().size() > 0) {
                        CyberDbEvents.fireNewItemIngestedEvent(collectionId, item.getRecordId(),item.getObjectType()); 
                     }
                 }  else if ( item instanceof CTProcessInstance) {
                     CTProcessInstance pi = (CTProcessInstance) item;
                     // Only running process instances fire an ingest event.
                     if ( pi.isRunningProcess()) {
                        CyberDbEvents.fireNewItemIngestedEvent(collectionId, item.getRecordId(),item.getObjectType()); 
                     }
                 } else if ( (item instanceof  CTLogonSession )|| (item instanceof CTWindowsEvent)) {
                     // logon sessions and windows events are not reported as ingested items
                 } else {
                     // Every item type not matched above fires an ingest event unconditionally.
                     CyberDbEvents.fireNewItemIngestedEvent(collectionId, item.getRecordId(),item.getObjectType());         
                 }

        // Compares by enum declaration order: an item whose score is declared at or after
        // LIKELY_NOTABLE fires a change from NONE to that score as soon as it is queued, before
        // any pipeline stage runs.
        if (item.getScore().ordinal() >= CTScore.LIKELY_NOTABLE.ordinal()) {
            CyberDbEvents.fireThreatScoreChangeEvent(new ThreatItemScoreChangeEvent(item.getCollectionId(), item.getRecordId(), CTScore.NONE, item.getScore()));
        }


    }

 
    /**
     * Processes all data items and runs the enrichers if the pipeline is supposed to enable them
     *
     * @return Void
     */
    @Override
    public Void call() {
        
        try {
            // Blocks until startPipeline or shutdown; if interrupted while waiting, the interrupt
            // flag is restored and the task returns without starting the activity or building
            // pipelines.
            startSignal.await();
        } catch (InterruptedException ex) {
            LOGGER.warn ( "Pipeline processing was interrupted before starting");
            Thread.currentThread().interrupt();
            return null;
        }
        
        // Set before the factory builds the pipelines from this context.
        executionContext.setPipelineTask(this);
        
        SessionTasksAdmin.sessionActivityStart(pipelineActivity);
        
        // Both pipelines are built from the same context: the false variant processes items one at
        // a time on this thread, and the true variant is called concurrently from
        // ctHostProcessPool threads.
        Pipeline pipeline = new PipelineFactory().get(executionContext,false);
        Pipeline parallelPipeline = new PipelineFactory().get(executionContext,true);
        
        long threatItemCount = 0L;
        // Atomic because it is incremented inside the host-address lambdas on pool threads.
        AtomicLong hostsCount = new AtomicLong(0L);
        // Stored in whole epoch seconds, so the logged duration is truncated to seconds.
        long startTime = Instant.now().getEpochSecond();
        List<Future<Result>> ctHostsPipelineResultFuturesLists = new ArrayList<>();

        LOGGER.info ( "Starting pipeline processing {}-{}", collectionId, phase.name());
        
        try {
       
            // The loop ends when the EOI flag is taken or when canceled is set; cancellation is
            // noticed at the next iteration, after the current inline item's processing returns.
            while (!canceled.get()) {
             
                // Polls instead of blocking in take so the canceled flag is rechecked: an empty
                // queue parks for 100,000,000 ns, that is 0.1 s, before looping again.
                if (!Objects.nonNull( threatItemQueue.peek())) {
                    LOGGER.debug("Pipeline {}-{} going to park ..", collectionId, phase.name());
                    LockSupport.parkNanos(100000000L);
                    continue;    
                }

                // Only this loop removes entries, so after a non-null peek take returns without
                // blocking. Entries come out highest entry-type ordinal first, and entries of
                // equal type have no guaranteed order among themselves.
                ThreatPipelineEntry pipelineItem = threatItemQueue.take();

                if (pipelineItem.getPipelineEntryType() == ThreatPipelineEntry.Type.THREAT_ITEM) {
                        
                    // Host addresses are handed to the parallel pipeline and their futures kept;
                    // every other threat item is processed inline and counted.
                    if ( !(pipelineItem instanceof CTHostAddress)) {
                        pipeline.process((ThreatItem) pipelineItem);
                        threatItemCount++;
                        pipelineActivity.pulse();
                    } else {
                        
                        // The host count and the pulse are updated when the task runs on the pool,
                        // not when it is submitted.
                        ctHostsPipelineResultFuturesLists.add(ctHostProcessPool.submit(()-> {
                            hostsCount.incrementAndGet(); 
                            pipelineActivity.pulse();
                            return parallelPipeline.process((ThreatItem)pipelineItem);
                        }));
                        
                    }
                }

                /* Wait for the submitted host items to finish, then run the end of pipeline consumer. */
                if (pipelineItem.getPipelineEntryType() == ThreatPipelineEntry.Type.PIPELINE_SIGNAL_END_OF_PIPELINE) {
                    LOGGER.info("Waiting for DNS processing to complete {}-{}. Non host item processing completed." , collectionId, phase.name());   
                    
                    // Blocks until every host future submitted so far completes, or cancels them
                    // if the task is canceled; the list is then cleared so the next batch starts
                    // empty.
                    waitOnFutures( ctHostsPipelineResultFuturesLists);
                    
                    ctHostsPipelineResultFuturesLists.clear();
                    
                    if (Objects.nonNull(endOfPipelineConsumer) && !canceled.get()) {
                        LOGGER.info ( "Starting end of pipeline processing (batch) {}-{}." , collectionId, phase.name());  
                        endOfPipelineConsumer.accept(executionContext);
                        LOGGER.info ( "Completed end of pipeline processing (batch) {}-{}." , collectionId, phase.name());  
                    }
                }

                if (pipelineItem.getPipelineEntryType() == ThreatPipelineEntry.Type.PIPELINE_SIGNAL_EOI) {    
                    LOGGER.info("Pipeline processing complete {}-{} in {}s. Items processed: {}. Hosts Processed: {}.", collectionId, phase.name(), Instant.now().getEpochSecond() - startTime, threatItemCount, hostsCount);
                    waitOnFutures(ctHostsPipelineResultFuturesLists);
                    ctHostsPipelineResultFuturesLists.clear();
                    break;
                }
            }

            // Finalization runs whether the loop ended at EOI or through cancellation.
            pipeline.finalizePipelineData();
            parallelPipeline.finalizePipelineData();
            
            if (Objects.nonNull(postPipelineConsumer) && !canceled.get()) {
                LOGGER.info ( "Starting Post pipeline processing {}-{}." , collectionId, phase.name());  
                postPipelineConsumer.accept(executionContext);
                LOGGER.info ( "Completed Post pipeline processing {}-{}." , collectionId, phase.name());  
            }   
            
            // Only PHASE1 and PHASE2 are marked COMPLETED; a canceled run of any phase is passed
            // CANCELED, but setPhaseState writes only for PHASE1 and PHASE2.
            if (!canceled.get() && (phase == SessionPhase.PHASE1 || phase == SessionPhase.PHASE2)) {
                setPhaseState(PhaseState.COMPLETED);    
            }
            if (canceled.get())
                setPhaseState(PhaseState.CANCELED);
            
            
        } catch (Throwable ex) {
            // Any Throwable from processing, finalization or the consumers is recorded on the
            // activity, and the phase state is set to ERROR instead of the throwable propagating
            // from call.
            pipelineActivity.setError(ex);
            LOGGER.error( "Unexpected error detected in pipeline processing.. {}-{}" , collectionId, phase.name(), ex);    
            setPhaseState(PhaseState.ERROR);
            
        } finally {
            
            // Runs on success, cancel and error: ends the activity, shuts both pipelines down,
            // closes the UI task and unregisters the instance.
            SessionTasksAdmin.sessionActivityEnd(pipelineActivity);
            // Shutdown the parallel pipeline that we are using to process CTHostAddress instances
            parallelPipeline.shutdown();
            cleanup(pipeline );
        }
        
       return null;
    }
    
    private void waitOnFutures(List<Future<Result>> futuresList) {
        
          // Futures are handled in list order; a failure or cancellation of one is logged and the
          // rest are still awaited.
          for(Future<Result> ftr : futuresList) { 
                    try
                    { 
                        // Posts the same UI message once per future, including futures that are
                        // then cancelled.
                        doUpdateMessage(phase.toString(),collectionId, "Processing domain names");
                        if (canceled.get()) {
                            // Passing true interrupts the host task if it is already running; a
                            // future not yet started is simply cancelled.
                            ftr.cancel(true); 
                        } else {
                            // Blocks with no timeout until this host item's processing finishes;
                            // an exception thrown there surfaces as an ExecutionException and is
                            // logged below.
                            ftr.get();
                            pipelineActivity.pulse();
                        }
                    } catch (Throwable e) { 
                        LOGGER.error("Error processing item in pipeline ",e);  
                    } 
                } 
    }
             
    private void setPhaseState ( PhaseState state) {

        // Throws IllegalStateException if the collection is not in the cached collections.
        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow( () -> new IllegalStateException( "Session invalid"));

        SessionState sessionState = session.getIngestState();
        // A session already marked CANCELED or ERROR keeps that state; no phase state is written
        // over it.
        if ( sessionState == SessionState.CANCELED || sessionState == SessionState.ERROR )
            return;
        
        try {
            // Only PHASE1 and PHASE2 have a state field, so for other phases nothing is written. A
            // database error is logged, not rethrown.
            if (phase == SessionPhase.PHASE1 )      
                IncidentManager.getInstance().setCollectionJobStatus(collectionId,FieldName.PHASE1_STATE.toString(),state.toString());
            if (phase == SessionPhase.PHASE2 )
                IncidentManager.getInstance().setCollectionJobStatus(collectionId,FieldName.PHASE2_STATE.toString(),state.toString());

        } catch (AppException exx) {
            LOGGER.error ("Error updating session status in db session id {}", collectionId,exx);
        }
        
    }

    @Override
    public void cancelTask() {
        // Cancellation goes through shutdown, so it only sets the flag and releases the start
        // latch; running pipeline work is not interrupted here.
        shutdown();
    }
    /**
     * Close resources and perform cleanup tasks.
     */
    private void cleanup( Pipeline pipeline ) {
        pipeline.shutdown();
        // Sends the SUCCEEDED event for the same UI task id that doUpdateMessage posts to, closing
        // that entry.
        stopUIUpdates(phase.toString());
        // remove the instance from local collection
        INSTANCE.remove(collectionId + "|" + phase.name());
    }

    /**
     * Display a message related do current pipeline state;
     *
     * @param item                 the item
     * @param pipelinePhaseName    the pipeline phase name
     */
    static void doUpdateMessage(ThreatItem item,  String pipelinePhaseName) {
        // The whole message is limited to 100 characters by replacing its middle with "..."; for
        // example, a 150-character message keeps 97 of its characters around the three-character
        // ellipsis.
        String message =  StringUtils.abbreviateMiddle("Processing item : " + item.getItemName(), "..." , 100) ;
        Long collectionId = item.getCollectionId();
        doUpdateMessage(pipelinePhaseName, collectionId, message);
    }

    /**
     * Display a message related do current pipeline state;
     *
     * @param phase the phase
     * @param collectionId the session id
     * @param message          the message
     */
    public static void doUpdateMessage(String phase,  Long collectionId, String message) {
 
        LOGGER.trace(message);
        // The id depends only on the phase name, so every message for a phase updates the same UI
        // task entry, and stopUIUpdates closes it by the same id.
        TaskInfo info = new TaskInfo("ThreatPipelineUIUpdate_"+ phase, TaskInfo.TaskType.MessageUpdate);  // leave the progress bar alone.
        info.setMessage(message);

        info.setTitle("Threat Pipeline Processor "+phase);
        info.setMax(10);
        info.setWorkDone(-1);
        info.setTaskState(Worker.State.RUNNING);
        info.setDisplayOrder(2);

        // Touches no instance state; it only posts an event tagged with the given collection id.
        GlobalEventManager.get().postEvent(new TaskEvent(collectionId,info));
    }
    
    /**
     * Stop UI updates.
     * Sends a done event to UI monitors.
     *
     * @param phase    the pipeline phase name
     */
    private void stopUIUpdates(String phase) {

            TaskInfo info = new TaskInfo("ThreatPipelineUIUpdate_"+ phase, TaskInfo.TaskType.StateChange);
            info.setTaskState(Worker.State.SUCCEEDED);
            LOGGER.info ("Posting done Event for pipeline UI messages {} ", info); 
            GlobalEventManager.get().postEvent(new TaskEvent(collectionId,info));
    }
    
    public void startPipeline() {
        // Releases call from its wait; further calls have no effect because the latch count is
        // one.
        startSignal.countDown();
    }

    public final void shutdown() {
        LOGGER.info( "Threat processing pipeline forced shutdown.");
        // The flag is set before the latch is released, so a task that had not started sees
        // canceled as soon as it wakes and skips the loop; it then still finalizes and records
        // CANCELED.
        canceled.set(true);
        // Release the start signal so a task that has not started yet can exit.
        startSignal.countDown();
    }
    
    /** Signals that no more items will be added to the pipeline.
     */
    public void finishedAddingData() {
        // The end-of-pipeline flag triggers the batch consumer after host futures finish, and the
        // EOI flag ends the loop. Their position in the queue is decided by the comparator's
        // entry-type ordinals, not by arrival order.
        ThreatPipelineFlag endOfPipelineFlag = new ThreatPipelineFlag(ThreatPipelineEntry.Type.PIPELINE_SIGNAL_END_OF_PIPELINE);
        threatItemQueue.offer(endOfPipelineFlag); 
        ThreatPipelineFlag endOfitemsFlag = new ThreatPipelineFlag(ThreatPipelineEntry.Type.PIPELINE_SIGNAL_EOI);
        threatItemQueue.offer(endOfitemsFlag);
        LOGGER.debug( "Finished adding data to  pipeline. {}" , collectionId, phase.name());
    }
    
    private ThreatPipelineProcessorTaskV2(Long collectionId, SessionPhase phase, Consumer<Context> endOfPipelineConsumer, Consumer<Context> postPipelineConsumer) {

        this.collectionId = collectionId;
        this.phase = phase;
        this.endOfPipelineConsumer = endOfPipelineConsumer;
        this.postPipelineConsumer = postPipelineConsumer;
        // Entries with a higher entry type ordinal are taken first.
        this.threatItemQueue = new PriorityBlockingQueue<>(100000,(t1,t2) -> t2.getPipelineEntryType().ordinal() - t1.getPipelineEntryType().ordinal() );
        
        // The context also stores the collection id under SESSION_ID and the phase under PHASE.
        executionContext = new Context(phase,collectionId);
        executionContext.put("SESSION_ID", collectionId);
        executionContext.put("PHASE",phase);
        // Phases other than PHASE1, PHASE2 and RESCAN get a null task on their activity.
        SessionActivity.Task task = phase == SessionPhase.PHASE1 ? SessionActivity.Task.PIPELINE_PROCESSING_PHASE1 : 
                                    phase == SessionPhase.PHASE2 ? SessionActivity.Task.PIPELINE_PROCESSING_PHASE2 : 
                                    phase == SessionPhase.RESCAN ? SessionActivity.Task.PIPELINE_PROCESSING_RESCAN : null;
        
        this.pipelineActivity = new SessionActivity(collectionId,task,this);
        startSignal = new CountDownLatch(1);

       
    }
    
    public SessionPhase getPhase() {
        return phase;
    }
    
    public static ThreatPipelineProcessorTaskV2 get(Long collectionId,SessionPhase phase) throws IllegalStateException {

        // Looks up by the same "collectionId|PHASE" key that build uses; an instance is found only
        // between build and the end of call's cleanup, and otherwise this throws.
        if ( INSTANCE.containsKey(collectionId +"|"+ phase.name()))
            return INSTANCE.get(collectionId + "|"+phase.name());
        else
            throw new IllegalStateException(String.format("Session Id %s | %s not found. Use ThreatPipelineProcessorTask.build to get a new instance.", collectionId,phase.name()));
    }
    public static ThreatPipelineProcessorTaskV2 build(Long collectionId,SessionPhase phase, Consumer<Context> endOfPipelineRunnable, Consumer<Context> postPipelineRunnable) {
       
        // computeIfAbsent gives concurrent callers with the same key the same instance; if one
        // already exists, the consumers passed here are ignored.
        return INSTANCE.computeIfAbsent(collectionId + "|"+phase.name(), s -> new ThreatPipelineProcessorTaskV2(collectionId,phase, endOfPipelineRunnable, postPipelineRunnable));

    }
 
    /**
     * Submits this task to the pipeline pool.
     *
     */
    public ThreatPipelineProcessorTaskV2 submit() {
        
        // The task starts on the pipeline pool but waits on the start latch until startPipeline or
        // shutdown; returning this allows chaining.
        ExecutorFactory.getPipelinePool().submit(this);

        return this;
    }
    
    /* Local collection of instances keyed by collection id and phase. */
    private static final Map<String, ThreatPipelineProcessorTaskV2> INSTANCE = new ConcurrentHashMap<>(); 
 
}
