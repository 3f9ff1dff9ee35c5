/*
 * Stand-in for sse-android's MessageEvent (com.star_zero.sse): one server-sent event. Only the
 * member the app calls: getData(), the event's data lines joined by "\n".
 */
package com.star_zero.sse;

public class MessageEvent {

    private final String data;

    public MessageEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
