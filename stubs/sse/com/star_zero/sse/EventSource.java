/*
 * Stand-in for sse-android's EventSource (com.star_zero.sse), which no registry serves here: a
 * server-sent events client that hands the work on to okhttp-sse. As the library does, it sends
 * the caller's headers with Accept: text/event-stream (and Last-Event-ID after an event with an
 * id), runs the handler on a worker thread, and after a failure or the end of the stream reports
 * onError and connects again 2 s later, until close().
 */
package com.star_zero.sse;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

public class EventSource {

    /**
     * The server's retry: field never changes this 2 s delay in this stub, because okhttp-sse does
     * not pass that field to its listener, whereas the server-sent events standard has a client
     * take that value as its new reconnection time.
     */
    private static final long RECONNECTION_TIME = 2000;

    // a stream holds its connection open: no read timeout, no per-host limit
    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .dispatcher(unlimitedDispatcher())
            .build();

    private static final ScheduledExecutorService RETRY_EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "EventSource retry");
        thread.setDaemon(true);
        return thread;
    });

    private final String url;
    private final Map<String, String> header;
    private final EventHandler eventHandler;
    private volatile String lastEventId = "";
    private okhttp3.sse.EventSource source;
    private ScheduledFuture<?> retry;
    private boolean closed = true;

    public EventSource(String url, Map<String, String> header, EventHandler eventHandler) {
        this.url = url;
        this.header = header;
        this.eventHandler = eventHandler;
    }

    public synchronized void connect() {
        close();
        closed = false;
        connectInternal();
    }

    public synchronized void close() {
        closed = true;
        if (retry != null) {
            retry.cancel(false);
            retry = null;
        }
        if (source != null) {
            source.cancel();
            source = null;
        }
    }

    private synchronized void connectInternal() {
        if (closed) {
            return;
        }
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "text/event-stream");
        if (!lastEventId.isEmpty()) {
            builder.header("Last-Event-ID", lastEventId);
        }
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        source = EventSources.createFactory(OK_HTTP_CLIENT).newEventSource(builder.build(), new Listener());
    }

    private synchronized boolean isCurrent(okhttp3.sse.EventSource eventSource) {
        return !closed && eventSource == source;
    }

    private void failed(okhttp3.sse.EventSource eventSource, Exception exception) {
        if (!isCurrent(eventSource)) {
            return;
        }
        eventHandler.onError(exception);
        synchronized (this) {
            if (isCurrent(eventSource)) {
                source = null;
                retry = RETRY_EXECUTOR.schedule(this::connectInternal, RECONNECTION_TIME, TimeUnit.MILLISECONDS);
            }
        }
    }

    private static Dispatcher unlimitedDispatcher() {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(Integer.MAX_VALUE);
        dispatcher.setMaxRequestsPerHost(Integer.MAX_VALUE);
        return dispatcher;
    }

    private class Listener extends EventSourceListener {

        @Override
        public void onOpen(okhttp3.sse.EventSource eventSource, Response response) {
            if (isCurrent(eventSource)) {
                eventHandler.onOpen();
            }
        }

        @Override
        public void onEvent(okhttp3.sse.EventSource eventSource, String id, String type, String data) {
            if (!isCurrent(eventSource)) {
                return;
            }
            if (id != null) {
                lastEventId = id;
            }
            eventHandler.onMessage(new MessageEvent(data));
        }

        @Override
        public void onClosed(okhttp3.sse.EventSource eventSource) {
            failed(eventSource, new EOFException("stream ended"));
        }

        @Override
        public void onFailure(okhttp3.sse.EventSource eventSource, Throwable t, Response response) {
            Exception exception;
            if (t instanceof Exception) {
                exception = (Exception) t;
            } else if (response != null) {
                exception = new IOException(response.code() + " " + response.message());
            } else {
                exception = new IOException(t);
            }
            failed(eventSource, exception);
        }
    }
}
