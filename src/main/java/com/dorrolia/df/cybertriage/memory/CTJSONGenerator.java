/*
 * Streams memory-scan results as one JSON document through a Jackson generator over a
 * caller-supplied Writer. writeJSONHeader opens the nested arrays, writeParams and the item and
 * progress writers append objects inside the output section, and writeJSONFooter closes
 * everything. Two flags keep that order: objects written before the header or after the footer are
 * logged and dropped instead of corrupting the stream. Every public method synchronizes on the
 * instance because the generator and lastMessage are shared with a heartbeat thread, and output is
 * flushed only at the header, at the footer and on request.
 */
package com.dorrolia.df.cybertriage.memory;

import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the results of a memory image scan in the collection JSON layout that the ingest
 * (StreamingJSONParser) reads:
 *
 * <pre>
 * {"cyberTriageAgentOutput":[
 *   {"cyberTriageOutputSection":[ {"params":{...}}, {"process":{...}}, {"progress":{...}}, ... ]},
 *   {"cyberTriageEndOfSection":"1"}
 * ]
 * }
 * </pre>
 *
 * Everything goes into one output section, so the params ask the ingest to skip the second phase.
 * The methods are synchronized because a heartbeat thread writes work-done messages alongside the
 * scan. Once the footer is written the document is complete, and later writes are dropped.
 */
public class CTJSONGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTJSONGenerator.class);

    private static final String AGENT_OUTPUT = "cyberTriageAgentOutput";
    private static final String OUTPUT_SECTION = "cyberTriageOutputSection";
    private static final String END_OF_SECTION = "cyberTriageEndOfSection";
    private static final String WORK_DONE = "workDone";

    /**
     * With flushing after each value turned off, writing an item does not push it to the writer;
     * pushes happen only through the explicit flushes.
     */
    private final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FLUSH_AFTER_WRITE_VALUE);
    private final JsonGenerator generator;
    /**
     * Items may be written only after the header; the header flag is never reset.
     */
    private boolean headerWritten = false;
    /**
     * Once set, the document is closed for good and every later write is dropped.
     */
    private boolean footerWritten = false;
    /**
     * Repeated with work-done updates, since the ingest shows progress only along with a message.
     */
    private String lastMessage = "";

    /**
     * The writer is not closed by this class.
     */
    public CTJSONGenerator(Writer writer) {
        try {
            // The generator wraps the writer it is given; the document grows on that writer as
            // each method runs.
            this.generator = mapper.getFactory().createGenerator(writer);
        } catch (IOException ex) {
            // Creating a generator only wraps the writer; nothing is written yet.
            throw new UncheckedIOException(ex);
        }
        // Without this, closing the generator would also close the writer.
        this.generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    }

    /**
     * Opens the document and its output section.
     */
    public synchronized void writeJSONHeader() throws IOException {
        // A second call does nothing, so the root object is never opened twice.
        if (headerWritten) {
            return;
        }
        generator.writeStartObject();
        generator.writeFieldName(AGENT_OUTPUT);
        generator.writeStartArray();
        generator.writeStartObject();
        generator.writeFieldName(OUTPUT_SECTION);
        generator.writeStartArray();
        headerWritten = true;
        // Flushing here lets the reader start parsing before any item arrives.
        generator.flush();
    }

    /**
     * Writes the params object: the scanned image and, since a memory scan has one output
     * section, skip_full_scan = yes.
     */
    public synchronized void writeParams(String imagePath) throws IOException {
        // A LinkedHashMap keeps the keys in insertion order in the output.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(FieldName.INPUT_PATH.toString(), imagePath);
        params.put(FieldName.SKIP_FULL_SCAN.toString(), "yes");
        writeJSONObject(DataTypeName.PARAMS.toString(), params);
    }

    /**
     * Writes one item, e.g. ("process", map), as {"process":{...}} into the output section.
     */
    public synchronized void writeJSONObject(String name, Map<String, ?> properties) throws IOException {
        // Before the header or after the footer the item is dropped and logged instead of being
        // written outside the arrays.
        if (!isOpen(name)) {
            return;
        }
        generator.writeStartObject();
        generator.writeFieldName(name);
        // The map becomes the nested object value; nested maps and lists inside it are serialized
        // the same way.
        mapper.writeValue(generator, properties);
        generator.writeEndObject();
    }

    public synchronized void writerProgressMessage(String message, String controlMessage) throws IOException {
        writerProgressMessage(message, controlMessage, false);
    }

    /**
     * Writes {"progress":{"message":...,"controlMessage":...}}; a null control message is left
     * out.
     *
     * @param flush true to push the message to the reader at once
     */
    public synchronized void writerProgressMessage(String message, String controlMessage, boolean flush) throws IOException {
        Map<String, Object> progress = new LinkedHashMap<>();
        // A null message is written as an empty string, so the message key is always present.
        progress.put(FieldName.MESSAGE.toString(), message == null ? "" : message);
        if (controlMessage != null) {
            progress.put(FieldName.CONTROL_MESSAGE.toString(), controlMessage);
        }
        // Only non-blank messages are remembered, so a blank update does not erase the text that
        // later heartbeats repeat.
        if (StringUtils.isNotBlank(message)) {
            lastMessage = message;
        }
        writeJSONObject(DataTypeName.PROGRESS.toString(), progress);
        if (flush) {
            flush();
        }
    }

    /**
     * Writes {"progress":{"workDone":n,"message":last message}}. The ingest ignores values of 0
     * and below, so -1 serves as a heartbeat.
     *
     * @param flush true to push the message to the reader at once
     */
    public synchronized void writerWorkDoneMessage(int workDone, boolean flush) throws IOException {
        Map<String, Object> progress = new LinkedHashMap<>();
        progress.put(WORK_DONE, workDone);
        // After writerProgressMessage("Scanning processes", null), writerWorkDoneMessage(40, true)
        // writes {"progress":{"workDone":40,"message":"Scanning processes"}}.
        if (StringUtils.isNotBlank(lastMessage)) {
            progress.put(FieldName.MESSAGE.toString(), lastMessage);
        }
        writeJSONObject(DataTypeName.PROGRESS.toString(), progress);
        if (flush) {
            flush();
        }
    }

    /**
     * Closes the section and the document and flushes. The final "}" stands on a line of its own,
     * which is how a receiver spooling the stream to disk recognises its end.
     */
    public synchronized void writeJSONFooter() throws IOException {
        // Without a header there is nothing to close; a second call would add brackets after a
        // finished document.
        if (!headerWritten || footerWritten) {
            return;
        }
        // Closes the output-section array and its wrapping object, then adds
        // {"cyberTriageEndOfSection":"1"} as the next element of the agent-output array before
        // closing that array.
        generator.writeEndArray();
        generator.writeEndObject();
        generator.writeStartObject();
        generator.writeStringField(END_OF_SECTION, "1");
        generator.writeEndObject();
        generator.writeEndArray();
        // This newline puts the root's closing brace at the start of a line.
        generator.writeRaw("\n");
        generator.writeEndObject();
        // The trailing newline ends that last line.
        generator.writeRaw("\n");
        footerWritten = true;
        generator.flush();
    }

    private void flush() throws IOException {
        // Outside the document nothing is flushed here; the header and footer flush on their own.
        if (headerWritten && !footerWritten) {
            generator.flush();
        }
    }

    private boolean isOpen(String name) {
        if (!headerWritten || footerWritten) {
            // Logged at debug level only; the caller gets no error.
            LOGGER.debug("Dropping '{}' object written outside of the document", name);
            return false;
        }
        return true;
    }
}
