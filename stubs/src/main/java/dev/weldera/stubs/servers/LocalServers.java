// Stand-in for the outside servers the code talks to: one program, answering each host by name.
package dev.weldera.stubs.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Listens on 127.0.0.1, 443 with TLS and 80 without, and hands each request to the class of the
 * host it names. Options: --jar FILE (the payload), --certs DIR (where the certificate is made;
 * a temp folder by default), --https-port N, --http-port N (0 picks a free port), --data DIR
 * (the files the player-data hosts answer from, see DataHost), --default HOST (the host that
 * answers requests naming no known one, e.g. 127.0.0.1 in tests).
 */
public final class LocalServers {
    private final HttpsServer https;
    private final HttpServer http;
    private final Path trustStore;

    /** Every host answered here, by name: a new host is one class and one line. */
    private static Map<String, HttpHandler> hosts(Map<String, String> options) {
        Map<String, HttpHandler> hosts = new LinkedHashMap<>();
        hosts.put("payloads.example", new PayloadsHost(options.get("jar")));
        hosts.put("cosmetics.example", new CosmeticsHost(options));
        // The four sign-in hosts share one instance: each hands on tokens the next one checks.
        SignInHost signIn = new SignInHost();
        hosts.put("login.microsoftonline.com", signIn);
        hosts.put("user.auth.xboxlive.com", signIn);
        hosts.put("xsts.auth.xboxlive.com", signIn);
        hosts.put("api.minecraftservices.com", signIn);
        hosts.put("api.mojang.com", new DataHost(options.get("data")));
        hosts.put("sessionserver.mojang.com", new DataHost(options.get("data")));
        hosts.put("textures.minecraft.net", new DataHost(options.get("data")));
        hosts.put("s.optifine.net", new DataHost(options.get("data")));
        hosts.put("mctiers.com", new DataHost(options.get("data")));
        hosts.put("pvptiers.com", new DataHost(options.get("data")));
        hosts.put("subtiers.net", new DataHost(options.get("data")));
        hosts.put("pvphq.com", new DataHost(options.get("data")));
        hosts.put("api.crafty.gg", new DataHost(options.get("data")));
        hosts.put("render.crafty.gg", new DataHost(options.get("data")));
        hosts.put("api.ashcon.app", new DataHost(options.get("data")));
        return hosts;
    }

    public static void main(String[] args) throws Exception {
        LocalServers servers = start(args);
        System.out.println("Local servers on 127.0.0.1: https " + servers.httpsPort() + ", http " + servers.httpPort());
        System.out.println("Trust store (no password): -Djavax.net.ssl.trustStore=" + servers.trustStore());
    }

    public static LocalServers start(String... args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("Expected --option value, got " + args[i]);
            options.put(args[i].substring(2), args[i + 1]);
        }
        Path certs = options.containsKey("certs") ? Path.of(options.get("certs"))
                : Files.createTempDirectory("aurora-certs");
        return new LocalServers(hosts(options), options.get("default"), certs.toAbsolutePath(),
                Integer.parseInt(options.getOrDefault("https-port", "443")),
                Integer.parseInt(options.getOrDefault("http-port", "80")));
    }

    private LocalServers(Map<String, HttpHandler> hosts, String fallback, Path certs, int httpsPort, int httpPort)
            throws Exception {
        HttpHandler route = ex -> {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler = hosts.getOrDefault(host, fallback == null ? null : hosts.get(fallback));
            try (ex) {
                if (handler == null) send(ex, 404, "text/plain", ("No host " + host).getBytes(StandardCharsets.UTF_8));
                else handler.handle(ex);
            }
            System.out.println(host + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
        };
        trustStore = certs.resolve("truststore.p12");
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(certs, trustStore, hosts.keySet())));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", route);
            server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
            server.start();
        }
    }

    public int httpsPort() { return https.getAddress().getPort(); }

    public int httpPort() { return http.getAddress().getPort(); }

    public Path trustStore() { return trustStore; }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** Writes a whole reply; the host classes answer through this. */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /**
     * A self-signed certificate for every host name, made by keytool in certs, and a trust store
     * beside it holding that certificate.
     */
    private static SSLContext tls(Path certs, Path trustStore, Collection<String> names) throws Exception {
        Files.createDirectories(certs);
        Path keys = certs.resolve("servers.p12");
        Files.deleteIfExists(keys);
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        char[] password = HexFormat.of().formatHex(random).toCharArray();
        String san = "SAN=" + names.stream().map(n -> "dns:" + n).collect(Collectors.joining(",")) + ",dns:localhost,ip:127.0.0.1";
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "servers", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=Aurora local servers", "-ext", san, "-validity", "30",
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keys)) { store.load(in, password); }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("servers", store.getCertificate("servers"));
        // It holds only the public certificate, so it is stored without a password, as a run reads it.
        try (var file = Files.newOutputStream(trustStore)) { trust.store(file, null); }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
