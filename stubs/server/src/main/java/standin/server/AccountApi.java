// Part of the stand-in backend: accounts - login, sign-up, profile updates, volunteers and their
// certificates, privacy and who is online, SMS contacts, emergency centers.
package standin.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import javax.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static standin.server.Store.M;
import static standin.server.Store.body;
import static standin.server.Store.me;
import static standin.server.Store.ok;
import static standin.server.Store.ref;
import static standin.server.Store.status;

@RestController
public class AccountApi {
    /** A user counts as online for this long after logging in. */
    static final int ONLINE_MINUTES = 60;

    final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    /** {username (or e-mail), password}, or a whole User: 200 {statusCode, message = token, user}; else 401. */
    @PostMapping("/api/authenticate/android")
    public ResponseEntity<String> authenticate(HttpServletRequest req) {
        ObjectNode b = body(req);
        ObjectNode user = b == null ? null : store.userByLogin(b.path("username").asText(null));
        if (user == null || !b.path("password").asText("").equals(user.path("password").asText()))
            return ResponseEntity.status(401).build();
        int id = user.get("userId").asInt();
        int active = user.path("isActive").asInt();
        if (active == 1 || active == 2) store.privacyOf(id).put("isOnline", true).put("lastLogin", Store.now());
        ObjectNode answer = M.createObjectNode().put("statusCode", 200).put("message", store.issueToken(id));
        answer.set("user", store.render("users", user));
        return ok(answer);
    }

    @PostMapping("/api/users/register")
    public ResponseEntity<String> register(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null || b.path("username").asText("").isBlank() || b.path("email").asText("").isBlank()
                || b.path("password").asText("").isEmpty())
            return status(400, "username, email and password are required");
        if (store.userByLogin(b.get("username").asText()) != null || store.userByLogin(b.get("email").asText()) != null)
            return status(409, "Username or e-mail already exists");
        b.remove("userId");
        if (b.path("roles").asText("").isEmpty()) b.put("roles", "GUEST");
        if (b.path("registrationDate").asText("").isEmpty()) b.put("registrationDate", Store.now());
        if (b.path("photo").asText("").isEmpty()) b.put("photo", "/img/avatar_default.png");
        int id = store.insert("users", b);
        store.privacyOf(id);
        return status(200, "User registered");
    }

    @PostMapping("/api/users/update")
    public ResponseEntity<String> update(HttpServletRequest req) {
        return updateMe(req);
    }

    /** A volunteer on default credentials sets their own account (new password, isActive 1). */
    @PostMapping("/api/users/default/update")
    public ResponseEntity<String> defaultUpdate(HttpServletRequest req) {
        return updateMe(req);
    }

    ResponseEntity<String> updateMe(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null) return status(400, "No user given");
        ObjectNode user = store.get("users", me(req));
        ObjectNode owner = store.userByLogin(b.path("email").asText(null));
        if (owner != null && owner != user) return status(409, "E-mail already exists");
        if (b.path("password").asText("").isEmpty()) b.remove("password");
        Store.merge(user, b, "userId", "username");
        return status(200, "User updated");
    }

    @GetMapping("/api/volunteer/user/{userId}")
    public ResponseEntity<String> volunteer(@PathVariable int userId) {
        ObjectNode v = store.volunteerOfUser(userId);
        return v == null ? Store.notFound("Not a volunteer") : ok(store.render("volunteers", v));
    }

    @PostMapping("/api/volunteers/update/")
    public ResponseEntity<String> updateVolunteer(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null) return status(400, "No volunteer given");
        store.normalize(b);
        ObjectNode v = store.get("volunteers", b.path("volunteerId").asInt(0));
        if (v == null || ref(v, "user") != me(req)) v = store.volunteerOfUser(me(req));
        if (v == null) {
            v = M.createObjectNode().put("user", me(req));
            store.insert("volunteers", v);
        }
        Store.merge(v, b, "volunteerId", "user", "certificate1Photo", "certificate2Photo");
        return status(200, "Volunteer updated");
    }

    /** A certificate named yyyyMMddHHmmss-{userId}.jpg, kept and set on that user's volunteer record. */
    @PostMapping("/api/certificates/upload")
    public ResponseEntity<String> certificate(HttpServletRequest req, @RequestParam("file") MultipartFile file) throws IOException {
        String name = safeName(file.getOriginalFilename());
        String path = "/certificates/" + name;
        store.files.put(path, file.getBytes());
        int userId;
        try {
            userId = Integer.parseInt(name.substring(name.lastIndexOf('-') + 1, name.lastIndexOf('.')));
        } catch (RuntimeException e) {
            userId = me(req);
        }
        ObjectNode v = store.volunteerOfUser(userId);
        if (v != null) {
            if (!v.hasNonNull("certificate1Photo")) v.put("certificate1Photo", path);
            else if (!v.hasNonNull("certificate2Photo")) v.put("certificate2Photo", path);
            else v.put("certificate1Photo", v.get("certificate2Photo").asText()).put("certificate2Photo", path);
        }
        return status(200, path);
    }

    static String safeName(String name) {
        String n = name == null ? "" : name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() ? "upload-" + System.currentTimeMillis() : n;
    }

    @GetMapping("/api/emergencyCenters")
    public ResponseEntity<String> centers() {
        return ok(store.renderAll("emergencyCenters", store.all("emergencyCenters")));
    }

    // ---- privacy, online ----

    @PostMapping("/api/privacy/update")
    public ResponseEntity<String> updatePrivacy(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null) return status(400, "No privacy given");
        ObjectNode p = store.privacyOf(me(req));
        for (String f : List.of("visiblePhone", "visibleMail", "visibleCity"))
            if (b.has(f)) p.put(f, b.get(f).asBoolean());
        return status(200, "Privacy updated");
    }

    @GetMapping("/api/privacy/{userId}")
    public ResponseEntity<String> privacy(@PathVariable int userId) {
        if (store.get("users", userId) == null) return Store.notFound("No such user");
        return ok(store.render("privacy", store.privacyOf(userId)));
    }

    /** Privacy records (with user) of the users who logged in within the last hour. */
    @RequestMapping(value = {"/api/users/privacy/online", "/api/loggedin/last"}, method = {RequestMethod.GET, RequestMethod.POST})
    public ResponseEntity<String> online() {
        LocalDateTime since = LocalDateTime.now().minusMinutes(ONLINE_MINUTES);
        List<ObjectNode> online = new ArrayList<>();
        for (ObjectNode p : store.all("privacy"))
            if (p.path("isOnline").asBoolean() && Store.parseTs(p.path("lastLogin").asText()).isAfter(since)) online.add(p);
        return ok(store.renderAll("privacy", online));
    }

    // ---- SMS contacts ----

    /** The user's SMS contacts; none: HTTP 404. */
    @GetMapping("/api/sms/users/{userId}")
    public ResponseEntity<String> sms(@PathVariable int userId) {
        ArrayNode a = M.createArrayNode();
        for (ObjectNode s : store.all("sms")) if (ref(s, "user") == userId) a.add(store.render("sms", s));
        if (a.isEmpty()) return Store.notFound("No SMS contacts");
        return ok(a);
    }

    @PostMapping("/api/sms/add")
    public ResponseEntity<String> addSms(HttpServletRequest req) {
        ObjectNode b = body(req);
        if (b == null || b.path("phone").asText("").isBlank()) return status(400, "No phone given");
        ObjectNode s = M.createObjectNode().put("phone", b.get("phone").asText()).put("name", b.path("name").asText(""));
        s.put("user", me(req));
        store.insert("sms", s);
        return status(200, "Contact added");
    }

    @DeleteMapping("/api/sms/delete/{id}")
    public ResponseEntity<String> deleteSms(HttpServletRequest req, @PathVariable int id) {
        ObjectNode s = store.get("sms", id);
        if (s == null) return status(404, "No such contact");
        if (ref(s, "user") != me(req)) return status(403, "Not your contact");
        store.t("sms").remove(id);
        return status(200, "Contact deleted");
    }
}
