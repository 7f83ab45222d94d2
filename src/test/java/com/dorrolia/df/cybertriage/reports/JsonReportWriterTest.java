/*
 * Builds a collection and a web-history item in memory, without any database, and turns the item
 * into its JSON-report map through the writer that the factory returns for the JSON format. The
 * map is written with Jackson and read back, so the checks see exactly what a report file would
 * hold.
 */
package com.dorrolia.df.cybertriage.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Items as the JSON report and the JSON-lines timeline write them.
 */
class JsonReportWriterTest {

    /**
     * An id that exists only in the in-memory cache.
     */
    private static final long COLLECTION_ID = 987_654L;

    @Test
    void itemIsWrittenWithItsFieldsThreatTypeAndScoreText() throws Exception {
        // Built directly, with a completed state, and never stored.
        Collection collection = new Collection(1L, COLLECTION_ID, 2L, "wkstn-07", 1_700_000_000_000L, "3.0.0",
                SessionIngestType.DISK_IMAGE, false, false, false, SessionState.COMPLETED,
                PhaseState.COMPLETED, PhaseState.COMPLETED, PhaseState.NOT_REQUESTED, PhaseState.NOT_REQUESTED,
                "", List.of(), 0L, 0L, false);
        // Cached under the same id that the artifact carries in its COLLECTION_ID field.
        CachedCollections.get().addNewSession(collection);

        Map<String, Object> artifact = new HashMap<>();
        artifact.put(FieldName.COLLECTION_ID.toString(), COLLECTION_ID);
        artifact.put(FieldName.TYPE.toString(), CTWebArtifact.ArtifactType.HISTORY.name());
        artifact.put(FieldName.VISIT_TYPE.toString(), CTWebArtifact.VisitType.TYPED.name());
        artifact.put(FieldName.URL.toString(), "https://example.org/login");
        artifact.put(FieldName.ACCESS_DATE.toString(), 1_699_999_000_000L);
        // The item is made from the raw field map alone.
        CTWebArtifact item = new CTWebArtifact(artifact);

        ReportWriter writer = SessionReportWriterFactory.get(ReportFormat.JSON, collection);
        // toJSONMap is declared on JsonReportWriter, so the factory's result is cast.
        Map<String, Object> jsonMap = ((JsonReportWriter) writer).toJSONMap(item);
        StringWriter out = new StringWriter();
        // The round trip shows how the values look once written as JSON.
        new ObjectMapper().writeValue(out, List.of(jsonMap));
        List<Map<String, Object>> read = new ObjectMapper().readValue(out.toString(), List.class);

        Map<String, Object> entry = read.get(0);
        // The threat type is the display text of the item's type.
        assertEquals("Web Artifacts", entry.get("threat_type"));
        // The score is its text, not the score object of the item's own map.
        assertTrue(entry.get("score") instanceof String, String.valueOf(entry.get("score")));
        assertEquals("https://example.org/login", entry.get(FieldName.URL.toString()));
        assertEquals("HISTORY", entry.get(FieldName.TYPE.toString()));
        // Read through Number because the parsed type depends on the size; 1_699_999_000_000 is
        // too big for an int.
        assertEquals(1_699_999_000_000L, ((Number) entry.get(FieldName.ACCESS_DATE.toString())).longValue());
        // Only the score text is written, with no separate description field.
        assertFalse(entry.containsKey("score_description"));
    }
}
