/*
 * Stand-in for the vendor's cloud service: its sign-in ("generate_token", which
 * com.dorrolia.df.cybertriage.ctcloud.client.CTCloudAuthManager calls), the API that
 * CTCloudApiClient calls (latest release, ransomware configuration lists, excluded hosts,
 * telemetry) and the SSL test page that services.SSLTest and the proxy options fetch. The real
 * service is outside and cannot be reached here. This one runs on 127.0.0.1 with the JDK's HTTP
 * server. Its sign-in hands a token and an API key to any caller: it checks no licence and is no
 * licence server. The other answers come from the data files it is given.
 */
package com.dorrolia.df.cybertriage.stubs.cloud;

import com.dorrolia.df.cybertriage.stubs.LoopbackHttpStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Calls answered:
 * <ul>
 * <li>POST /_ah/api/auth/v1/generate_token: {"token":..,"api_key":..,"expiration":..}, a new
 * token valid for an hour and the stand-in's API key;</li>
 * <li>GET /_ah/api/info/v1/ct_latest_release: the data file release.json
 * ({"latest_version_number":..,"release_date":..});</li>
 * <li>GET /_ah/api/config/v1/ransomware: {"rwareNotes":[..],"rwareExcludedNamesList":[..],
 * "rwareExcludedPathnamesList":[..]} from the files rware-notes, rware-excluded-names-list and
 * rware-excluded-pathnames-list, one entry a line;</li>
 * <li>GET /_ah/api/telemetry/v1/query/excluded/hosts: {"items":[..]} from the file
 * excluded-hosts;</li>
 * <li>POST /_ah/api/telemetry/v1/record/{threats,host_activity,eval_usage}: the body is kept as
 * the file {kind}-{n}.json in the telemetry folder;</li>
 * <li>GET /ssl_test.html: a page that says "success".</li>
 * </ul>
 * All but the sign-in, the release and the test page need the "token" and "api_key" query
 * parameters of a sign-in, else 401. A data file that is missing gives 404.
 */
public class CloudServiceStandIn extends LoopbackHttpStandIn {

    private static final List<String> TELEMETRY_KINDS = List.of("threats", "host_activity", "eval_usage");
    private static final Map<String, String> RANSOMWARE_LISTS = Map.of("rwareNotes", "rware-notes",
            "rwareExcludedNamesList", "rware-excluded-names-list", "rwareExcludedPathnamesList", "rware-excluded-pathnames-list");

    private final ObjectMapper mapper = new ObjectMapper();
    private final String apiKey = UUID.randomUUID().toString();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger posts = new AtomicInteger();
    private final Path dataDir;
    private final Path telemetryDir;

    /**
     * @param dataDir      folder of the data files named above
     * @param telemetryDir folder the telemetry posts are written to
     * @param port         0 for any free port
     */
    public CloudServiceStandIn(Path dataDir, Path telemetryDir, int port) throws IOException {
        super(port);
        this.dataDir = dataDir;
        this.telemetryDir = Files.createDirectories(telemetryDir);
        server.createContext("/_ah/api/", this::api);
        server.createContext("/ssl_test.html", exchange -> send(exchange, 200, "<html><body>SSL test: success</body></html>"));
        server.start();
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/_ah/api/".length());
        Map<String, String> query = new HashMap<>();
        URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8).forEach(p -> query.put(p.getName(), p.getValue()));
        if (path.equals("auth/v1/generate_token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, mapper.createObjectNode().put("token", token).put("api_key", apiKey)
                    .put("expiration", String.valueOf(Instant.now().getEpochSecond() + 3600)).toString());
        } else if (path.equals("info/v1/ct_latest_release") && Files.exists(dataDir.resolve("release.json"))) {
            send(exchange, 200, Files.readString(dataDir.resolve("release.json"), StandardCharsets.UTF_8));
        } else if (!tokens.contains(query.getOrDefault("token", "")) || !apiKey.equals(query.get("api_key"))) {
            send(exchange, 401, "{\"error\":\"invalid token or key\"}");
        } else if (path.equals("config/v1/ransomware")) {
            ObjectNode lists = mapper.createObjectNode();
            for (Map.Entry<String, String> list : RANSOMWARE_LISTS.entrySet()) {
                if (!Files.exists(dataDir.resolve(list.getValue()))) {
                    send(exchange, 404, "{}");
                    return;
                }
                readLines(dataDir.resolve(list.getValue())).forEach(lists.putArray(list.getKey())::add);
            }
            send(exchange, 200, lists.toString());
        } else if (path.equals("telemetry/v1/query/excluded/hosts") && Files.exists(dataDir.resolve("excluded-hosts"))) {
            ObjectNode hosts = mapper.createObjectNode();
            readLines(dataDir.resolve("excluded-hosts")).forEach(hosts.putArray("items")::add);
            send(exchange, 200, hosts.toString());
        } else if (path.startsWith("telemetry/v1/record/") && TELEMETRY_KINDS.contains(path.substring(path.lastIndexOf('/') + 1))
                && "POST".equals(exchange.getRequestMethod())) {
            Path file = telemetryDir.resolve(path.substring(path.lastIndexOf('/') + 1) + "-" + posts.incrementAndGet() + ".json");
            Files.write(file, exchange.getRequestBody().readAllBytes());
            send(exchange, 200, mapper.createObjectNode().put("stored", file.getFileName().toString()).toString());
        } else {
            send(exchange, 404, "{}");
        }
    }

    private static List<String> readLines(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream().map(String::trim).filter(line -> !line.isEmpty()).toList();
    }

    /**
     * Arguments: port, data folder, telemetry folder.
     */
    public static void main(String[] args) throws IOException {
        CloudServiceStandIn cloud = new CloudServiceStandIn(Path.of(args[1]), Path.of(args[2]), Integer.parseInt(args[0]));
        System.out.println("Cloud service stand-in at " + cloud.getBaseUrl() + ", telemetry kept in " + Path.of(args[2]).toAbsolutePath());
    }
}
