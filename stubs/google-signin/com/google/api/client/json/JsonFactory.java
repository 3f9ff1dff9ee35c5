/*
 * Stand-in for the Google HTTP client's JsonFactory (Google's APIs cannot be reached here): no JSON
 * is read from a server; the People stand-in answers from the signed-in account.
 */
package com.google.api.client.json;

public abstract class JsonFactory {
}
