/*
 * Stand-in for the bundled WMI persistence collector wmi/collectWMIPersistence.exe, which
 * com.dorrolia.df.cybertriage.process.CollectWMIPersistance starts as
 * "<collector> -t <xp|win7> -p <repository folder>". It parses nothing: it checks that the folder
 * holds the repository files (OBJECTS.DATA and INDEX.BTR) and prints the JSON list the program
 * reads, an empty one, so the WMI job finds no persistence.
 */
package com.dorrolia.df.cybertriage.stubs.wmi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public final class WmiPersistenceStandIn {

    private WmiPersistenceStandIn() {
    }

    public static void main(String[] args) {
        List<String> argList = List.of(args);
        int type = argList.indexOf("-t");
        int folder = argList.indexOf("-p");
        if (type < 0 || folder < 0 || type + 1 >= args.length || folder + 1 >= args.length
                || !List.of("xp", "win7").contains(args[type + 1])) {
            System.err.println("usage: collectWMIPersistence -t <xp|win7> -p <repository folder>");
            System.exit(1);
        }
        Path repository = Paths.get(args[folder + 1]);
        for (String name : List.of("OBJECTS.DATA", "INDEX.BTR")) {
            if (!Files.isReadable(repository.resolve(name))) {
                System.err.println("WMI repository file not found: " + repository.resolve(name));
                System.exit(1);
            }
        }
        // An empty list is printed whatever the repository holds, where the collector lists the
        // persistence entries it parses.
        System.out.println("[]");
    }
}
