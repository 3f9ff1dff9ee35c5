/*
 * Stand-in for sse-android's EventHandler (com.star_zero.sse), which no registry serves here: the
 * callbacks of an EventSource, each run on a worker thread.
 */
package com.star_zero.sse;

public interface EventHandler {

    void onOpen();

    void onMessage(MessageEvent event);

    void onError(Exception e);
}
