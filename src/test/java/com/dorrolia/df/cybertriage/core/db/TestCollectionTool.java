/*
 * Lays out two collection-tool folders under a given install folder. For each, the script is
 * copied from release/ and marked executable, and a CyberTriageCLI.jar is written beside it,
 * holding the class files found in CollectionTool's package folder. The runtime configuration's
 * install directory is then pointed at the folder, so it must already be loaded, for example by
 * TestDatabases. The exeAgent_nolibs folder is returned.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.stubs.collectiontool.CollectionTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * The collection tool of the install tree as the build lays it out: the scripts of release/exeAgent_nolibs and
 * release/exeAgent_xpnolibs with the stand-in's classes as CyberTriageCLI.jar beside each, in a test's own install
 * folder, which becomes the program's install folder.
 */
public final class TestCollectionTool {

    private TestCollectionTool() {
    }

    /**
     * Returns the folder of CyberTriageCLI.exe.
     */
    public static Path install(Path installDir) throws Exception {
        // The code source location is taken as a folder of compiled classes, and pkg is the
        // package's folder below it.
        Path classes = Path.of(CollectionTool.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path pkg = classes.resolve(CollectionTool.class.getPackageName().replace('.', '/'));
        for (String tool : List.of("exeAgent_nolibs/CyberTriageCLI.exe", "exeAgent_xpnolibs/CyberTriageCLI_XP.exe")) {
            // Creates the tool's folder and keeps the script's file name, so
            // exeAgent_nolibs/CyberTriageCLI.exe becomes
            // installDir/exeAgent_nolibs/CyberTriageCLI.exe.
            Path script = Files.createDirectories(installDir.resolve(tool).getParent()).resolve(Path.of(tool).getFileName());
            Files.copy(Path.of("release", tool), script);
            script.toFile().setExecutable(true);
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(script.resolveSibling("CyberTriageCLI.jar")));
                    Stream<Path> files = Files.list(pkg)) {
                // Files.list is not recursive, so only files directly in the package folder are
                // added. Entry names are relative to the classes root so that they match package
                // paths.
                for (Path file : (Iterable<Path>) files::iterator) {
                    jar.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                    jar.write(Files.readAllBytes(file));
                }
            }
        }
        LocalRuntimeConfigMgr.getRuntimeConfig().setCyberTriageInstallationDirectory(installDir.toString());
        return installDir.resolve("exeAgent_nolibs");
    }
}
