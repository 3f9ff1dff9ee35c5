// Part of the stand-in backend: emergencies - AEDs and their reports, health institutes, events,
// volunteer alerts, take-ups, locations, medical profiles, center announcements, and their
// server-sent-event streams.
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static standin.server.Store.M;
import static standin.server.Store.body;
import static standin.server.Store.me;
import static standin.server.Store.metres;
import static standin.server.Store.ok;
import static standin.server.Store.ref;
import static standin.server.Store.status;

@RestController
public class EmergencyApi {
    /** events/last returns the events reported within this many minutes. */
    static final int RECENT_MINUTES = 60;
    /** nearest/healthistitute returns at most this many institutes, within this many km. */
    static final int MAX_INSTITUTES = 10;
    static final double INSTITUTE_KM = 500;

    final Store store;
    final SseHub hub;

    EmergencyApi(Store store, SseHub hub) {
        this.store = store;
        this.hub = hub;
    }

    static double distance(JsonNode rec, double lat, double lon) {
        return metres(lat, lon, rec.path("lat").asDouble(), rec.path("lon").asDouble());
    }

    // ---- AEDs ----

    /** The AEDs within radius km of lat/lon, nearest first; none: HTTP 404. */
    @GetMapping("/api/aeds/radius")
    public ResponseEntity<String> aedsAround(@RequestParam double lat, @RequestParam double lon, @RequestParam double radius) {
        List<ObjectNode> near = new ArrayList<>();
        for (ObjectNode a : store.all("aeds")) if (distance(a, lat, lon) <= radius * 1000) near.add(a);
        if (near.isEmpty()) return Store.notFound("No AEDs in this area");
        near.sort(Comparator.comparingDouble(a -> distance(a, lat, lon)));
        return ok(store.renderAll("aeds", near));
    }

    @GetMapping("/api/aeds/users/{userId}")
    public ResponseEntity<String> aedsOf(@PathVariable int userId) {
        List<ObjectNode> mine = new ArrayList<>();
        for (ObjectNode a : store.all("aeds")) if (ref(a, "user") == userId) mine.add(a);
        return ok(store.renderAll("aeds", mine));
    }

    /** An AED with an existing aed_id is updated; aed_id 0 or absent adds one owned by the caller. Message: the id. */
    @PostMapping("/api/aeds/add")
    public ResponseEntity<String> saveAed(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null) return status(400, "No AED given");
        store.normalize(b);
        ObjectNode aed = store.get("aeds", b.path("aed_id").asInt(0));
        if (aed != null) {
            Store.merge(aed, b, "aed_id", "user");
        } else {
            b.remove("aed_id");
            b.put("user", me(req));
            store.insert("aeds", aed = b);
        }
        return status(200, aed.get("aed_id").asText());
    }

    @DeleteMapping("/api/aeds/delete/{id}")
    public ResponseEntity<String> deleteAed(HttpServletRequest req, @PathVariable int id) {
        ObjectNode aed = store.get("aeds", id);
        if (aed == null) return status(404, "No such AED");
        boolean admin = "ADMIN".equals(store.get("users", me(req)).path("roles").asText());
        if (ref(aed, "user") != me(req) && !admin) return status(403, "Not your AED");
        store.t("aeds").remove(id);
        return status(200, "AED deleted");
    }

    @PostMapping("/api/reports/add")
    public ResponseEntity<String> report(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null) return status(400, "No report given");
        store.normalize(b).put("user", me(req)).put("date", Store.now());
        b.remove("reportId");
        store.insert("reports", b);
        return status(200, "Report added");
    }

    /** The reports about one AED (not called by the app: for checking its reports). */
    @GetMapping("/api/reports/aeds/{aedId}")
    public ResponseEntity<String> reportsOf(@PathVariable int aedId) {
        List<ObjectNode> reports = new ArrayList<>();
        for (ObjectNode r : store.all("reports")) if (ref(r, "aed") == aedId) reports.add(r);
        return ok(store.renderAll("reports", reports));
    }

    // ---- health institutes, medical profiles ----

    /** The institutes nearest to the posted LocationNearest {lat, lon}; none: HTTP 404. */
    @PostMapping("/api/nearest/healthistitute")
    public ResponseEntity<String> institutes(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null) return status(400, "No location given");
        double lat = b.path("lat").asDouble(), lon = b.path("lon").asDouble();
        List<ObjectNode> near = new ArrayList<>();
        for (ObjectNode h : store.all("healthInstitutes")) if (distance(h, lat, lon) <= INSTITUTE_KM * 1000) near.add(h);
        if (near.isEmpty()) return Store.notFound("No health institutes in this area");
        near.sort(Comparator.comparingDouble(h -> distance(h, lat, lon)));
        return ok(store.renderAll("healthInstitutes", near.subList(0, Math.min(MAX_INSTITUTES, near.size()))));
    }

    /** The user's medical profile; {} when there is none. */
    @PostMapping("/api/medical/{userId}")
    public ResponseEntity<String> medical(@PathVariable int userId) {
        for (ObjectNode p : store.all("medicalProfiles")) if (ref(p, "user") == userId) return ok(store.render("medicalProfiles", p));
        return ok(M.createObjectNode());
    }

    // ---- events ----

    /** Stores the caller's Event with its creation date; message: the eventId. An event with a type is also "characterized". */
    @PostMapping("/api/events/add")
    public ResponseEntity<String> addEvent(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null) return status(400, "No event given");
        ObjectNode event = newEvent(req, b);
        event.remove("eventId");
        store.insert("events", event);
        if (!event.path("type").asText("").isEmpty()) hub.send("characterized", store.render("events", event));
        return status(200, event.get("eventId").asText());
    }

    ObjectNode newEvent(HttpServletRequest req, ObjectNode b) {
        store.normalize(b).put("user", me(req));
        if (b.path("creationDate").asText("").isEmpty()) b.put("creationDate", Store.now());
        b.put("_at", System.currentTimeMillis());
        return b;
    }

    /** {type}: sets the type of a stored event ("Extremely Emergent", "Emergency", "Not Emergent", or the Greek ones) and streams it. */
    @PostMapping("/api/events/characterize/{eventId}")
    public ResponseEntity<String> characterize(HttpServletRequest req, @PathVariable int eventId) {
        ObjectNode b = body(req);
        ObjectNode event = store.get("events", eventId);
        if (event == null) return status(404, "No such event");
        String t = b == null ? "" : b.path("type").asText("");
        if (t.isEmpty()) return status(400, "No type given");
        event.put("type", t);
        hub.send("characterized", store.render("events", event));
        return status(200, "Event characterized");
    }

    /** The events reported in the last hour within radius km of lat/lon, not the caller's own and not finished. */
    @GetMapping("/api/events/last")
    public ResponseEntity<String> lastEvents(HttpServletRequest req, @RequestParam double lat, @RequestParam double lon,
                                             @RequestParam double radius, @RequestParam(required = false) String localDateTime) {
        long since = System.currentTimeMillis() - RECENT_MINUTES * 60_000L;
        List<ObjectNode> recent = new ArrayList<>();
        for (ObjectNode e : store.all("events"))
            if (e.path("_at").asLong() >= since && ref(e, "user") != me(req) && distance(e, lat, lon) <= radius * 1000 && !finished(e))
                recent.add(e);
        return ok(store.renderAll("events", recent));
    }

    boolean finished(ObjectNode event) {
        for (ObjectNode t : store.all("takeups"))
            if (ref(t.path("event"), "user") == ref(event, "user") && t.hasNonNull("_finishedAt")
                    && t.get("_finishedAt").asLong() >= event.path("_at").asLong()) return true;
        return false;
    }

    /** Streams the Event to every listener of /api/android/receive/nearest/volunteer. */
    @PostMapping("/api/android/notify/nearest/volunteer")
    public ResponseEntity<String> notifyVolunteers(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null) return status(400, "No event given");
        hub.send("nearest", store.render("events", newEvent(req, b)));
        return status(200, "Volunteers notified");
    }

    /** {lat, lon, username}: stored on the user and streamed on /api/android/receive/userlocation. */
    @PostMapping("/api/android/update/userlocation")
    public ResponseEntity<String> location(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null || !b.has("lat") || !b.has("lon")) return status(400, "No location given");
        ObjectNode user = store.userByLogin(b.path("username").asText(null));
        if (user == null) user = store.get("users", me(req));
        user.put("lat", b.get("lat").asDouble()).put("lon", b.get("lon").asDouble());
        ObjectNode out = M.createObjectNode().put("username", user.get("username").asText());
        out.put("lat", b.get("lat").asDouble()).put("lon", b.get("lon").asDouble());
        hub.send("userlocation", out);
        return status(200, "Location updated");
    }

    // ---- take-ups ----

    /** An EventVolunteerTakeUp {event, volunteerEventTakeUp, takeUpDate[, finishDate]} of the caller's volunteer record. */
    @PostMapping("/api/event/volunteer/takup/add/")
    public ResponseEntity<String> takeUp(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null || !b.path("event").isObject()) return status(400, "No take-up given");
        store.normalize(b);
        ObjectNode volunteer = store.volunteerOfUser(me(req));
        int volunteerId = volunteer != null ? ref(volunteer, "volunteerId") : b.path("volunteerEventTakeUp").asInt(0);
        if (store.get("volunteers", volunteerId) == null) return status(403, "Not a volunteer");
        int victim = ref(b.get("event"), "user");
        ObjectNode open = null;
        for (ObjectNode t : store.all("takeups"))
            if (ref(t, "volunteerEventTakeUp") == volunteerId && ref(t.get("event"), "user") == victim && !t.hasNonNull("finishDate")) open = t;
        if (open == null) {
            open = M.createObjectNode();
            open.set("event", b.get("event"));
            open.put("volunteerEventTakeUp", volunteerId).put("takeUpDate", b.path("takeUpDate").asText(Store.now()));
            open.putNull("finishDate");
            store.insert("takeups", open);
        }
        if (!b.path("finishDate").asText("").isEmpty()) {
            open.put("finishDate", b.get("finishDate").asText()).put("_finishedAt", System.currentTimeMillis());
        }
        hub.send("takeup", store.render("takeups", open));
        return status(200, "Take-up saved");
    }

    /** The take-ups not yet finished of the events of the user eventUserId. */
    @GetMapping("/api/event/volunteer/takeup/old")
    public ResponseEntity<String> takeUps(@RequestParam int eventUserId) {
        ArrayNode a = M.createArrayNode();
        for (ObjectNode t : store.all("takeups"))
            if (ref(t.get("event"), "user") == eventUserId && !t.hasNonNull("finishDate")) a.add(store.render("takeups", t));
        return ok(a);
    }

    // ---- center announcements ----

    /** {title, emergencyCenter: {emergencyCenterId}} from the center's owner, streamed on /api/marketing/channel/receive. */
    @PostMapping("/api/marketing/channel/send")
    public ResponseEntity<String> announce(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null || b.path("title").asText("").isEmpty()) return status(400, "No title given");
        store.normalize(b);
        ObjectNode center = store.get("emergencyCenters", b.path("emergencyCenter").asInt(0));
        if (center == null) return status(404, "No such emergency center");
        if (ref(center, "userOwner") != me(req)) return status(403, "Not the owner of this emergency center");
        hub.send("marketing", store.render(null, b));
        return status(200, "Message sent");
    }

    // ---- streams ----

    @GetMapping("/api/android/receive/nearest/volunteer")
    public SseEmitter nearestStream() {
        return hub.listen("nearest");
    }

    @GetMapping("/api/events/add/receive/characterized")
    public SseEmitter characterizedStream() {
        return hub.listen("characterized");
    }

    @GetMapping("/api/event/volunteer/takeup/receive")
    public SseEmitter takeUpStream() {
        return hub.listen("takeup");
    }

    @GetMapping("/api/android/receive/userlocation")
    public SseEmitter locationStream() {
        return hub.listen("userlocation");
    }

    @GetMapping("/api/marketing/channel/receive")
    public SseEmitter marketingStream() {
        return hub.listen("marketing");
    }
}
