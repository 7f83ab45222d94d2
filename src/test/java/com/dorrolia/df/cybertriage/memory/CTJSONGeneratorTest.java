package com.dorrolia.df.cybertriage.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The memory scan output as the ingest reads it: one output section of single-item objects.
 */
class CTJSONGeneratorTest {

    @Test
    void scanOutputHasTheCollectionLayoutAndEndsAtTheFirstFooter() throws Exception {
        StringWriter out = new StringWriter();
        CTJSONGenerator generator = new CTJSONGenerator(out);

        generator.writeJSONHeader();
        generator.writeParams("C:\\images\\host.mem");
        generator.writeJSONObject("process", Map.of("pid", "4", "name", "System \"kernel\""));
        generator.writerProgressMessage("Generating process list - pslist", null);
        generator.writerWorkDoneMessage(15, true);
        generator.writerProgressMessage("Analysis cancelled.", null, false);
        generator.writeJSONFooter();
        // The scan driver may report a cancellation more than once.
        generator.writerProgressMessage("Analysis cancelled.", null, false);
        generator.writeJSONFooter();

        String json = out.toString();
        assertTrue(json.endsWith("\n}\n"), json);

        List<String> items = new ArrayList<>();
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.beginObject();
            assertEquals("cyberTriageAgentOutput", reader.nextName());
            reader.beginArray();
            reader.beginObject();
            assertEquals("cyberTriageOutputSection", reader.nextName());
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String name = reader.nextName();
                reader.beginObject();
                StringBuilder item = new StringBuilder(name);
                while (reader.hasNext()) {
                    String field = reader.nextName();
                    String value = reader.peek() == JsonToken.NUMBER ? String.valueOf(reader.nextInt()) : reader.nextString();
                    item.append(' ').append(field).append('=').append(value);
                }
                reader.endObject();
                reader.endObject();
                items.add(item.toString());
            }
            reader.endArray();
            reader.endObject();
            reader.beginObject();
            assertEquals("cyberTriageEndOfSection", reader.nextName());
            reader.nextString();
            reader.endObject();
            reader.endArray();
            reader.endObject();
            assertEquals(JsonToken.END_DOCUMENT, reader.peek());
        }

        assertEquals("params inputPath=C:\\images\\host.mem skip_full_scan=yes", items.get(0));
        assertTrue(items.get(1).startsWith("process "), items.get(1));
        assertTrue(items.get(1).contains("name=System \"kernel\""), items.get(1));
        assertEquals("progress message=Generating process list - pslist", items.get(2));
        // Work done repeats the last message, since the ingest shows progress only with one.
        assertEquals("progress workDone=15 message=Generating process list - pslist", items.get(3));
        assertEquals("progress message=Analysis cancelled.", items.get(4));
        assertEquals(5, items.size());
    }
}
