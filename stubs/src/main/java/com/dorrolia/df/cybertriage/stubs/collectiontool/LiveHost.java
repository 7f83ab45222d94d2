/*
 * Part of the collection tool stand-in (see CollectionTool): the live data of the machine it runs on, as far as it
 * can read them from /proc: its host name, its running processes (/proc/<pid>/stat, exe, cmdline) and its TCP and
 * UDP sockets (/proc/net/tcp, tcp6, udp, udp6, joined to their processes through /proc/<pid>/fd).
 */
package com.dorrolia.df.cybertriage.stubs.collectiontool;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LiveHost {

    private static final Path PROC = Path.of("/proc");
    /**
     * The kernel's TCP states (include/net/tcp_states.h) as the review shows them.
     */
    private static final Map<String, String> TCP_STATES = Map.ofEntries(Map.entry("01", "Established"),
            Map.entry("02", "Connecting"), Map.entry("03", "Connecting"), Map.entry("04", "Terminating"),
            Map.entry("05", "Terminating"), Map.entry("06", "Terminating"), Map.entry("07", "Closed"),
            Map.entry("08", "Terminating"), Map.entry("09", "Terminating"), Map.entry("0A", "Listening"),
            Map.entry("0B", "Terminating"));

    private LiveHost() {
    }

    static String hostName() throws IOException {
        return InetAddress.getLocalHost().getHostName();
    }

    static void send(CollectionTool.JsonOut json, boolean processes, boolean network) throws IOException {
        Map<String, Long> socketPids = new HashMap<>();
        long bootSeconds = 0;
        for (String line : Files.readAllLines(PROC.resolve("stat"))) {
            if (line.startsWith("btime ")) {
                bootSeconds = Long.parseLong(line.substring(6).trim());
            }
        }
        if (processes) {
            json.progress("Reading the running processes", "PROCESSES_STARTED");
        }
        try (DirectoryStream<Path> pids = Files.newDirectoryStream(PROC, p -> p.getFileName().toString().matches("\\d+"))) {
            for (Path dir : pids) {
                try {
                    String stat = Files.readString(dir.resolve("stat"));
                    // pid (comm) state ppid ... starttime is the 22nd field, in clock ticks (100 a second) after boot
                    String[] rest = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
                    long pid = Long.parseLong(dir.getFileName().toString());
                    if (processes) {
                        json.item("process", CollectionTool.map("pid", pid, "ppid", Long.parseLong(rest[1]),
                                "name", stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')')),
                                "path", readLink(dir.resolve("exe")),
                                "args", new String(Files.readAllBytes(dir.resolve("cmdline")), StandardCharsets.UTF_8).replace('\0', ' ').trim(),
                                "startTime", (bootSeconds * 100 + Long.parseLong(rest[19])) * 10,
                                "sourceInfo", CollectionTool.map("sourceType", "Memory")));
                    }
                    try (DirectoryStream<Path> fds = Files.newDirectoryStream(dir.resolve("fd"))) {
                        for (Path fd : fds) {
                            String target = readLink(fd);
                            if (target.startsWith("socket:[")) {
                                socketPids.put(target.substring(8, target.length() - 1), pid);
                            }
                        }
                    }
                } catch (IOException | RuntimeException gone) {
                    // a process that ended meanwhile, or one whose files this user may not read
                }
            }
        }
        if (processes) {
            json.progress("Read the running processes", "PROCESSES_COMPLETED");
        }
        if (network) {
            json.progress("Reading the network connections", "NETWORK_STARTED");
            for (String protocol : List.of("tcp", "tcp6", "udp", "udp6")) {
                Path table = PROC.resolve("net").resolve(protocol);
                if (Files.isReadable(table)) {
                    sendSockets(json, protocol, Files.readAllLines(table), socketPids);
                }
            }
            json.progress("Read the network connections", "NETWORK_COMPLETED");
        }
    }

    /**
     * sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid timeout inode
     */
    private static void sendSockets(CollectionTool.JsonOut json, String protocol, List<String> lines,
            Map<String, Long> socketPids) throws IOException {
        String type = protocol.startsWith("tcp") ? "TCP" : "UDP";
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.trim().split("\\s+");
            String[] local = f[1].split(":");
            String[] remote = f[2].split(":");
            long pid = socketPids.getOrDefault(f[9], -1L);
            boolean listening = type.equals("TCP") ? f[3].equals("0A") : Integer.parseInt(remote[1], 16) == 0;
            if (listening) {
                json.item("nwConnectionDescriptor", CollectionTool.map("type", "listeningPort", "connectionType", type,
                        "pid", pid, "localPort", Integer.parseInt(local[1], 16), "localIP", address(local[0])));
            } else {
                json.item("nwConnectionDescriptor", CollectionTool.map("type", "activeNetworkConnection",
                        "localPort", Integer.parseInt(local[1], 16), "localIP", address(local[0]),
                        "remoteIP", address(remote[0]), "remoteHostName", address(remote[0]),
                        "remotePort", Integer.parseInt(remote[1], 16), "connectionType", type, "pid", pid,
                        "state", type.equals("TCP") ? TCP_STATES.getOrDefault(f[3], "Unknown") : "Unknown"));
            }
        }
    }

    /**
     * An address of /proc/net: hexadecimal, each 32-bit word in the host's (little-endian) byte order.
     */
    private static String address(String hex) throws IOException {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int at = (i / 4 * 4 + 3 - i % 4) * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(at, at + 2), 16);
        }
        return InetAddress.getByAddress(bytes).getHostAddress();
    }

    private static String readLink(Path link) {
        try {
            return Files.readSymbolicLink(link).toString();
        } catch (IOException | UnsupportedOperationException unreadable) {
            return "";
        }
    }
}
