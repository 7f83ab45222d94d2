/*
 * Stand-in for the bundled YARA analyzer yara/CyberTriageYara.exe, which
 * com.dorrolia.df.cybertriage.process.YaraCommand starts as "<analyzer> <compiled rules> <file>".
 * The file is stored file content, which the program keeps zlib-compressed; this stand-in
 * inflates it to a temporary file and hands it on to Debian's yara ("yara -C <rules> <file>"),
 * then prints one matching rule name a line, as the callers read it. yara's error output and exit
 * code are passed on.
 */
package com.dorrolia.df.cybertriage.stubs.yara;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.InflaterInputStream;

public final class YaraScanStandIn {

    private YaraScanStandIn() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 2) {
            System.err.println("usage: CyberTriageYara.exe <compiled rules> <stored file>");
            System.exit(1);
        }
        Path content = Files.createTempFile("yarascan", ".bin");
        int exitCode;
        try {
            exitCode = scan(args[0], args[1], content);
        } finally {
            Files.deleteIfExists(content);
        }
        System.exit(exitCode);
    }

    private static int scan(String rules, String storedFile, Path content) throws IOException, InterruptedException {
        try (InputStream in = new InflaterInputStream(Files.newInputStream(Paths.get(storedFile)))) {
            Files.copy(in, content, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            System.err.println("Unable to read stored content " + storedFile + ": " + ex.getMessage());
            return 1;
        }
        Process yara = new ProcessBuilder("yara", "-C", rules, content.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // each match is "<rule> <file>"; the callers read the rule name alone
        try (BufferedReader out = new BufferedReader(new InputStreamReader(yara.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = out.readLine()) != null) {
                if (!line.isBlank()) {
                    System.out.println(line.trim().split(" ", 2)[0]);
                }
            }
        }
        return yara.waitFor();
    }
}
