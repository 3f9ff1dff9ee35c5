/*
 * Stand-in for StompProtocolAndroid's Stomp factory (ua.naiksoftware.stomp 1.6.x), which no
 * registry serves here. Only the members the app calls: over(OKHTTP, url) gives a StompClient that
 * speaks STOMP over OkHttp's WebSocket.
 */
package ua.naiksoftware.stomp;

public class Stomp {

    public enum ConnectionProvider {
        OKHTTP
    }

    public static StompClient over(ConnectionProvider connectionProvider, String uri) {
        return new StompClient(uri);
    }
}
