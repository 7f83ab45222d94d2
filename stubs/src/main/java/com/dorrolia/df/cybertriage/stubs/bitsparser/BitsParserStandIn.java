/*
 * Stand-in for the bundled BITS database parser bitsparser/BitsParser_0a2b51e.exe, which
 * com.dorrolia.df.cybertriage.process.BitsParserCommand starts as
 * "<parser> -i <database> -o <output json> --carvedb". It parses nothing: it checks that the
 * database can be read and writes the JSON document the program reads, {"jobs": []}, so the BITS
 * job finds no jobs.
 */
package com.dorrolia.df.cybertriage.stubs.bitsparser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public final class BitsParserStandIn {

    private BitsParserStandIn() {
    }

    public static void main(String[] args) throws Exception {
        List<String> argList = List.of(args);
        int in = argList.indexOf("-i");
        int out = argList.indexOf("-o");
        // Only -i and -o, each followed by a value, are required; --carvedb and any other argument
        // are accepted and ignored.
        if (in < 0 || out < 0 || in + 1 >= args.length || out + 1 >= args.length) {
            System.err.println("usage: BitsParser -i <database> -o <output json> [--carvedb]");
            System.exit(1);
        }
        Path database = Paths.get(args[in + 1]);
        if (!Files.isReadable(database)) {
            System.err.println("Unable to read BITS database " + database);
            System.exit(1);
        }
        Files.write(Paths.get(args[out + 1]), "{\"jobs\": []}".getBytes(StandardCharsets.UTF_8));
    }
}
