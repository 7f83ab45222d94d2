/*
 * Non-instantiable holder of one static builder; the REST server and client each register the
 * provider it returns on their object mapper, with the id constant below as the only registered
 * filter.
 */
package com.dorrolia.df.cybertriage.api.services.config;

import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

/**
 * Jackson filters for the REST server's and the REST client's object mappers.
 */
public class FilterProviderFactory {

    /**
     * Filter id used by the classes that carry user credentials (see SessionDTO).
     */
    private static final String CREDENTIALS_FILTER = "credentials-filter";

    /**
     * Private, so the class is never instantiated; everything in it is static.
     */
    private FilterProviderFactory() {
    }

    /**
     * Supplies the "credentials-filter" that classes annotated with it need in order to be
     * serialised at all. The filter writes every property: the one request that carries such a
     * class is the client's request for a live collection, and the server needs the user id and
     * password in it to log on to the target host. A class that names a filter id not registered
     * here is written unfiltered instead of failing.
     */
    public static FilterProvider getCredentialsPropertyFilterProvider() {
        // Built anew on each call, so every caller gets its own provider object.
        return new SimpleFilterProvider()
                .addFilter(CREDENTIALS_FILTER, SimpleBeanPropertyFilter.serializeAll())
                .setFailOnUnknownId(false);
    }
}
