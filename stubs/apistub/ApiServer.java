/*
 * Serves canned API answers over HTTP from the JSON read once at construction. Every request under
 * /api passes through handle, which decodes the query and hands the path to answer. answer builds
 * a JsonElement from the data, PDF bytes, or null. handle then sends byte arrays as
 * application/pdf and everything else as UTF-8 JSON, and turns null into a 404 with an empty body.
 * Tests stop the server through stop to make the app's requests fail.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the devices API server, which can't be had: a small HTTP server on a free loopback
 * port that answers the requests of the app's ApiController and FileUtils from stubs/apistub/data.json.
 * Device images and passport pictures are one-colour PNGs of the colours in the data file; a
 * device's passport PDF and the price files are one-page PDFs made on request.
 */
public class ApiServer {
    private static final String ROOT_UID = "00000000-0000-0000-0000-000000000000";
    private static final String[] PAGES = {"firstPage", "secondPage", "thirdPage"};

    private final JsonObject data;
    private final HttpServer server;

    public ApiServer() throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(new File("stubs/apistub/data.json").toPath()),
                StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", this::handle);
        server.start();
    }

    /**
     * The address the app's API setting is pointed at.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        Object answer = answer(exchange.getRequestURI().getPath().substring("/api".length()), query);
        byte[] body = answer instanceof byte[] ? (byte[]) answer
                : answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/pdf" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A JsonElement, the bytes of a file, or null for "not found".
     */
    private Object answer(String path, Map<String, String> query) {
        switch (path) {
            case "/devices/getrootdevices":
                return children("devices", ROOT_UID, true);
            case "/devices/getchildren":
                return children("devices", query.get("parentUid"), false);
            case "/devices/getdeviceandchildren": {
                JsonObject device = find("devices", query.get("deviceUid"));
                return device == null ? null : device(device, children("devices", device.get("uid").getAsString(), false));
            }
            case "/devices/getchangeddeviceandchildren": {
                JsonArray changed = new JsonArray();
                for (JsonObject device : subtree(query.get("deviceUid"))) {
                    if (changedSince(device, query.get("date"))) {
                        changed.add(device(device, new JsonArray()));
                    }
                }
                return changed;
            }
            case "/devices/getchangeddevices": {
                JsonArray uids = new JsonArray();
                for (JsonElement device : data.getAsJsonArray("devices")) {
                    if (changedSince(device.getAsJsonObject(), query.get("date"))) {
                        uids.add(device.getAsJsonObject().get("uid"));
                    }
                }
                return uids;
            }
            case "/devices/getpassport":
                return passport(find("devices", query.get("deviceUID")));
            case "/devices/downloadfile":
                return find("devices", query.get("deviceUID")) == null ? null : pdf("Passport " + query.get("deviceUID"));
            case "/devices/searchdevices":
                return search("devices", query.get("substring"));
            case "/questions/getquestions":
                return children("questions", ROOT_UID, true);
            case "/questions/searchquestions":
                return search("questions", query.get("substring"));
            case "/news/getallnews":
                return data.get("news");
            case "/prices/getprices": {
                JsonArray prices = new JsonArray();
                for (JsonElement name : data.getAsJsonArray("prices")) {
                    JsonObject price = new JsonObject();
                    price.add("name", name);
                    prices.add(price);
                }
                return prices;
            }
            case "/prices/downloadprice":
                return data.getAsJsonArray("prices").contains(new JsonPrimitive(query.get("name")))
                        ? pdf(query.get("name")) : null;
            default:
                return null;
        }
    }

    private JsonObject find(String kind, String uid) {
        for (JsonElement element : data.getAsJsonArray(kind)) {
            if (element.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The objects under parentUid, each with its own children (the whole tree below) or with none.
     */
    private JsonArray children(String kind, String parentUid, boolean deep) {
        JsonArray children = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(kind)) {
            JsonObject object = element.getAsJsonObject();
            if (object.get("parentUid").getAsString().equals(parentUid)) {
                JsonArray below = deep ? children(kind, object.get("uid").getAsString(), true) : new JsonArray();
                children.add(kind.equals("devices") ? device(object, below) : question(object, below));
            }
        }
        return children;
    }

    /**
     * The device and everything below it.
     */
    private List<JsonObject> subtree(String uid) {
        List<JsonObject> subtree = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject();
            if (device.get("uid").getAsString().equals(uid)) {
                subtree.add(device);
            } else if (device.get("parentUid").getAsString().equals(uid)) {
                subtree.addAll(subtree(device.get("uid").getAsString()));
            }
        }
        return subtree;
    }

    private JsonArray search(String kind, String substring) {
        JsonArray found = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(kind)) {
            JsonObject object = element.getAsJsonObject();
            if (object.get("name").getAsString().toLowerCase().contains(substring.toLowerCase())) {
                found.add(kind.equals("devices") ? device(object, new JsonArray()) : question(object, new JsonArray()));
            }
        }
        return found;
    }

    private static boolean changedSince(JsonObject object, String date) {
        return object.get("lastUpdateTime").getAsString().compareTo(date) > 0;
    }

    private static JsonObject device(JsonObject device, JsonArray children) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"uid", "name", "groupName", "isGroup", "parentUid", "lastUpdateTime"}) {
            if (device.has(key)) {
                json.add(key, device.get(key));
            }
        }
        json.addProperty("image", "data:image/png;base64," + png(device.get("color").getAsString()));
        json.add("children", children);
        return json;
    }

    private static JsonObject question(JsonObject question, JsonArray children) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"uid", "name", "isGroup", "parentUid", "lastUpdateTime"}) {
            json.add(key, question.get(key));
        }
        json.add("children", children);
        JsonArray answers = new JsonArray();
        for (JsonElement text : question.getAsJsonArray("answers")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("uid", question.get("uid").getAsString() + "-" + answers.size());
            answer.add("name", text);
            answer.add("questionUID", question.get("uid"));
            answer.addProperty("no", answers.size());
            answers.add(answer);
        }
        json.add("answers", answers);
        return json;
    }

    /**
     * The three pages of the device's passport; a page line that is a colour is a picture.
     */
    private static JsonObject passport(JsonObject device) {
        if (device == null || !device.has("passport")) {
            return null;
        }
        String passportUid = device.get("uid").getAsString() + "-passport";
        JsonObject passport = new JsonObject();
        passport.addProperty("uid", passportUid);
        passport.add("deviceUID", device.get("uid"));
        passport.add("lastUpdateTime", device.get("lastUpdateTime"));
        JsonArray pages = device.getAsJsonArray("passport");
        for (int pageNo = 0; pageNo < PAGES.length; pageNo++) {
            JsonArray items = new JsonArray();
            for (JsonElement line : pages.get(pageNo).getAsJsonArray()) {
                boolean image = line.getAsString().startsWith("#");
                JsonObject item = new JsonObject();
                item.addProperty("uid", passportUid + "-" + pageNo + "-" + items.size());
                item.addProperty("passportItemType", image ? 1 : 0);
                item.addProperty("value", image ? "data:image/png;base64," + png(line.getAsString()) : line.getAsString());
                item.addProperty("passportUid", passportUid);
                item.addProperty("no", items.size());
                item.addProperty("pageNo", pageNo);
                items.add(item);
            }
            JsonObject page = new JsonObject();
            page.add("passportItems", items);
            passport.add(PAGES[pageNo], page);
        }
        return passport;
    }

    /**
     * A 64 by 64 PNG of one colour, in base64.
     */
    private static String png(String color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, Integer.parseInt(color.substring(1), 16));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * A one-page PDF showing the title.
     */
    private static byte[] pdf(String title) {
        String text = "BT /F1 20 Tf 72 760 Td (" + title.replaceAll("[^ -~]|[()\\\\]", "?") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
