/*
 * Tests LifetimeApiAsyncTask and the upload threads against a local test server. Each call goes
 * through run, which puts every callback's result and URL pair into the shared results list and
 * waits until this call's pair is there, so list indexes follow call order. The upload test passes
 * if each run returns without throwing.
 */
package com.mideno.fragmenu.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mideno.fragmenu.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The contract of LifetimeApiAsyncTask that every caller rests on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LifetimeApiAsyncTaskTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<String[]> results = new ArrayList<>();

    /**
     * params go straight to execute: the URL first, then an optional request body.
     */
    private void run(String jwt, String method, String... params) throws Exception {
        LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(jwt, false, method);
        task.taskResult = (result, url) -> results.add(new String[]{result, url});
        // Taking the size before executing makes the wait depend on this call's entry, not on
        // earlier ones.
        int before = results.size();
        task.execute(params);
        TestBackend.waitUntil(() -> results.size() > before);
    }

    @Test
    public void postBodyAndTokenHeaderReachTheServerAndTheUrlComesBackUnchanged() throws Exception {
        String url = UtilVariables.URL + "/api/authenticate/android";
        run(null, "POST", url, "{\"username\":\"maria\",\"password\":\"Maria1234\"}");
        // The first entry is the login call: its body is parsed as JSON, and its URL is checked
        // against what was sent.
        JSONObject answer = new JSONObject(results.get(0)[0]);
        assertEquals(url, results.get(0)[1]);
        assertEquals(200, answer.getInt("statusCode"));
        // The body is handed over without a trailing newline.
        assertFalse(results.get(0)[0].endsWith("\n"));

        // The user id from the login reply builds the URL of the second, authenticated request.
        String smsUrl = UtilVariables.URL + "/api/sms/users/" + answer.getJSONObject("user").getInt("userId");
        // The login reply's message field is used as the token.
        run(answer.getString("message"), "GET", smsUrl);
        assertEquals(smsUrl, results.get(1)[1]);
        assertTrue(new JSONArray(results.get(1)[0]).length() > 0);
    }

    @Test
    public void failuresGiveNull() throws Exception {
        String smsUrl = UtilVariables.URL + "/api/sms/users/1";
        run(null, "GET", smsUrl);                                   // no token: HTTP 401
        run("defaultStringIfNothingFound", "GET", smsUrl);          // the missing-value sentinel is no token
        run(null, "POST", UtilVariables.URL + "/api/authenticate/android", "{\"username\":\"maria\",\"password\":\"wrong\"}");
        run(null, "GET", "http://127.0.0.1:1/api/events/last");     // nothing listens there
        // All four failures give a null result.
        for (String[] result : results) {
            assertNull(result[0]);
        }
        // The URL is still passed back when the call fails.
        assertEquals(smsUrl, results.get(0)[1]);
    }

    /** The upload threads: a failed upload ends quietly, not with the app's process. */
    @Test
    public void uploadFailuresEndTheUploadOnlyAndAFileOfTheSameNameIsKept() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File recorded = new File(dir, "audio.wav"), earlier = new File(dir, "20261217120000_2.wav");
        Files.write(recorded.toPath(), "new".getBytes());
        Files.write(earlier.toPath(), "earlier".getBytes());
        String voice = UtilVariables.URL + "/api/voice/upload";
        // The arguments are the upload URL, the source path and the target name, with no token.
        // The file that already has the target name must keep its contents.
        new UploadMusic(new String[]{voice, recorded.getPath(), earlier.getName()}, null, null).run();
        assertEquals("earlier", new String(Files.readAllBytes(earlier.toPath())));

        new UploadMusic(new String[]{voice, recorded.getPath(), "20261217120001_2.wav"}, null, null).run();   // no token: HTTP 401
        new UploadMusic(new String[]{voice, new File(dir, "none.wav").getPath(), "20261217120002_2.wav"}, null, null).run();   // nothing to rename
        new UploadPhoto(new String[]{UtilVariables.URL + "/api/certificates/upload", earlier.getPath(), "2"}, null, null).run();
    }
}
