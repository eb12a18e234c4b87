/*
 * Decodes each form-encoded POST body into a map, picks the script by the last path segment and
 * builds the XML reply under the object's lock; an unknown script gives an empty answer, which
 * goes out as a 404 with no body. Login stores a 32-character random token mapped to the user, and
 * every other known script must find its token in that map first. Entries and attachments share
 * one id counter, so the first stored item gets 1001. A non-empty filename marks an upload as an
 * attachment, which is refused unless a stored entry's server_id equals the <kind>_vir_id
 * parameter and a base64 file parameter is present; the decoded bytes go to
 * storeDir/<kind>/<id>_<name>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in for the patrol server, which can't be had: plain HTTP on loopback with the endpoints
 * the app calls (login, logout, renew, getconf, getpatrolplan, uploadpatrollog, uploadincident,
 * sendsos). Users, configuration, templates, SOS numbers, checkpoints and the patrol plan come
 * from patrol-server-data.properties; plan times there are relative to the server's start. Login
 * checks the password and hands out a random token, every other call needs a valid token. Uploaded
 * entries are kept in memory with new server ids, their files are saved under the given folder.
 *
 * Alone: java stubs/PatrolServer.java [port] [store folder] [data file]
 */
public class PatrolServer {
    private static final String TOKEN_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final Properties data = new Properties();
    private final File storeDir;
    private final long startTime = System.currentTimeMillis() / 1000;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<Map<String, String>>> stored = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;
    private HttpServer http;

    public PatrolServer(File dataFile, File storeDir) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        this.storeDir = storeDir;
    }

    /** Listens on loopback; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** What was uploaded: "patrollog", "patrollog_attachment", "incident", "incident_attachment", "sos". */
    public synchronized List<Map<String, String>> stored(String kind) {
        return new ArrayList<>(stored.getOrDefault(kind, Collections.emptyList()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String script = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        byte[] reply;
        synchronized (this) {
            reply = answer(script, params).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(reply.length == 0 ? 404 : 200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String answer(String script, Map<String, String> p) throws IOException {
        boolean attachment = !p.getOrDefault("filename", "").equals("");
        String root;
        switch (script) {
            case "login.php":
                String password = data.getProperty("user." + p.get("username"));
                if (password == null || !password.equals(p.get("p6ss"))) {
                    return reply("LOGIN_RESPONSE", false, "Hibás felhasználónév vagy jelszó!", "");
                }
                return reply("LOGIN_RESPONSE", true, "OK", tag("TOKEN", newToken(p.get("username"))));
            case "logout.php": root = "LOGOUT_RESPONSE"; break;
            case "renew.php": root = "TOKEN_RENEW_RESPONSE"; break;
            case "getconf.php": root = "GETCONF_RESPONSE"; break;
            case "getpatrolplan.php": root = "GETPATROLPLAN_RESPONSE"; break;
            case "uploadincident.php": root = attachment ? "INCIDENT_ATTACHFILE_RESPONSE" : "CREATEINCIDENT_RESPONSE"; break;
            case "uploadpatrollog.php": root = attachment ? "PATROLLOG_ATTACHFILE_RESPONSE" : "CREATEPATROLLOG_RESPONSE"; break;
            case "sendsos.php": root = "SOS_RESPONSE"; break;
            default: return "";
        }
        String user = tokens.get(p.getOrDefault("token", ""));
        if (user == null) {
            return reply(root, false, "Érvénytelen vagy lejárt token!", "");
        }
        switch (script) {
            case "logout.php":
                if (!data.getProperty("user." + user).equals(p.get("p6ss"))) {
                    return reply(root, false, "Hibás jelszó!", "");
                }
                tokens.remove(p.get("token"));
                return reply(root, true, "OK", "");
            case "renew.php":
                tokens.remove(p.get("token"));
                return reply(root, true, "OK", tag("TOKEN", newToken(user)));
            case "getconf.php":
                return reply(root, true, "OK", tag("PARAMETERS_CHANGED", "true") + node("PARAMETERS", parameters()));
            case "getpatrolplan.php":
                return reply(root, true, "OK", plan());
            case "sendsos.php":
                store("sos", p, user);
                return reply(root, true, "OK", "");
            default:
                String kind = script.equals("uploadincident.php") ? "incident" : "patrollog";
                String prefix = kind.toUpperCase();
                if (!attachment) {
                    int id = store(kind, p, user);
                    return reply(root, true, "OK", tag(prefix + "_ID", "" + id) + tag(prefix + "_ID_PHONE", p.get("id")));
                }
                String parent = p.getOrDefault(kind + "_vir_id", "");
                if (stored(kind).stream().noneMatch(e -> e.get("server_id").equals(parent))) {
                    return reply(root, false, "Ismeretlen szülő bejegyzés: " + parent, "");
                }
                if (p.get("file") == null) {
                    return reply(root, false, "Hiányzó fájl!", "");
                }
                int id = store(kind + "_attachment", p, user);
                File dir = new File(storeDir, kind);
                dir.mkdirs();
                Files.write(new File(dir, id + "_" + new File(p.get("filename")).getName()).toPath(), Base64.getDecoder().decode(p.get("file")));
                return reply(root, true, "OK", tag(prefix + "_ATTACHMENT_ID", "" + id) + tag(prefix + "_ATTACHMENT_ID_PHONE", p.get("id")));
        }
    }

    private String newToken(String user) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            token.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        tokens.put(token.toString(), user);
        return token.toString();
    }

    private int store(String kind, Map<String, String> p, String user) {
        Map<String, String> entry = new LinkedHashMap<>(p);
        entry.remove("file");
        entry.remove("token");
        entry.put("server_id", "" + (++nextId));
        entry.put("user", user);
        stored.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
        return nextId;
    }

    private String parameters() {
        StringBuilder xml = new StringBuilder();
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            String value = data.getProperty(key);
            if (key.startsWith("param.")) {
                xml.append(tag(key.substring(6), value));
            } else if (key.startsWith("template.")) {
                xml.append(node(key.substring(9), list("TEMPLATE", value)));
            }
        }
        xml.append(node("SOS_CALL_CENTER_NUMBERS", list("NUMBER", data.getProperty("sos", ""))));
        StringBuilder cps = new StringBuilder();
        for (String key : keys("checkpoint.")) {
            String[] cp = data.getProperty(key).split(";");
            cps.append(node("CHECKPOINT", tag("ID", key.substring(11)) + tag("NAME", cp[0]) + tag("GPS_LAT", cp[1]) + tag("GPS_LNG", cp[2])));
        }
        return xml + node("CHECKPOINTS", cps.toString());
    }

    /** PATROL and AWAKE_TEST children are read by position on the phone, so their order is fixed. */
    private String plan() {
        StringBuilder patrols = new StringBuilder();
        for (String key : keys("patrol.")) {
            String[] patrol = data.getProperty(key).split(";");
            StringBuilder cps = new StringBuilder();
            for (String cp : patrol[2].split(",")) {
                String[] idAndTime = cp.split("@");
                cps.append(node("CHECKPOINT", tag("TIME", time(idAndTime[1])) + tag("ID", idAndTime[0])));
            }
            patrols.append(node("PATROL", tag("ID", key.substring(7)) + tag("START", time(patrol[0]))
                    + node("CHECKPOINTS", cps.toString()) + tag("END", time(patrol[1]))));
        }
        StringBuilder tests = new StringBuilder();
        for (String key : keys("awaketest.")) {
            tests.append(node("AWAKE_TEST", tag("ID", key.substring(10)) + tag("TIME", time(data.getProperty(key)))));
        }
        return node("PATROLPLAN", patrols.toString()) + node("AWAKE_TESTS", tests.toString());
    }

    private TreeSet<String> keys(String prefix) {
        TreeSet<String> keys = new TreeSet<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) keys.add(key);
        }
        return keys;
    }

    private String time(String offset) {
        return "" + (startTime + Long.parseLong(offset.trim()));
    }

    private static String list(String name, String values) {
        StringBuilder xml = new StringBuilder();
        for (String value : values.split("\\|")) {
            if (!value.isEmpty()) xml.append(tag(name, value));
        }
        return xml.toString();
    }

    private static String reply(String root, boolean success, String message, String rest) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + node(root, tag("SUCCESS", "" + success) + tag("MESSAGE", message) + rest);
    }

    private static String tag(String name, String text) {
        return node(name, text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }

    private static String node(String name, String xml) {
        return "<" + name + ">" + xml + "</" + name + ">";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File store = new File(args.length > 1 ? args[1] : "target/patrol-server");
        File dataFile = new File(args.length > 2 ? args[2] : "stubs/patrol-server-data.properties");
        port = new PatrolServer(dataFile, store).start(port);
        System.out.println("Patrol server stand-in on http://127.0.0.1:" + port + " (files in " + store + ")");
    }
}
