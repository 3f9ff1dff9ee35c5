// Part of the stand-in backend: start-up, the token check, the STOMP chat relay and the static
// files (generated placeholder pictures, uploaded certificates and voice messages).
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@SpringBootApplication
public class StandInServer {
    public static void main(String[] args) {
        SpringApplication.run(StandInServer.class, args);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void ready(ApplicationReadyEvent event) {
        int port = ((WebServerApplicationContext) event.getApplicationContext()).getWebServer().getPort();
        event.getApplicationContext().getBean(Store.class).fallbackBase = "http://127.0.0.1:" + port;
        System.out.println("STAND-IN SERVER READY on port " + port);
        System.out.flush();
    }

    /**
     * Every /api call but login, sign-up and the time server needs "LTT: LifeTimeToken <token>";
     * without a known token the answer is HTTP 401. Requests run one at a time against the store,
     * but for the event streams, which stay open.
     */
    @Component
    static class TokenFilter extends OncePerRequestFilter {
        final Store store;

        TokenFilter(Store store) {
            this.store = store;
        }

        @Override
        protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
                throws ServletException, IOException {
            String path = req.getRequestURI();
            boolean open = path.equals("/api/authenticate/android") || path.equals("/api/users/register")
                    || path.startsWith("/api/timezone/");
            if (path.startsWith("/api/") && !open) {
                Integer user = store.userOfToken(req.getHeader("LTT"));
                if (user == null) {
                    res.setStatus(401);
                    return;
                }
                req.setAttribute("uid", user);
            }
            if (path.contains("/receive")) {
                chain.doFilter(req, res);
            } else {
                synchronized (store) {
                    chain.doFilter(req, res);
                }
            }
        }
    }

    @Configuration
    @EnableWebSocketMessageBroker
    static class ChatConfig implements WebSocketMessageBrokerConfigurer {
        @Override
        public void registerStompEndpoints(StompEndpointRegistry registry) {
            registry.addEndpoint("/chat/websocket").setAllowedOriginPatterns("*");
        }

        @Override
        public void configureMessageBroker(MessageBrokerRegistry registry) {
            registry.enableSimpleBroker("/topic");
            registry.setApplicationDestinationPrefixes("/app");
        }
    }

    /**
     * SEND /app/chat/{u} {"fromLogin","message"} goes out on /topic/messages/{u}. The app sends
     * each message twice (to the partner and to the sender); the copy to the partner is stored.
     */
    @Controller
    static class ChatRelay {
        final Store store;
        final SimpMessagingTemplate broker;

        ChatRelay(Store store, SimpMessagingTemplate broker) {
            this.store = store;
            this.broker = broker;
        }

        @MessageMapping("/chat/{to}")
        public void relay(@DestinationVariable String to, Message<?> frame) throws IOException {
            Object payload = frame.getPayload();
            String text = payload instanceof byte[] ? new String((byte[]) payload, StandardCharsets.UTF_8) : String.valueOf(payload);
            JsonNode in = Store.M.readTree(text);
            ObjectNode out = Store.M.createObjectNode();
            out.put("fromLogin", in.path("fromLogin").asText());
            out.put("message", in.path("message").asText());
            synchronized (store) {
                ObjectNode from = store.userByLogin(out.get("fromLogin").asText());
                ObjectNode receiver = store.userByLogin(to);
                if (from != null && receiver != null && from != receiver) {
                    ObjectNode m = Store.M.createObjectNode();
                    m.put("userFrom", from.get("userId").asInt()).put("userTo", receiver.get("userId").asInt());
                    m.put("message", out.get("message").asText()).put("timestamp", Store.now());
                    store.insert("messages", m);
                }
            }
            broker.convertAndSend("/topic/messages/" + to, Store.M.writeValueAsString(out));
        }
    }

    /** Generated pictures and uploaded files, by path. */
    @RestController
    static class Files {
        final Store store;

        Files(Store store) {
            this.store = store;
        }

        @GetMapping({"/img/**", "/certificates/**", "/voice_messages/**"})
        public ResponseEntity<byte[]> file(HttpServletRequest req) {
            String path = req.getRequestURI();
            byte[] data = store.files.get(path);
            if (data == null) return ResponseEntity.notFound().build();
            MediaType type = path.endsWith(".png") ? MediaType.IMAGE_PNG
                    : path.endsWith(".jpg") || path.endsWith(".jpeg") ? MediaType.IMAGE_JPEG
                    : path.startsWith("/voice_messages/") ? MediaType.parseMediaType("audio/mp4")
                    : MediaType.APPLICATION_OCTET_STREAM;
            return ResponseEntity.ok().contentType(type).body(data);
        }
    }
}
