/*
 * Holds per-run state shared by a pipeline's modules. The session phase and collection id are
 * fixed at construction, and the task reference is set afterwards. Modules read and write a
 * string-keyed bag of values through put and get, and record errors in a list that callers read
 * back as a snapshot.
 */
package com.dorrolia.df.cybertriage.pipeline;

import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleProcessException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class Context {

    /**
     * The list is copy-on-write, so addException can be called from several threads, and
     * getProcessExceptions returns an unmodifiable copy taken at that moment.
     */
    private final List<ModuleProcessException> processException = new CopyOnWriteArrayList<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so put with either one null throws
     * NullPointerException, and get with a null key does too.
     */
    private final Map<String, Object> propertyBag = new ConcurrentHashMap<>();
    private final SessionPhase executionPhase;
    private final Long collectionId;
    private ThreatPipelineProcessorTaskV2 pipelineTask = null;

    public Context(SessionPhase executionPhase, Long collectionId) {
        this.executionPhase = executionPhase;
        this.collectionId = collectionId;
    }

    public void addException(ModuleProcessException e) {
        processException.add(e);
    }

    public List<ModuleProcessException> getProcessExceptions() {
        return List.copyOf(this.processException);
    }

    synchronized public void put(String string, Object object) {
        this.propertyBag.put(string, object);
    }

    synchronized public Object get(String string) {
        return this.propertyBag.get(string);
    }

    public SessionPhase getExecutionPhase() {
        return executionPhase;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public ThreatPipelineProcessorTaskV2 getPipelineTask() {
        return pipelineTask;
    }

    public void setPipelineTask(ThreatPipelineProcessorTaskV2 pipelineTask) {
        this.pipelineTask = pipelineTask;
    }

}
