/*
 * Stand-in for StompProtocolAndroid's StompClient (ua.naiksoftware.stomp 1.6.x), which no registry
 * serves here: a STOMP 1.2 client over OkHttp's WebSocket, with RxJava 2 streams. Only the members
 * the app calls. As in the library, lifecycle events and topic messages are emitted on OkHttp's
 * socket thread, frames sent before the server's CONNECTED wait for it, a closed socket gives
 * CLOSED (after ERROR when it failed), and disconnect() drops the subscriptions.
 */
package ua.naiksoftware.stomp;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompMessage;

public class StompClient {

    private static final String TAG = "StompClient";

    // open sockets hold a dispatcher thread each: no per-host limit
    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient.Builder()
            .dispatcher(unlimitedDispatcher())
            .build();

    private final String uri;
    private final Subject<LifecycleEvent> lifecycleStream = PublishSubject.<LifecycleEvent>create().toSerialized();
    private final Subject<StompMessage> messageStream = PublishSubject.<StompMessage>create().toSerialized();
    private final Map<String, Flowable<StompMessage>> streamMap = new ConcurrentHashMap<>();
    // destination -> subscription id
    private final Map<String, String> topics = new ConcurrentHashMap<>();
    private final List<String> pendingFrames = new ArrayList<>();
    private final StringBuilder receivedText = new StringBuilder();
    private WebSocket webSocket;
    private volatile boolean connected;

    StompClient(String uri) {
        this.uri = uri;
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycleStream.toFlowable(BackpressureStrategy.BUFFER);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Opens the socket (http(s) and ws(s) urls alike); CONNECT follows once it is open. */
    public synchronized void connect() {
        if (webSocket != null) {
            return;
        }
        Request request = new Request.Builder().url(uri).build();
        webSocket = OK_HTTP_CLIENT.newWebSocket(request, new SocketListener());
    }

    public void disconnect() {
        WebSocket socket;
        boolean wasConnected;
        synchronized (this) {
            socket = webSocket;
            wasConnected = connected;
            reset();
        }
        if (socket != null) {
            if (wasConnected) {
                socket.send(frame("DISCONNECT", null));
            }
            socket.close(1000, "");
        }
        lifecycleStream.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
    }

    /** Messages of one destination; SUBSCRIBE with the first subscriber, UNSUBSCRIBE after the last. */
    public synchronized Flowable<StompMessage> topic(String destinationPath) {
        Flowable<StompMessage> stream = streamMap.get(destinationPath);
        if (stream == null) {
            String subscriptionId = UUID.randomUUID().toString();
            stream = messageStream
                    .filter(message -> subscriptionId.equals(message.findHeader("subscription")))
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .doOnSubscribe(subscription -> subscribePath(destinationPath, subscriptionId))
                    .doFinally(() -> unsubscribePath(destinationPath, subscriptionId))
                    .share();
            streamMap.put(destinationPath, stream);
        }
        return stream;
    }

    public Completable send(String destination, String data) {
        return Completable.fromAction(() -> sendFrame(frame("SEND", data, "destination", destination)));
    }

    private void subscribePath(String destinationPath, String subscriptionId) {
        topics.put(destinationPath, subscriptionId);
        sendFrame(frame("SUBSCRIBE", null, "id", subscriptionId, "destination", destinationPath, "ack", "auto"));
    }

    private void unsubscribePath(String destinationPath, String subscriptionId) {
        if (topics.remove(destinationPath, subscriptionId)) {
            sendFrame(frame("UNSUBSCRIBE", null, "id", subscriptionId));
        }
    }

    private synchronized void sendFrame(String frame) {
        if (connected) {
            webSocket.send(frame);
        } else {
            pendingFrames.add(frame);
        }
    }

    private void reset() {
        webSocket = null;
        connected = false;
        pendingFrames.clear();
        topics.clear();
        streamMap.clear();
        receivedText.setLength(0);
    }

    private static String frame(String command, String payload, String... headers) {
        Map<String, String> headerMap = new LinkedHashMap<>();
        for (int i = 0; i + 1 < headers.length; i += 2) {
            headerMap.put(headers[i], headers[i + 1]);
        }
        return new StompMessage(command, headerMap, payload).compile();
    }

    private static Dispatcher unlimitedDispatcher() {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(Integer.MAX_VALUE);
        dispatcher.setMaxRequestsPerHost(Integer.MAX_VALUE);
        return dispatcher;
    }

    private void received(WebSocket socket, String text) {
        List<StompMessage> messages = new ArrayList<>();
        synchronized (this) {
            if (socket != webSocket) {
                return;
            }
            receivedText.append(text);
            int end;
            while ((end = receivedText.indexOf(StompMessage.TERMINATE_MESSAGE_SYMBOL)) >= 0) {
                StompMessage message = StompMessage.from(receivedText.substring(0, end));
                receivedText.delete(0, end + 1);
                if (message == null) {
                    continue;
                }
                if ("CONNECTED".equals(message.getStompCommand())) {
                    connected = true;
                    for (String frame : pendingFrames) {
                        socket.send(frame);
                    }
                    pendingFrames.clear();
                } else if ("MESSAGE".equals(message.getStompCommand())) {
                    messages.add(message);
                } else if ("ERROR".equals(message.getStompCommand())) {
                    Log.w(TAG, "STOMP ERROR " + message.findHeader("message") + " " + message.getPayload());
                }
            }
        }
        for (StompMessage message : messages) {
            messageStream.onNext(message);
        }
    }

    private void closed(WebSocket socket, Throwable failure) {
        synchronized (this) {
            if (socket != webSocket) {
                return;
            }
            reset();
        }
        if (failure != null) {
            lifecycleStream.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR, new Exception(failure)));
        }
        lifecycleStream.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
    }

    private class SocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (StompClient.this) {
                if (socket != webSocket) {
                    return;
                }
                // This stub always asks for heart-beats of 0,0 and runs no heart-beat task, so
                // FAILED_SERVER_HEARTBEAT is never emitted here; the library can emit it when
                // heart-beats are configured.
                socket.send(frame("CONNECT", null, "accept-version", "1.1,1.2",
                        "host", response.request().url().host(), "heart-beat", "0,0"));
            }
            lifecycleStream.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED));
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            received(socket, text);
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            received(socket, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            closed(socket, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable failure, Response response) {
            closed(socket, failure);
        }
    }
}
