// Part of the stand-in backend: the in-memory store, seeded from seed.json, with the helpers the
// controllers share (JSON bodies, answers, tokens, distances). Records are Jackson ObjectNodes in
// the app's JSON shape; a nested entity is kept as its id ("user": 3) and rendered in full on output.
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class Store {
    static final ObjectMapper M = new ObjectMapper();
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final MediaType JSON = new MediaType("application", "json", StandardCharsets.UTF_8);

    /** Table name -> id field. */
    static final Map<String, String> ID = Map.ofEntries(
            Map.entry("users", "userId"), Map.entry("emergencyCenters", "emergencyCenterId"),
            Map.entry("volunteers", "volunteerId"), Map.entry("aeds", "aed_id"),
            Map.entry("healthInstitutes", "healthcareInstituteId"), Map.entry("sms", "idsms"),
            Map.entry("privacy", "privacyId"), Map.entry("medicalProfiles", "medicalProfileId"),
            Map.entry("friends", "friendsId"), Map.entry("messages", "chatMessageId"),
            Map.entry("events", "eventId"), Map.entry("takeups", "eventVolunteerTakeUpId"),
            Map.entry("reports", "reportId"));
    /** Field name -> table of the entity it references. */
    static final Map<String, String> REF = Map.of("user", "users", "userOwner", "users", "userFrom", "users",
            "userTo", "users", "emergencyCenter", "emergencyCenters", "volunteerEventTakeUp", "volunteers", "aed", "aeds");

    final Map<String, Map<Integer, ObjectNode>> tables = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    String fallbackBase = "http://127.0.0.1:8080";

    public Store() throws IOException {
        for (String t : ID.keySet()) tables.put(t, new LinkedHashMap<>());
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            JsonNode seed = M.readTree(in);
            for (String t : ID.keySet())
                for (JsonNode rec : seed.path(t)) insert(t, normalize((ObjectNode) rec));
        }
        files.put("/img/avatar_default.png", png(new Color(0x9E9E9E), new Color(0xEEEEEE)));
        files.put("/img/aed.png", png(new Color(0x2E7D32), Color.WHITE));
        files.put("/img/center.png", png(new Color(0xC62828), Color.WHITE));
    }

    /** A small placeholder picture: a coloured square with a light disc in its middle. */
    static byte[] png(Color back, Color front) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(back);
        g.fillRect(0, 0, 64, 64);
        g.setColor(front);
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- tables ----

    Map<Integer, ObjectNode> t(String table) {
        return tables.get(table);
    }

    ObjectNode get(String table, int id) {
        return t(table).get(id);
    }

    List<ObjectNode> all(String table) {
        return new ArrayList<>(t(table).values());
    }

    /** Inserts rec, keeping its id when it has one that is free, else giving it the next id. */
    int insert(String table, ObjectNode rec) {
        String idField = ID.get(table);
        int id = rec.path(idField).asInt(0);
        if (id <= 0 || t(table).containsKey(id))
            id = t(table).keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        rec.put(idField, id);
        t(table).put(id, rec);
        return id;
    }

    /** Copies every non-null field of src into target but the protected ones. */
    static void merge(ObjectNode target, ObjectNode src, String... keep) {
        List<String> protectedFields = List.of(keep);
        src.fields().forEachRemaining(e -> {
            if (!protectedFields.contains(e.getKey()) && !e.getValue().isNull()) target.set(e.getKey(), e.getValue());
        });
    }

    /** Replaces nested entities of an incoming object by their ids, recursively. */
    ObjectNode normalize(ObjectNode in) {
        Iterator<Map.Entry<String, JsonNode>> it = in.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            String table = REF.get(e.getKey());
            if (table != null && e.getValue().isObject()) e.setValue(refId(table, (ObjectNode) e.getValue()));
            else if (e.getValue().isObject()) normalize((ObjectNode) e.getValue());
        }
        return in;
    }

    JsonNode refId(String table, ObjectNode o) {
        int id = o.path(ID.get(table)).asInt(0);
        if (get(table, id) != null) return IntNode.valueOf(id);
        if (table.equals("users") && o.hasNonNull("username")) {
            ObjectNode u = userByLogin(o.get("username").asText());
            if (u != null) return u.get("userId");
        }
        if (table.equals("volunteers") && o.has("user")) {
            JsonNode user = o.get("user");
            ObjectNode v = volunteerOfUser(user.isObject() ? user.path("userId").asInt(0) : user.asInt(0));
            if (v != null) return v.get("volunteerId");
        }
        return NullNode.instance;
    }

    /** The app's JSON of a stored record: references in full, no passwords, no "_" fields. */
    ObjectNode render(String table, ObjectNode rec) {
        if (rec == null) return null;
        ObjectNode out = M.createObjectNode();
        rec.fields().forEachRemaining(e -> {
            String name = e.getKey();
            JsonNode v = e.getValue();
            if (name.startsWith("_") || (table != null && table.equals("users") && name.equals("password"))) return;
            String ref = REF.get(name);
            if (ref != null && v.isInt()) out.set(name, render(ref, get(ref, v.asInt())));
            else if (v.isObject()) out.set(name, render(null, (ObjectNode) v));
            else out.set(name, v);
        });
        if ("emergencyCenters".equals(table) && out.path("photo").asText("").startsWith("/"))
            out.put("photo", base() + out.get("photo").asText());
        return out;
    }

    ArrayNode renderAll(String table, Collection<ObjectNode> recs) {
        ArrayNode a = M.createArrayNode();
        for (ObjectNode r : recs) a.add(render(table, r));
        return a;
    }

    /** This server's own address as the caller reached it. */
    String base() {
        try {
            return ServletUriComponentsBuilder.fromCurrentContextPath().toUriString();
        } catch (IllegalStateException e) {
            return fallbackBase;
        }
    }

    // ---- lookups ----

    static int ref(JsonNode rec, String field) {
        return rec.path(field).asInt(0);
    }

    ObjectNode userByLogin(String login) {
        if (login == null) return null;
        for (ObjectNode u : t("users").values())
            if (login.equalsIgnoreCase(u.path("username").asText()) || login.equalsIgnoreCase(u.path("email").asText()))
                return u;
        return null;
    }

    ObjectNode volunteerOfUser(int userId) {
        for (ObjectNode v : t("volunteers").values()) if (ref(v, "user") == userId) return v;
        return null;
    }

    ObjectNode privacyOf(int userId) {
        for (ObjectNode p : t("privacy").values()) if (ref(p, "user") == userId) return p;
        ObjectNode p = M.createObjectNode();
        p.put("isOnline", false).putNull("lastLogin");
        p.put("visiblePhone", true).put("visibleMail", true).put("visibleCity", true).put("user", userId);
        insert("privacy", p);
        return p;
    }

    // ---- tokens ----

    String issueToken(int userId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        tokens.put(s.toString(), userId);
        return s.toString();
    }

    /** The user of a header "LifeTimeToken <token>", or null. */
    Integer userOfToken(String header) {
        if (header == null || !header.startsWith("LifeTimeToken ")) return null;
        return tokens.get(header.substring("LifeTimeToken ".length()).trim());
    }

    // ---- request and answer helpers ----

    static int me(HttpServletRequest req) {
        return (Integer) req.getAttribute("uid");
    }

    /** The request body as a JSON object; null when it is empty or not an object (e.g. "null"). */
    static ObjectNode body(HttpServletRequest req) {
        try {
            String s = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            JsonNode n = s.isBlank() ? null : M.readTree(s);
            return n != null && n.isObject() ? (ObjectNode) n : null;
        } catch (IOException e) {
            return null;
        }
    }

    static ResponseEntity<String> ok(JsonNode n) {
        try {
            return ResponseEntity.ok().contentType(JSON).body(M.writeValueAsString(n));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HTTP 200 with {statusCode, message}: the answer the app reads a status from. */
    static ResponseEntity<String> status(int code, String message) {
        return ok(M.createObjectNode().put("statusCode", code).put("message", message));
    }

    /** A search without results: the app's callers take an HTTP error as "none found". */
    static ResponseEntity<String> notFound(String message) {
        return ResponseEntity.status(404).contentType(JSON)
                .body("{\"statusCode\":404,\"message\":\"" + message + "\"}");
    }

    static String now() {
        return LocalDateTime.now().format(TS);
    }

    static LocalDateTime parseTs(String s) {
        try {
            return LocalDateTime.parse(s, TS);
        } catch (RuntimeException e) {
            return LocalDateTime.MIN;
        }
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
