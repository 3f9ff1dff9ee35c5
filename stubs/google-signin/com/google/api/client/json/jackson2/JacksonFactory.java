/*
 * Stand-in for the Google HTTP client's JacksonFactory (Google's APIs cannot be reached here): the
 * JsonFactory the People stand-in is built with.
 */
package com.google.api.client.json.jackson2;

import com.google.api.client.json.JsonFactory;

public final class JacksonFactory extends JsonFactory {

    private static final JacksonFactory INSTANCE = new JacksonFactory();

    private JacksonFactory() {
    }

    public static JacksonFactory getDefaultInstance() {
        return INSTANCE;
    }
}
