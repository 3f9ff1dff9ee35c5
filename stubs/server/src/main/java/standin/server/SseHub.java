// Part of the stand-in backend: the server-sent-event channels. Each listener is an SseEmitter
// without timeout; every message goes to every listener of its channel as one "data:" line of JSON.
package standin.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Component
public class SseHub {
    static final MediaType TEXT = new MediaType("text", "plain", StandardCharsets.UTF_8);

    final Map<String, List<SseEmitter>> channels = new ConcurrentHashMap<>();

    SseEmitter listen(String channel) {
        SseEmitter emitter = new SseEmitter(0L);
        List<SseEmitter> listeners = channels.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
        listeners.add(emitter);
        emitter.onCompletion(() -> listeners.remove(emitter));
        emitter.onError(e -> listeners.remove(emitter));
        emitter.onTimeout(() -> listeners.remove(emitter));
        try {
            // A comment line, so that the response and its headers go out at once.
            emitter.send(SseEmitter.event().comment("connected"));
        } catch (Exception e) {
            listeners.remove(emitter);
        }
        return emitter;
    }

    void send(String channel, JsonNode data) {
        String line;
        try {
            line = Store.M.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        List<SseEmitter> listeners = channels.getOrDefault(channel, List.of());
        for (SseEmitter emitter : listeners) {
            try {
                emitter.send(SseEmitter.event().data(line, TEXT));
            } catch (Exception e) {
                listeners.remove(emitter);
            }
        }
    }
}
