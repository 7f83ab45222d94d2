/*
 * Jackson writes the one field through getData. When reading, it builds the object with the
 * no-argument constructor and fills it through setData; with the raw class, T is erased, so
 * nothing checks the value's type.
 */
package com.dorrolia.df.cybertriage.api.services.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON envelope for a single value returned by the REST API, written as {"data": value}. Clients
 * read it with the raw ResultWrapper.class, so the value comes back as the plain JSON type
 * (Integer, String, Boolean and so on).
 *
 * @param <T> type of the wrapped value
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultWrapper<T> {

    private T data;

    public ResultWrapper() {
    }

    public ResultWrapper(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
