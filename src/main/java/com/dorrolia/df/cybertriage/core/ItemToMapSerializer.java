/*
 * Jackson serializer that writes whatever MapSerializer.toMap() returns, so the JSON shape is that
 * map's. If building or writing the map throws, the error is logged and swallowed instead of
 * failing the whole serialization.
 */
package com.dorrolia.df.cybertriage.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemToMapSerializer extends JsonSerializer<MapSerializer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemToMapSerializer.class);

    @Override
    public void serialize(MapSerializer item, JsonGenerator jg, SerializerProvider sp) throws IOException {
        try {
            jg.writeObject(item.toMap());
        } catch (Exception ex) {
            LOGGER.error("Error serializing item {} ", item, ex);
        }
    }
}
