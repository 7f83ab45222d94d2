/*
 * Jackson builds this object through the @JsonCreator constructor and ignores any property other
 * than "items". A missing or null "items" becomes an empty list, so getItems never returns null. A
 * list that is present is kept as given.
 */
package com.dorrolia.df.cybertriage.telemetry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Answer of the cloud service's excluded hosts query: the host ids ({"items": [...]}) for which no
 * threat telemetry is sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExcludedHostResult {

    private final List<String> items;

    @JsonCreator
    public ExcludedHostResult(@JsonProperty("items") List<String> items) {
        this.items = items == null ? Collections.emptyList() : items;
    }

    public List<String> getItems() {
        return items;
    }
}
