/*
 * Stand-in for the web servers the app calls, none of which can be had here: the settings server
 * (settings XML pull and push, dawn/dusk times, registration PIN), the homes API, the energy
 * meter, the heating data monitor and the debug-report upload. It listens on loopback only and
 * tells the hosts apart by path, which none of them share. The app is pointed at it with
 * Config.setWebBase(context, standIn.getBase()). Dawn and dusk come from commons-suncalc.
 *
 * Run alone: WebStandIn [port [email password]] serves on 127.0.0.1:port (18080 by default)
 * until killed, the account, when given, holding two sample rooms.
 */
package com.mimeren.lightwaverf.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.shredzone.commons.suncalc.SunTimes;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class WebStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();

    private HttpServer mServer;
    private final Map<String, String> mPasswords = new ConcurrentHashMap<>();
    private final Map<String, String> mSettings = new ConcurrentHashMap<>();
    private final Map<String, String> mPins = new ConcurrentHashMap<>();
    private final Map<String, String> mHomes = new ConcurrentHashMap<>();
    private final Map<String, String> mHomeTags = new ConcurrentHashMap<>();
    private final AtomicInteger mCounter = new AtomicInteger();
    private final List<String> mDebugReports = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> mHeating = new ConcurrentHashMap<>();
    private volatile String mMeter = "?W=0,0,0,0;";

    public static void main(String[] args) throws IOException {
        WebStandIn standIn = new WebStandIn();
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        if (args.length > 2) {
            standIn.addAccount(args[1], args[2], samplePlist(args[1], args[2], "Lounge", "Kitchen"));
        }
        System.out.println("WebStandIn serving on " + standIn.getBase());
    }

    /** Port 0 takes any free port; getBase tells which. */
    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Scheme, host and port, e.g. "http://127.0.0.1:18080": the value for Config.setWebBase. */
    public String getBase() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /** An account of the settings server; settingsXml may be null for one that has pushed none. */
    public void addAccount(String email, String password, String settingsXml) {
        mPasswords.put(email, password);
        if (settingsXml != null) {
            mSettings.put(email, settingsXml);
        }
    }

    /** The settings XML last pushed for (or given with) the account, or null. */
    public String getSettings(String email) {
        return mSettings.get(email);
    }

    /** The PIN last set for the hub MAC, or null. */
    public String getPin(String mac) {
        return mPins.get(mac);
    }

    /** What the energy meter reports: watts now, watt-hours today and yesterday. */
    public void setMeter(int current, int today, int yesterday) {
        mMeter = "?W=" + current + ",0," + today + "," + yesterday + ";";
    }

    /** What the data monitor reports for the thermostat with this serial. */
    public void setHeating(String serial, String product, double temperature, double target) {
        Map<String, Object> reading = new LinkedHashMap<>();
        reading.put("type", "temp");
        reading.put("serial", serial);
        reading.put("product", product);
        reading.put("temperature", temperature);
        reading.put("target", target);
        reading.put("next_target", target);
        reading.put("next_slot", "");
        reading.put("battery_level", 3.0);
        reading.put("transaction", mCounter.incrementAndGet());
        mHeating.put(serial, reading);
    }

    /** The bodies of the debug reports received, oldest first. */
    public List<String> getDebugReports() {
        return new ArrayList<>(mDebugReports);
    }

    /** The homes API's homes, JSON by key. */
    public Map<String, String> getHomes() {
        return new HashMap<>(mHomes);
    }

    /**
     * Settings XML as the app reads it: the rooms, each with a dimmer "Light" and a socket
     * "Socket", and the settings array (email, pin, rate, "city, country|lat, lon", time zone,
     * hub MAC).
     */
    public static String samplePlist(String email, String password, String... rooms) {
        StringBuilder names = new StringBuilder(), statuses = new StringBuilder();
        StringBuilder roomNames = new StringBuilder(), roomStatuses = new StringBuilder();
        for (String room : rooms) {
            roomNames.append(string(room));
            roomStatuses.append(string("A"));
            for (int slot = 0; slot < 10; slot++) {
                names.append(string(slot == 0 ? "Light" : slot == 1 ? "Socket" : ""));
                statuses.append(string(slot == 0 ? "D" : slot == 1 ? "O" : "o"));
            }
        }
        String settings = string(email) + string(password) + string("0.15") + string("London, UK|51.51, -0.13")
                + string("0") + string("74:0A:BC:00:00:01");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                + "<key>deviceNames</key><array>" + names + "</array>"
                + "<key>deviceStatus</key><array>" + statuses + "</array>"
                + "<key>roomStatus</key><array>" + roomStatuses + "</array>"
                + "<key>rooms</key><array>" + roomNames + "</array>"
                + "<key>sequences</key><array></array>"
                + "<key>settings</key><array>" + settings + "</array>"
                + "<key>timers</key><array></array>"
                + "</dict></plist>\n";
    }

    private static String string(String text) {
        return "<string>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</string>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), charset(exchange));
            Map<String, String> form = form(exchange.getRequestURI().getRawQuery(), charset(exchange));
            if (!path.startsWith("/homes") && !path.startsWith("/lwrf")) {
                form.putAll(form(body, charset(exchange)));
            }

            if (path.equals("/getsettingsxml.php")) {
                // A body starting "no" is what the app takes as a failed login.
                String email = form.get("email");
                boolean known = form.get("pin") != null && form.get("pin").equals(mPasswords.get(email));
                if (known && mSettings.containsKey(email)) {
                    reply(exchange, 200, mSettings.get(email));
                } else {
                    reply(exchange, 401, "no");
                }
            } else if (path.equals("/manager/saveplist.php")) {
                // A push stores the settings, for a new email too; a wrong password is refused.
                String email = form.get("email");
                String password = mPasswords.putIfAbsent(email, form.get("pin"));
                if (password == null || password.equals(form.get("pin"))) {
                    mSettings.put(email, form.get("settings"));
                    reply(exchange, 200, "OK");
                } else {
                    reply(exchange, 401, "no");
                }
            } else if (path.equals("/services/get_dawndusk.php")) {
                reply(exchange, 200, dawnDusk(JSON.readTree(form.get("data"))));
            } else if (path.equals("/setpin.php")) {
                mPins.put(form.get("mac"), form.get("pin"));
                reply(exchange, 200, "PINSET\n");
            } else if (path.equals("/android/meter_free_load.php")) {
                reply(exchange, 200, mMeter);
            } else if (path.equals("/api/v2/temperature")) {
                Map<String, Object> reading = mHeating.get(form.get("serial"));
                Map<String, Object> reply = new HashMap<>();
                reply.put("data", reading == null ? new ArrayList<>() : List.of(reading));
                reply(exchange, 200, JSON.writeValueAsString(reply));
            } else if (path.equals("/homes") && method.equals("POST")) {
                ObjectNode home = (ObjectNode) JSON.readTree(body);
                String key = String.valueOf(mCounter.incrementAndGet());
                home.put("key", key);
                storeHome(exchange, key, home.toString());
            } else if (path.startsWith("/homes/") && mHomes.containsKey(path.substring(7))) {
                String key = path.substring(7);
                if (method.equals("PUT")) {
                    storeHome(exchange, key, body);
                } else if (mHomeTags.get(key).equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    exchange.getResponseHeaders().add("Etag", mHomeTags.get(key));
                    reply(exchange, 200, mHomes.get(key));
                }
            } else if (path.equals("/lwrf/v1/debug/")) {
                mDebugReports.add(body);
                reply(exchange, 200, "{}");
            } else {
                reply(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Every store gives the home a new Etag, which goes back with the stored JSON. */
    private void storeHome(HttpExchange exchange, String key, String json) throws IOException {
        String tag = "\"" + mCounter.incrementAndGet() + "\"";
        mHomes.put(key, json);
        mHomeTags.put(key, tag);
        exchange.getResponseHeaders().add("Etag", tag);
        reply(exchange, 200, json);
    }

    /**
     * Sunrise and sunset today, as "HH:mm", at the latitude and longitude given, in this
     * machine's standard time plus the daylight-saving hours the app sends as "offset".
     */
    private static String dawnDusk(JsonNode data) throws IOException {
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(
                TimeZone.getDefault().getRawOffset() / 1000 + data.path("offset").asInt() * 3600);
        SunTimes times = SunTimes.compute()
                .timezone(zone)
                .today()
                .at(data.path("lat").asDouble(), data.path("long").asDouble())
                .execute();
        Map<String, String> reply = new HashMap<>();
        reply.put("dawn", hoursMinutes(times.getRise()));
        reply.put("dusk", hoursMinutes(times.getSet()));
        return JSON.writeValueAsString(reply);
    }

    private static String hoursMinutes(ZonedDateTime time) {
        return time == null ? "" : time.format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private static Charset charset(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        return at < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(at + 8).trim());
    }

    private static Map<String, String> form(String encoded, Charset charset) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                fields.put(URLDecoder.decode(name, charset), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
