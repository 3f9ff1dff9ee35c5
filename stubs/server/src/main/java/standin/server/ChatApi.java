// Part of the stand-in backend: chat - stored messages (written by the STOMP relay), the user
// directory, friendships and voice-message uploads.
package standin.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import javax.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.server.Store.M;
import static standin.server.Store.me;
import static standin.server.Store.ok;
import static standin.server.Store.ref;
import static standin.server.Store.status;

@RestController
public class ChatApi {
    static final Comparator<ObjectNode> BY_TIME =
            Comparator.comparing((ObjectNode m) -> Store.parseTs(m.path("timestamp").asText())).thenComparingInt(m -> ref(m, "chatMessageId"));

    final Store store;

    ChatApi(Store store) {
        this.store = store;
    }

    /** The newest message of each of my conversations, newest first. */
    @PostMapping("/api/messages/last")
    public ResponseEntity<String> last(HttpServletRequest req) {
        int me = me(req);
        List<ObjectNode> mine = new ArrayList<>();
        for (ObjectNode m : store.all("messages")) if (ref(m, "userFrom") == me || ref(m, "userTo") == me) mine.add(m);
        mine.sort(BY_TIME.reversed());
        Map<Integer, ObjectNode> byPartner = new LinkedHashMap<>();
        for (ObjectNode m : mine) byPartner.putIfAbsent(ref(m, "userFrom") == me ? ref(m, "userTo") : ref(m, "userFrom"), m);
        return ok(store.renderAll("messages", byPartner.values()));
    }

    /** Both directions between me and the partner, oldest first. */
    @PostMapping("/api/messages/conversation/{partnerId}")
    public ResponseEntity<String> conversation(HttpServletRequest req, @PathVariable int partnerId) {
        int me = me(req);
        List<ObjectNode> talk = new ArrayList<>();
        for (ObjectNode m : store.all("messages"))
            if ((ref(m, "userFrom") == me && ref(m, "userTo") == partnerId) || (ref(m, "userFrom") == partnerId && ref(m, "userTo") == me))
                talk.add(m);
        talk.sort(BY_TIME);
        return ok(store.renderAll("messages", talk));
    }

    /** Every other user who can sign in (isActive 1 or 2). */
    @GetMapping("/api/chat/users")
    public ResponseEntity<String> users(@RequestParam(defaultValue = "0") int userId) {
        ArrayNode a = M.createArrayNode();
        for (ObjectNode u : store.all("users")) {
            int active = u.path("isActive").asInt();
            if (ref(u, "userId") != userId && (active == 1 || active == 2)) a.add(store.render("users", u));
        }
        return ok(a);
    }

    // ---- friends: status 0 pending, 1 friends, 2 declined ----

    ObjectNode relation(int a, int b) {
        for (ObjectNode f : store.all("friends"))
            if ((ref(f, "userFrom") == a && ref(f, "userTo") == b) || (ref(f, "userFrom") == b && ref(f, "userTo") == a)) return f;
        return null;
    }

    @PostMapping("/api/friends/all/")
    public ResponseEntity<String> friends(HttpServletRequest req) {
        int me = me(req);
        ArrayNode a = M.createArrayNode();
        for (ObjectNode f : store.all("friends"))
            if (ref(f, "status") == 1 && (ref(f, "userFrom") == me || ref(f, "userTo") == me))
                a.add(store.render("users", store.get("users", ref(f, ref(f, "userFrom") == me ? "userTo" : "userFrom"))));
        return ok(a);
    }

    @PostMapping("/api/friends/requests/received/")
    public ResponseEntity<String> received(HttpServletRequest req) {
        List<ObjectNode> pending = new ArrayList<>();
        for (ObjectNode f : store.all("friends")) if (ref(f, "status") == 0 && ref(f, "userTo") == me(req)) pending.add(f);
        return ok(store.renderAll("friends", pending));
    }

    /** Bare 0, 1 or 2; no relation at all: {statusCode 404, message}. */
    @PostMapping("/api/friends/status/{userId}")
    public ResponseEntity<String> friendStatus(HttpServletRequest req, @PathVariable int userId) {
        ObjectNode f = relation(me(req), userId);
        return f == null ? Store.status(404, "No relation") : bare(ref(f, "status"));
    }

    /** A request to the other user; a request back to whoever asked first makes them friends. */
    @PostMapping("/api/friends/add/{userId}")
    public ResponseEntity<String> add(HttpServletRequest req, @PathVariable int userId) {
        int me = me(req);
        if (userId == me) return Store.status(400, "Cannot befriend yourself");
        if (store.get("users", userId) == null) return Store.status(404, "No such user");
        ObjectNode f = relation(me, userId);
        if (f == null) {
            f = M.createObjectNode().put("userFrom", me).put("userTo", userId).put("status", 0);
            store.insert("friends", f);
        } else if (ref(f, "status") == 0 && ref(f, "userTo") == me) {
            f.put("status", 1);
        } else if (ref(f, "status") == 2) {
            f.put("userFrom", me).put("userTo", userId).put("status", 0);
        }
        return bare(ref(f, "status"));
    }

    static ResponseEntity<String> bare(int status) {
        return ResponseEntity.ok().contentType(Store.JSON).body(String.valueOf(status));
    }

    /** A recorded voice message, then played from /voice_messages/{file}. */
    @PostMapping("/api/voice/upload")
    public ResponseEntity<String> voice(@RequestParam("file") MultipartFile file) throws IOException {
        String path = "/voice_messages/" + AccountApi.safeName(file.getOriginalFilename());
        store.files.put(path, file.getBytes());
        return status(200, path);
    }
}
