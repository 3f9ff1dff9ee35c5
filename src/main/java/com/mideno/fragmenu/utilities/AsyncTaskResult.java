package com.mideno.fragmenu.utilities;

/**
 * Receives the answer of a LifetimeApiAsyncTask: the body (null on failure) and the URL it was
 * asked for, exactly as given to execute.
 */
public interface AsyncTaskResult {
    void postResult(String result, String url);
}
