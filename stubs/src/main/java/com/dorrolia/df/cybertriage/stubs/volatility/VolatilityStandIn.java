/*
 * Stand-in for the bundled memory analyzer volatility/volatility-a438e76.exe (with its plugins.zip),
 * which com.dorrolia.df.cybertriage.memory.ImageScannerDriver starts through the commands of
 * com.dorrolia.df.cybertriage.process.volatility: "<exe> [--plugins=<zip>] -f <image> [options]
 * <plugin> [-y <rules>]". It analyzes nothing. It checks that the image (and the plugins archive,
 * when named) can be read; "kdbgscan" answers with one fixed KDBG candidate of a Windows 10 x64
 * kernel in the text form the program reads, so that the profile and offset can be detected; every
 * other plugin the program runs answers with its JSON table, the columns the program reads and no
 * rows, so the memory image job finds nothing.
 */
package com.dorrolia.df.cybertriage.stubs.volatility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

public final class VolatilityStandIn {

    /**
     * Options whose value is the next argument; all others are flags or "--name=value".
     */
    private static final Set<String> OPTIONS_WITH_VALUE = Set.of("-f", "--dump-dir", "-y");

    private static final Map<String, List<String>> COLUMNS = Map.ofEntries(
            Map.entry("pslist", List.of("Name", "PID", "PPID", "Start")),
            Map.entry("getsids", List.of("Process", "PID", "SID", "Name")),
            Map.entry("cmdline", List.of("Process", "PID", "CommandLine")),
            Map.entry("svcscan", List.of("PID", "ServiceName", "DisplayName", "ServiceType", "State", "BinaryPath", "ServiceDll")),
            Map.entry("malfind", List.of("Process", "Pid")),
            Map.entry("yarascan", List.of("Rule", "Owner")),
            Map.entry("netscan", List.of("Proto", "LocalAddr", "ForeignAddr", "State", "PID", "Owner", "Created")),
            Map.entry("sockscan", List.of("PID", "Port", "Protocol", "Address", "Create Time")),
            Map.entry("connscan", List.of("LocalAddress", "RemoteAddress", "PID")),
            Map.entry("userassist", List.of("Registry", "Path", "LastWrite", "Subkey", "Value", "ID", "Count", "FocusCount", "TimeFocused", "LastUpdated")),
            Map.entry("shimcachemem", List.of("Last Modified", "Last Update", "Exec Flag", "File Size", "File Path")),
            Map.entry("autoruns", List.of("Executable", "Source", "Details", "Hive", "Key", "Name", "Share Process Dll")));

    private static final String KDBG_CANDIDATE = String.join(System.lineSeparator(),
            "**************************************************",
            "Instantiating KDBG using: Kernel AS Win10x64_19041 (10.0.19041 64bit)",
            "Offset (V)                    : 0xf80000000000",
            "Offset (P)                    : 0x0",
            "KdCopyDataBlock (V)           : 0xf80000000000",
            "Block encoded                 : No",
            "KDBG owner tag check          : True",
            "Profile suggestion (KDBGHeader): Win10x64_19041",
            "Service Pack (CmNtCSDVersion) : 0",
            "Build string (NtBuildLab)     : 19041.1.amd64fre.vb_release",
            "PsActiveProcessHead           : 0xf80000000000 (1 processes)",
            "PsLoadedModuleList            : 0xf80000000000 (1 modules)",
            "Major (OptionalHeader)        : 10",
            "Minor (OptionalHeader)        : 0");

    private VolatilityStandIn() {
    }

    public static void main(String[] args) {
        String image = null;
        String plugin = null;
        for (int i = 0; i < args.length; i++) {
            if (OPTIONS_WITH_VALUE.contains(args[i]) && i + 1 < args.length) {
                if (args[i].equals("-f")) {
                    image = args[i + 1];
                }
                i++;
            } else if (args[i].startsWith("--plugins=")) {
                String archive = args[i].substring("--plugins=".length());
                try (ZipFile zip = new ZipFile(archive)) {
                    // readable
                } catch (IOException ex) {
                    fail("Unable to open plugins " + archive + ": " + ex.getMessage());
                }
            } else if (!args[i].startsWith("-") && plugin == null) {
                plugin = args[i];
            }
        }
        if (image == null || !Files.isReadable(Paths.get(image))) {
            fail("Unable to read memory image " + image);
        }
        if ("kdbgscan".equals(plugin)) {
            // The same KDBG candidate is printed for any readable file, where kdbgscan reports the
            // candidates it finds by scanning the image.
            System.out.println(KDBG_CANDIDATE);
        } else if (COLUMNS.containsKey(plugin)) {
            // Volatility's JSON output lists in rows what the plugin finds in the image; here rows
            // is always empty.
            System.out.println("{\"columns\": [" + COLUMNS.get(plugin).stream().map(c -> "\"" + c + "\"").collect(Collectors.joining(", "))
                    + "], \"rows\": []}");
        } else {
            // Only kdbgscan and the plugins named in COLUMNS are accepted, where Volatility has
            // many more; any other plugin name, or none, exits with status 1.
            fail("Plugin not supported: " + plugin);
        }
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
