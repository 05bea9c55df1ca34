package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in servers for runs and tests, all on 127.0.0.1: the app's API (initialize, err_ip) serving
 * stubs/run/api.json, an SSH server with password login and local forwarding, a stunnel4 server
 * with the pre-shared key, and a TCP endpoint playing the OpenVPN server.
 */
public class Servers {
    public static final int API_PORT = 18080, OPENVPN_PORT = 11194, SSH_PORT = 12222, STUNNEL_PORT = 14443;
    public static final String API = "http://127.0.0.1:" + API_PORT;
    /** The answer to initialize; runs and tests may change it. */
    public static JSONObject data;
    /** The lang of every initialize request. */
    public static final List<String> initializeLangs = Collections.synchronizedList(new ArrayList<>());
    /** How many initialize requests, from now on, get a failure answer. */
    public static volatile int failures;
    /** The ip of every err_ip report. */
    public static final List<String> errIpReports = Collections.synchronizedList(new ArrayList<>());
    private static boolean started;

    public static synchronized void start() throws Exception {
        data = new JSONObject(Files.readString(Path.of("stubs/run/api.json")).replace("@API@", API));
        initializeLangs.clear();
        errIpReports.clear();
        failures = 0;
        if (started)
            return;
        started = true;
        if (System.getProperty("xd.api") == null)
            System.setProperty("xd.api", API + "/api");
        startApi();
        startOpenVpnEndpoint();
        startSsh();
        startStunnel();
    }

    private static void startApi() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 0);
        server.createContext("/api", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String command = form.getOrDefault("command", "");
            System.out.println("[api] " + command + " " + form);
            try {
                if (command.equals("initialize")) {
                    initializeLangs.add(form.get("lang"));
                    if (failures > 0) {
                        failures--;
                        reply(exchange, 200, "{\"result\":\"failure\"}");
                    } else {
                        reply(exchange, 200, initialize(form.getOrDefault("lang", "en")));
                    }
                } else if (command.equals("err_ip")) {
                    errIpReports.add(form.get("ip"));
                    reply(exchange, 200, "{\"result\":\"success\"}");
                } else {
                    reply(exchange, 404, "{\"result\":\"unknown command\"}");
                }
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e));
            }
        });
        server.createContext("/img/", exchange -> {
            File file = new File("stubs/run", new File(exchange.getRequestURI().getPath()).getName());
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * data with lang_content for lang, and each server's config and tunnel strings encrypted the
     * way the app's EasyAES decrypts them.
     */
    static String initialize(String lang) throws Exception {
        JSONObject answer = new JSONObject(data.toString());
        JSONObject languages = data.getJSONObject("lang_content");
        answer.put("lang_content", languages.has(lang) ? languages.getJSONObject(lang) : new JSONObject());
        JSONArray servers = answer.getJSONArray("server_list");
        for (int i = 0; i < servers.length(); i++)
            for (String key : new String[]{"config", "xd_sh", "xd_tunnel"})
                servers.getJSONObject(i).put(key, encrypt(servers.getJSONObject(i).getString(key)));
        return answer.toString();
    }

    /**
     * Reverse, encrypt, reverse: AES/CBC/PKCS5Padding with the SHA-256 of the package name as key,
     * Base64 of the IV and the data.
     */
    public static String encrypt(String text) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("com.xd.vpn".getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(new StringBuilder(text).reverse().toString().getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(encrypted, 0, all, 16, encrypted.length);
        return new StringBuilder(Base64.getEncoder().encodeToString(all)).reverse().toString();
    }

    /** Greets each connection with a line and holds it until the other side closes. */
    private static void startOpenVpnEndpoint() throws IOException {
        ServerSocket server = new ServerSocket(OPENVPN_PORT, 50, java.net.InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> {
                    try (socket; InputStream in = socket.getInputStream()) {
                        // A real OpenVPN server sends nothing first over TCP and carries tunnel
                        // traffic. This endpoint only sends the greeting line that OpenVpnEngine
                        // waits for, then discards all it reads until the client closes.
                        socket.getOutputStream().write("OpenVPN endpoint stand-in\n".getBytes(StandardCharsets.UTF_8));
                        while (in.read() >= 0) ;
                    }
                    return null;
                });
            }
        });
    }

    private static void startSsh() throws Exception {
        String[] sh = data.getJSONArray("server_list").getJSONObject(0).getString("xd_sh").split(":");
        SshServer ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(SSH_PORT);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("xd-ssh-host", ".key")));
        ssh.setPasswordAuthenticator((user, password, session) -> {
            if (user.equals(sh[3]) && password.equals(sh[2]))
                return true;
            try {
                Thread.sleep(2000); // a failed password is answered late, as sshd with PAM does
            } catch (InterruptedException ignored) {
            }
            return false;
        });
        ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        ssh.start();
    }

    private static void startStunnel() throws Exception {
        String[] tunnel = data.getJSONArray("server_list").getJSONObject(0).getString("xd_tunnel").split(":");
        Path dir = Files.createTempDirectory("xd-stunnel");
        Files.writeString(dir.resolve("psk.txt"), tunnel[2] + ":" + tunnel[3] + "\n");
        Files.writeString(dir.resolve("stunnel.conf"), "foreground = yes\npid =\n[openvpn]\naccept = 127.0.0.1:" + STUNNEL_PORT
                + "\nconnect = 127.0.0.1:" + OPENVPN_PORT + "\nciphers = PSK\nPSKsecrets = " + dir.resolve("psk.txt") + "\n");
        Process process = new ProcessBuilder("stunnel4", dir.resolve("stunnel.conf").toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("stunnel.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    private static void daemon(java.util.concurrent.Callable<Void> body) {
        Thread thread = new Thread(() -> {
            try {
                body.call();
            } catch (Exception e) {
                System.out.println("[stand-in] " + e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
