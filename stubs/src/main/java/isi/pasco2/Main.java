/*
 * Stand-in for the pasco2 Internet Explorer history parser of the install tree's pasco2 folder,
 * which com.dorrolia.df.cybertriage.process.Pasco2Command starts as
 * "java -cp pasco2/* isi.pasco2.Main -T <history|cache> -f standard <index.dat>". It hands the
 * index.dat file on to Debian's pasco (run in UTC) and prints each of its records as the program
 * reads them: type, url, modified time and access time, tab-separated, the times in ISO-8601 UTC.
 */
package isi.pasco2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class Main {

    private static final String SIGNATURE = "Client UrlCache MMF Ver ";
    private static final DateTimeFormatter PASCO_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length == 0) {
            System.err.println("usage: isi.pasco2.Main -T <history|cache> -f standard <index.dat>");
            System.exit(1);
        }
        // Only the last argument is read: -T is ignored here, where the real pasco2 uses it to
        // choose the kind of file, so history and cache index files are handed to pasco alike.
        String indexFile = args[args.length - 1];
        byte[] signature = new byte[SIGNATURE.length()];
        try (InputStream in = Files.newInputStream(Paths.get(indexFile))) {
            if (in.readNBytes(signature, 0, signature.length) != signature.length
                    || !new String(signature, StandardCharsets.US_ASCII).equals(SIGNATURE)) {
                System.err.println("Not an index.dat file: " + indexFile);
                System.exit(1);
            }
        } catch (IOException ex) {
            System.err.println("Unable to read " + indexFile + ": " + ex.getMessage());
            System.exit(1);
        }

        ProcessBuilder builder = new ProcessBuilder("pasco", indexFile).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("TZ", "UTC");
        Process pasco = builder.start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(pasco.getInputStream(), StandardCharsets.ISO_8859_1))) {
            boolean records = false;
            String line;
            while ((line = out.readLine()) != null) {
                // pasco's lines: a title, then the header "TYPE URL MODIFIED TIME ACCESS TIME ...", then one
                // record a line
                String[] fields = line.split("\t", -1);
                if (!records) {
                    records = fields[0].equals("TYPE");
                } else if (fields.length >= 4) {
                    System.out.println(String.join("\t", fields[0], fields[1], isoTime(fields[2]), isoTime(fields[3])));
                }
            }
        }
        System.exit(pasco.waitFor());
    }

    private static String isoTime(String pascoTime) {
        try {
            return LocalDateTime.parse(pascoTime.trim(), PASCO_TIME).toInstant(ZoneOffset.UTC).toString();
        } catch (DateTimeParseException ex) {
            return "";
        }
    }
}
