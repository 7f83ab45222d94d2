/*
 * Stand-in for the public DNS-over-HTTPS resolver (its JSON API) that
 * com.dorrolia.df.cybertriage.utils.DNSUtils asks for the SOA record of every remote host. The
 * real resolver is an outside server that cannot be reached here. This one runs on 127.0.0.1 with
 * the JDK's HTTP server and answers only from the records of the zone file it is given.
 */
package com.dorrolia.df.cybertriage.stubs.dns;

import com.dorrolia.df.cybertriage.stubs.LoopbackHttpStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;

/**
 * The zone file holds one record a line in the master-file form "name [ttl] [IN] type data", names
 * fully qualified, ";" starting a comment, e.g.
 * "example.com. 3600 IN SOA ns1.example.com. hostmaster.example.com. 1 7200 3600 1209600 3600".
 * GET /resolve?name=..&amp;type=.. (a type name or number, A by default) answers in the resolver's
 * JSON form: the name's records of that type in "Answer"; without any, the SOA record of the
 * closest zone that holds the name in "Authority". "Status" is 0, or 3 (no such name) when the
 * file has no record at or below the name.
 */
public class DnsResolverStandIn extends LoopbackHttpStandIn {

    private static final Map<String, Integer> TYPES = Map.of("A", 1, "NS", 2, "CNAME", 5, "SOA", 6, "PTR", 12,
            "MX", 15, "TXT", 16, "AAAA", 28);

    private record Record(String name, int type, long ttl, String data) {
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Record> records = new ArrayList<>();

    /**
     * @param port 0 for any free port
     */
    public DnsResolverStandIn(Path zoneFile, int port) throws IOException {
        super(port);
        for (String line : Files.readAllLines(zoneFile, StandardCharsets.UTF_8)) {
            String[] fields = line.replaceFirst(";.*", "").trim().split("\\s+");
            int i = 1;
            long ttl = 3600;
            if (fields.length > i && fields[i].matches("\\d+")) {
                ttl = Long.parseLong(fields[i++]);
            }
            if (fields.length > i && fields[i].equalsIgnoreCase("IN")) {
                i++;
            }
            if (fields.length > i + 1 && TYPES.containsKey(fields[i].toUpperCase(Locale.ROOT))) {
                records.add(new Record(fqdn(fields[0]), TYPES.get(fields[i].toUpperCase(Locale.ROOT)), ttl,
                        String.join(" ", List.of(fields).subList(i + 1, fields.length))));
            }
        }
        server.createContext("/resolve", this::resolve);
        server.start();
    }

    /**
     * The URL to hand to the program as "cybertriage.dns.resolver.url".
     */
    public String getResolverUrl() {
        return getBaseUrl() + "/resolve";
    }

    private void resolve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8).forEach(p -> query.put(p.getName(), p.getValue()));
        String name = fqdn(query.getOrDefault("name", "."));
        String typeName = query.getOrDefault("type", "A").toUpperCase(Locale.ROOT);
        int type = typeName.matches("\\d+") ? Integer.parseInt(typeName) : TYPES.getOrDefault(typeName, 1);

        ObjectNode response = mapper.createObjectNode();
        // Whether a name exists is judged from the zone file alone, so any name without a record
        // at or below it gets Status 3 here, where the real resolver answers from the live DNS.
        boolean known = records.stream().anyMatch(r -> r.name().equals(name) || r.name().endsWith("." + name));
        response.put("Status", known ? 0 : 3).put("TC", false).put("RD", true).put("RA", true).put("AD", false).put("CD", false);
        response.putArray("Question").addObject().put("name", name).put("type", type);
        // Only records of exactly the asked type are answered, and a CNAME at the name is not
        // followed, unlike the real resolver, which puts the CNAME and then its target's records
        // of the asked type in Answer.
        List<Record> answers = records.stream().filter(r -> r.name().equals(name) && r.type() == type).toList();
        if (!answers.isEmpty()) {
            add(response.putArray("Answer"), answers);
        } else {
            records.stream().filter(r -> r.type() == 6 && (r.name().equals(name) || name.endsWith("." + r.name())))
                    .max(Comparator.comparingInt(r -> r.name().length()))
                    .ifPresent(soa -> add(response.putArray("Authority"), List.of(soa)));
        }
        send(exchange, 200, response.toString());
    }

    private static void add(ArrayNode section, List<Record> found) {
        found.forEach(r -> section.addObject().put("name", r.name()).put("type", r.type()).put("TTL", r.ttl()).put("data", r.data()));
    }

    private static String fqdn(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".") ? lower : lower + ".";
    }

    /**
     * Arguments: port, zone file.
     */
    public static void main(String[] args) throws IOException {
        DnsResolverStandIn resolver = new DnsResolverStandIn(Path.of(args[1]), Integer.parseInt(args[0]));
        System.out.println("DNS-over-HTTPS resolver stand-in at " + resolver.getResolverUrl());
    }
}
