/*
 * Stand-in for the Google HTTP client's HttpTransport (Google's APIs cannot be reached here): it
 * carries no requests; the People stand-in answers from the signed-in account.
 */
package com.google.api.client.http;

public class HttpTransport {
}
