/*
 * Stand-in for StompProtocolAndroid's StompMessage (ua.naiksoftware.stomp.dto 1.6.x): one STOMP 1.2
 * frame (command, headers, body), written to and read from the WebSocket's text. The app reads
 * getPayload(); the rest serves StompClient.
 */
package ua.naiksoftware.stomp.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class StompMessage {

    public static final String TERMINATE_MESSAGE_SYMBOL = "\u0000";

    private final String stompCommand;
    private final Map<String, String> stompHeaders;
    private final String payload;

    public StompMessage(String stompCommand, Map<String, String> stompHeaders, String payload) {
        this.stompCommand = stompCommand;
        this.stompHeaders = stompHeaders;
        this.payload = payload;
    }

    public String getStompCommand() {
        return stompCommand;
    }

    public String findHeader(String key) {
        return stompHeaders.get(key);
    }

    public String getPayload() {
        return payload;
    }

    /** The frame as sent: command, escaped headers, blank line, body, NUL. */
    public String compile() {
        // CONNECT headers are not escaped
        boolean escaped = !"CONNECT".equals(stompCommand);
        StringBuilder builder = new StringBuilder(stompCommand).append('\n');
        for (Map.Entry<String, String> header : stompHeaders.entrySet()) {
            builder.append(escaped ? escape(header.getKey()) : header.getKey()).append(':')
                    .append(escaped ? escape(header.getValue()) : header.getValue()).append('\n');
        }
        builder.append('\n');
        if (payload != null) {
            builder.append(payload);
        }
        return builder.append(TERMINATE_MESSAGE_SYMBOL).toString();
    }

    /** One frame without its NUL; leading end-of-lines (heart-beats) are skipped; null when empty. */
    public static StompMessage from(String frame) {
        String text = frame.replaceFirst("^[\\r\\n]+", "");
        if (text.isEmpty()) {
            return null;
        }
        String command = null;
        Map<String, String> headers = new LinkedHashMap<>();
        int index = 0;
        while (index < text.length()) {
            int endOfLine = text.indexOf('\n', index);
            String line = text.substring(index, endOfLine < 0 ? text.length() : endOfLine);
            index = endOfLine < 0 ? text.length() : endOfLine + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (command == null) {
                command = line;
                continue;
            }
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = line.substring(0, colon);
            String value = line.substring(colon + 1);
            // CONNECTED headers are not escaped; a repeated header keeps its first value
            if (!"CONNECTED".equals(command)) {
                key = unescape(key);
                value = unescape(value);
            }
            headers.putIfAbsent(key, value);
        }
        return new StompMessage(command, headers, text.substring(index));
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescape(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                builder.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 'c' ? ':' : next);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
