/*
 * Writes the shared parts of an HTML report into the report directory supplied by the base class:
 * XML files unpacked from a JSON array of cybox entries, and the stylesheets, fonts and logo
 * images the pages link to. Subclasses pass the cybox stream to writeCyBoxFiles and call
 * copyStyleArtifacts. copyStyleArtifacts must run after the report directory exists, because it
 * creates its subfolders with mkdir, which does not create missing parents. The main page is
 * always named index.html.
 */
package com.dorrolia.df.cybertriage.reports;

import com.google.gson.stream.JsonReader;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for generating the report data using templates.
 *
 *
 */
public abstract class TemplatebasedReportGenerator extends ReportGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplatebasedReportGenerator.class);

    private static PebbleEngine engine;
    private static Map<String, PebbleTemplate> cachedTemplates;

    public TemplatebasedReportGenerator(String reportDirName) {
        super(reportDirName);
    }

    @Override
    public String getReportFileName() {
        return "index.html";
    }

    /**
     * Reads the stream as a JSON array of objects, each expected to hold file_name first and
     * content second, and writes one UTF-8 file per object into the cybox folder. This method does
     * not close the stream it is given.
     */
    protected void writeCyBoxFiles(InputStream inputStream) throws IOException {
        // mkdirs also creates the report directory if it is missing, so this can run before
        // anything else has been written.
        getCyboxDirectory().toFile().mkdirs();

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        JsonReader jsonReader = new JsonReader(in);
        // Lenient mode lets the reader accept JSON that strict parsing would reject, such as
        // unquoted names.
        jsonReader.setLenient(true);
        // cybox is a json array.
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            jsonReader.beginObject();
            // filename
            String filenameProperty = jsonReader.nextName();
            String filename = "%s.xml";
            if (filenameProperty.equals("file_name")) {
                // Names longer than 240 characters are cut by abbreviate to their first 237
                // characters plus three dots, so with the suffix a file name is at most 244
                // characters; a 300-character name becomes 237 characters, "..." and ".xml".
                filename = String.format(filename, StringUtils.abbreviate(jsonReader.nextString(), 240));
            }

            // content
            String contentProperty = jsonReader.nextName();
            String content = "";
            if (contentProperty.equals("content")) {
                // The value is base64 text, and the decoded bytes are read as UTF-8.
                content = new String(Base64.decodeBase64(jsonReader.nextString().getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
            }
            LOGGER.trace("File Name: {}. Content : {}", filename, StringUtils.abbreviate(content, 30));
            Path cyboxDirectory = getCyboxDirectory().toAbsolutePath().normalize();
            Path targetPath = cyboxDirectory.resolve(filename).normalize();
            // A name containing ".." or an absolute path can resolve outside the folder after
            // normalize. Those names, and any name that resolves to the folder itself, are logged
            // and skipped, and the loop goes on to the next entry. For example "../index" becomes
            // "../index.xml", which would land in the report directory, so it is rejected.
            if (!targetPath.startsWith(cyboxDirectory) || targetPath.equals(cyboxDirectory)) {
                LOGGER.warn("Skipping cybox file with a name outside the cybox folder: {}", filename);
            } else {
                try (FileOutputStream out = new FileOutputStream(targetPath.toString())) {
                    // The writer is flushed rather than closed; the flush pushes the buffered text
                    // into the stream, which the try-with-resources then closes.
                    Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                    writer.write(content);
                    writer.flush();
                }
            }

            jsonReader.peek();
            // endObject expects both properties to have been consumed, so an object with further
            // properties makes it throw and ends the whole method.
            jsonReader.endObject();
        }
        jsonReader.endArray();
    }

    private Path getCyboxDirectory() {
        return getReportDirectory().resolve("cybox");
    }

    /**
     * Copies the bundled style files from the classpath into css and fonts, then copies the
     * application logo and the custom logo into img, overwriting earlier copies. A failed copy of
     * one file is logged and the remaining copies still run, so a report can end up without some
     * styling or logos instead of failing.
     */
    protected void copyStyleArtifacts() {
        // Resources are looked up through the current thread's context class loader, so they must
        // be visible to it.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        getReportDirectory().resolve("img").toFile().mkdir();
        getReportDirectory().resolve("css").toFile().mkdir();
        getReportDirectory().resolve("fonts").toFile().mkdir();

        List<Pair<String, Path>> resourcesPath = new ArrayList<>();
        resourcesPath.add(new Pair("com/dorrolia/df/cybertriage/reports/template/style/css/bootstrap.css.map",
                getReportDirectory().resolve("css/bootstrap.css.map")));
        resourcesPath.add(new Pair("com/dorrolia/df/cybertriage/reports/template/style/css/bootstrap.min.css",
                getReportDirectory().resolve("css/bootstrap.min.css")));
        resourcesPath.add(new Pair("com/dorrolia/df/cybertriage/reports/template/style/css/style.css", getReportDirectory().resolve("css/style.css")));
        resourcesPath.add(new Pair("com/dorrolia/df/cybertriage/reports/template/style/css/print.css", getReportDirectory().resolve("css/print.css")));
        resourcesPath.add(new Pair("com/dorrolia/df/cybertriage/reports/template/style/fonts/glyphicons-halflings-regular.eot", getReportDirectory().resolve("fonts/glyphicons-halflings-regular.eot")));
        resourcesPath.add(new Pair("com/dorrolia/df/cybertriage/reports/template/style/fonts/glyphicons-halflings-regular.svg", getReportDirectory().resolve("fonts/glyphicons-halflings-regular.svg")));
        resourcesPath.add(new Pair("com/dorrolia/df/cybertriage/reports/template/style/fonts/glyphicons-halflings-regular.ttf", getReportDirectory().resolve("fonts/glyphicons-halflings-regular.ttf")));
        resourcesPath.add(new Pair("com/dorrolia/df/cybertriage/reports/template/style/fonts/glyphicons-halflings-regular.woff", getReportDirectory().resolve("fonts/glyphicons-halflings-regular.woff")));
        resourcesPath.add(new Pair("com/dorrolia/df/cybertriage/reports/template/style/fonts/glyphicons-halflings-regular.woff2", getReportDirectory().resolve("fonts/glyphicons-halflings-regular.woff2")));

        resourcesPath.stream().forEach((resource) -> {
            InputStream resourceStream = classLoader.getResourceAsStream(resource.getKey());
            try {
                Files.copy(resourceStream, resource.getValue(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                LOGGER.error("Couldnt Copy artifacts {} ", resource, ex);
            }
        });

        try {
            // A MalformedURLException means no handler for the nbresloc scheme is installed in
            // this runtime, so the logo is skipped with only a warning. The GIF resource is stored
            // under the name logo.png.
            Files.copy(new URL("nbresloc:/org/netbeans/core/startup/frame48.gif").openStream(), getReportDirectory().resolve("img/logo.png"), StandardCopyOption.REPLACE_EXISTING);
        } catch (MalformedURLException ex) {
            LOGGER.warn("No worries .. just the Logo will be missing...");
        } catch (IOException ex) {
            LOGGER.warn("Unable to copy logo into report folder.", ex);
        }

        // The custom logo is written first and checked afterwards: when the resulting file is
        // missing or empty, the default logo is copied over it. Because Throwable is caught, any
        // failure in this block only logs a warning.
        try (InputStream customLogoInputStream = ReportOptionsManager.getInstance().getCustomLogo()) {
            Path logoPath = getReportDirectory().resolve(Paths.get("img", "customLogo.png"));
            Files.copy(customLogoInputStream, logoPath, StandardCopyOption.REPLACE_EXISTING);
            File file = logoPath.toFile();
            // Fall back to the default logo when the custom logo could not be written
            if (!file.exists() || file.length() == 0) {
                Files.copy(new URL("nbresloc:/org/netbeans/core/startup/frame48.gif").openStream(), logoPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ex) {
            LOGGER.warn("Unable to copy custom logo into report folder.", ex);
        }
    }
}
