/*
 * Exception under CTBaseException that carries a list of collection ids along with its message and
 * optional cause. Every constructor, the getter and the setter pass the list through List.copyOf.
 * The held list is therefore unmodifiable, later changes to a caller's list do not reach it, and a
 * null list or null element throws NullPointerException.
 */
package com.dorrolia.df.cybertriage.exception;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

import java.util.List;

public class InsertCollectionRecordsException extends CTBaseException {

    private List<Long> collectionIds;
    public InsertCollectionRecordsException(List<Long> collectionIds, String message){
        super(message);
        this.collectionIds = List.copyOf(collectionIds);
    }

    public InsertCollectionRecordsException(List<Long> collectionIds, String message, Throwable ex){
        super(message, ex);
        this.collectionIds = List.copyOf(collectionIds);
    }
    public List<Long> getCollectionIds() {
        return List.copyOf(collectionIds);
    }

    public void setCollectionIds(List<Long> collectionIds) {
        this.collectionIds = List.copyOf(collectionIds);
    }
}
