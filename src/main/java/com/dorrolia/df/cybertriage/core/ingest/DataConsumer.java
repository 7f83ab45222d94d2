/*
 * Contract for a sink that takes items one at a time as a type name plus attribute map, with a
 * separate flush.
 */
package com.dorrolia.df.cybertriage.core.ingest;

import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;

import java.io.IOException;
import java.util.Map;

public interface DataConsumer {

    public void consumeItem(DataTypeName itemType, Map<String, Object> attributeMap) throws IOException;
    public void flush();

}
