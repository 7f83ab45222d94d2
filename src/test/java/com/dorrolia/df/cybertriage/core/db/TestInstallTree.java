/*
 * Copies release/ and the build's target/install-tree into a folder and adds a modules jar with
 * only a manifest. That manifest's Class-Path is the test JVM's class path, so launching the jar
 * loads the test's classes. The runtime configuration's install directory is then pointed at the
 * folder. answerVolatility can afterwards wrap the volatility executable in that tree with a shell
 * script that answers chosen plugin calls.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The install tree of the program as the application build lays it out, for the runtime
 * configuration loaded by TestDatabases: the programs of release/ and those the build makes in
 * target/install-tree, and in place of the module jar a jar whose class path is the test's, so the
 * programs' scripts start the stand-in classes as they do in the installed program.
 */
public final class TestInstallTree {

    private TestInstallTree() {
    }

    public static Path make(Path dir) throws IOException {
        // release/ is copied first. REPLACE_EXISTING lets a file of target/install-tree at the
        // same relative path overwrite it.
        for (Path source : List.of(Path.of("release"), Path.of("target", "install-tree"))) {
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    // The relative path is resolved as a string, so release/a/b lands at dir/a/b.
                    Path target = dir.resolve(source.relativize(file).toString());
                    Files.createDirectories(target.getParent());
                    // COPY_ATTRIBUTES keeps the permission bits, so executables stay executable.
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // A manifest Class-Path lists URLs separated by spaces, so each class path entry is turned
        // into a file URI and joined with " ".
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toUri().toString()).collect(Collectors.joining(" ")));
        Files.createDirectories(dir.resolve("modules"));
        // The jar holds the manifest only, with no entries.
        new JarOutputStream(Files.newOutputStream(dir.resolve("modules").resolve("com-dorrolia-df-cybertriage.jar")), manifest).close();
        LocalRuntimeConfigMgr.getRuntimeConfig().setCyberTriageInstallationDirectory(dir.toString());
        return dir;
    }

    /**
     * Puts a script in front of the install tree's Volatility stand-in: it answers the plugins that
     * cases names (sh case branches such as *" pslist "*) echo ...;;) and hands every other call on
     * to the stand-in, which finds nothing.
     */
    public static void answerVolatility(Path dir, String cases) throws IOException {
        // Works on a tree made by make, since it moves the executable that make copied.
        Path volatility = dir.resolve("volatility");
        Files.move(volatility.resolve("volatility-a438e76.exe"), volatility.resolve("stand-in"));
        // Wrapping the arguments in spaces lets a pattern such as *" pslist "* match a whole word
        // anywhere in the call. Each branch in cases must end with ;;, and the final *) branch
        // execs the moved file with the original arguments.
        Files.writeString(volatility.resolve("volatility-a438e76.exe"), "#!/bin/sh\ncase \" $* \" in " + cases
                + "*) exec \"$(dirname \"$0\")/stand-in\" \"$@\";;\nesac\n");
        // POSIX permissions only: on a file system without them this throws
        // UnsupportedOperationException.
        Files.setPosixFilePermissions(volatility.resolve("volatility-a438e76.exe"), PosixFilePermissions.fromString("rwxr-xr-x"));
    }
}
