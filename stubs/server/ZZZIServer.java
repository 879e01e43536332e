/*
 * Stand-in for the app's server (HOST_DOMAIN in strings.xml points here, on this machine). It
 * answers the three calls the app makes from the form it posts and the small data below:
 *   /getMusic    a track whose id is not among the ids sent, or SongSourceType 99 (play a local
 *                mp3) when none is left;
 *   /getNotice   the newest notice above the id sent, in the language sent, or {};
 *   /getWeather  the weather of the first part of the address it knows, or {"code":-1}.
 * It also serves the tracks' pages (/track/ID), streams (/stream/ID.wav, a short tone) and art
 * (/art/ID.png).
 * Run: java stubs/server/ZZZIServer.java [port]   (default 8765)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class ZZZIServer {
    public static final int PORT = 8765;

    /** id, title, artist, tone in Hz */
    private static final String[][] TRACKS = {
            {"101", "Morning Light", "Dawn Quartet", "440"},
            {"102", "Slow Tide", "Harbour Lights", "330"},
            {"103", "Open Window", "Paper Birds", "523"},
    };

    /** id, language, title, content, link */
    private static final String[][] NOTICES = {
            {"1", "en", "Welcome", "Thank you for waking up with ZZZI.", ""},
            {"2", "en", "New objects", "Five alarm objects are waiting on the alarm list.", "https://example.com/zzzi/notice/2"},
            {"1", "ko", "환영합니다", "ZZZI와 함께 일어나 주셔서 고맙습니다.", ""},
    };

    /** place, weather code, text, "low~high" in Celsius */
    private static final String[][] WEATHER = {
            {"Seoul", "32", "Sunny", "3~9"},
            {"Busan", "11", "Showers", "8~14"},
            {"California", "28", "Mostly Cloudy", "12~21"},
            {"London", "26", "Cloudy", "6~11"},
    };

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("ZZZI stand-in server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }

    /**
     * Starts the server on 127.0.0.1; does nothing when the port is already served.
     */
    public static void start(int port) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", ZZZIServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange.getRequestBody());
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (path.equals("/getMusic")) {
            body = music(form, exchange.getLocalAddress().getPort()).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/getNotice")) {
            body = notice(form).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/getWeather")) {
            body = weather(form).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/track/") && track(path) != null) {
            body = ("<html><body><h1>" + track(path)[1] + "</h1><p>" + track(path)[2] + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else if (path.startsWith("/stream/") && track(path) != null) {
            body = tone(Integer.parseInt(track(path)[3]));
            type = "audio/wav";
        } else if (path.startsWith("/art/") && track(path) != null) {
            body = art(Integer.parseInt(track(path)[3]));
            type = "image/png";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The track named by /track/ID, /stream/ID.wav or /art/ID.png. */
    private static String[] track(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        for (String[] track : TRACKS) {
            if (track[0].equals(id)) return track;
        }
        return null;
    }

    static String music(Map<String, String> form, int port) {
        Set<String> played = new HashSet<>(Arrays.asList(form.getOrDefault("id", "").split(",")));
        for (String[] track : TRACKS) {
            if (played.contains(track[0])) continue;
            String base = "http://127.0.0.1:" + port;
            return "{\"id\":" + track[0] + ",\"title\":" + quote(track[1]) + ",\"user_name\":" + quote(track[2])
                    + ",\"perma_link\":\"" + base + "/track/" + track[0] + "\""
                    + ",\"stream_url\":\"" + base + "/stream/" + track[0] + ".wav\""
                    + ",\"artwork_url\":\"" + base + "/art/" + track[0] + ".png\",\"SongSourceType\":1}";
        }
        return "{\"SongSourceType\":99}";
    }

    static String notice(Map<String, String> form) {
        int seen = Integer.parseInt(form.getOrDefault("id", "0"));
        String[] newest = null;
        for (String[] notice : NOTICES) {
            int id = Integer.parseInt(notice[0]);
            if (notice[1].equals(form.get("ln")) && id > seen && (newest == null || id > Integer.parseInt(newest[0]))) {
                newest = notice;
            }
        }
        if (newest == null) return "{}";
        return "{\"id\":\"" + newest[0] + "\",\"title\":" + quote(newest[2]) + ",\"content\":" + quote(newest[3])
                + ",\"link\":" + quote(newest[4]) + "}";
    }

    static String weather(Map<String, String> form) {
        for (String part : form.getOrDefault("address", "").split(",")) {
            for (String[] place : WEATHER) {
                if (place[0].equalsIgnoreCase(part.trim())) {
                    return "{\"code\":" + place[1] + ",\"text\":" + quote(place[2]) + ",\"temp\":\"" + place[3] + "\"}";
                }
            }
        }
        return "{\"code\":-1}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** One second of a sine tone as 8 kHz 8-bit mono WAV. */
    private static byte[] tone(int hz) {
        int rate = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + rate).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate);
        for (int i = 0; i < rate; i++) wav.put((byte) (128 + 90 * Math.sin(2 * Math.PI * hz * i / rate)));
        return wav.array();
    }

    /** A disc in a colour of the track's own. */
    private static byte[] art(int hz) throws IOException {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((hz % 360) / 360f, 0.6f, 0.9f));
        g.fillOval(0, 0, 300, 300);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
