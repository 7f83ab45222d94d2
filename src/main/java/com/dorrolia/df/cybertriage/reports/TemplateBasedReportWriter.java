/*
 * Base for HTML report writers that render the Pebble template named by getTemplateName with the
 * map from getContext. A static initializer builds one shared engine with a classpath loader and
 * PebbleExtension. It preloads the incident, session and networkgraph templates into a cache that
 * writeReport reads by name.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.exception.AppException;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.loader.ClasspathLoader;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TemplateBasedReportWriter implements ReportWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateBasedReportWriter.class);

    private static PebbleEngine engine;

    private static Map<String, PebbleTemplate> cachedTemplates;

    static {
        initializeTemplateEngine();
    }

    /**
     * Initialize template engine and preload templates from resource path:
     *
     * <p>
     * com/dorrolia/df/cybertriage/reports/template
     */
    private static void initializeTemplateEngine() {
        ClasspathLoader loader = new ClasspathLoader();
        // A name such as session is combined with this prefix and the .html suffix to locate the
        // resource.
        loader.setPrefix("com/dorrolia/df/cybertriage/reports/template");
        loader.setSuffix(".html");

        engine = new PebbleEngine.Builder()
                .loader(loader)
                .extension(new PebbleExtension())
                .build();

        cachedTemplates = new HashMap<>();
        try {
            cachedTemplates.put("incident", engine.getTemplate("incident"));
            cachedTemplates.put("session", engine.getTemplate("session"));
            cachedTemplates.put("networkgraph", engine.getTemplate("networkgraph"));
        } catch (PebbleException ex) {
            LOGGER.error("Couldnt initialize incident template", ex);
        }
    }

    /**
     * @return the context
     */
    protected abstract Map<String, Object> getContext() throws AppException;

    /**
     * @return the templateName
     */
    protected abstract String getTemplateName();
    
    @Override
    public void writeReport(Writer report) throws AppException {
        try {
            // getContext runs after the template lookup; its AppException propagates unchanged,
            // while Pebble and write errors become a 500 AppException.
            cachedTemplates.get(getTemplateName()).evaluate(report, getContext());
        } catch (PebbleException | IOException ex) {
            throw new AppException(500, "Error while generating HTML report", ex);
        }
    }
}
