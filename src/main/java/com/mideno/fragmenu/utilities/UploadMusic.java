/*
 * Renames a local file within its folder and uploads it as a multipart form part named file,
 * sending the token in an LTT header. run reads params, which only the three-argument constructor
 * sets. params[0] is the upload URL, params[1] the current file path and params[2] the new file
 * name. Results and errors are only printed, and nothing is reported back to the caller.
 */
package com.mideno.fragmenu.utilities;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class UploadMusic extends Thread {

    private Fragment fragment;
    /**
     * Sent in the LTT header as "LifeTimeToken " followed by this value.
     */
    private String jwt;
    private ProgressDialog pd;
    private String[] params;
    private Activity activity;

    public UploadMusic(Activity activity,String jwt){
        this.jwt=jwt;
        this.activity=activity;
    }
    public UploadMusic(Activity activity){
        this.activity=activity;
    }
    public UploadMusic(Fragment fragment,String jwt){
        this.jwt=jwt;
        this.fragment=fragment;
    }

    public UploadMusic(String jwt) {
        this.jwt=jwt;
    }
    public UploadMusic(Fragment fragment) {
        this.fragment=fragment;
    }

    /**
     * The only constructor that sets params, which run needs.
     */
    public UploadMusic(String[] params,String jwt,Activity activity) {
        this.params = params;
        this.jwt=jwt;
    }

    @Override
    public void run() {



            final MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
            // Example: a params[1] of /sdcard/a.tmp with a params[2] of song.mp3 gives a target of
            // /sdcard/song.mp3.
            File oldfile =new File(params[1]);
            File newfile = new File(oldfile.getParent(), params[2]);
            // An existing target is kept: nothing is renamed or uploaded.
            if (newfile.exists ())
                try {
                    throw new IOException ("file exists");
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            // The result is only printed. The upload always uses newfile; when the rename failed,
            // it fails below like any other upload error.
            boolean success = oldfile.renameTo (newfile);
            System.out.println("renamed :"+success);
            // FileSystemResource lets RestTemplate send the file contents as a multipart part, and
            // the server sees the part under the name file.
            formData.add("file", new FileSystemResource(newfile));
            System.out.println("image file : "+params[1]);
            HttpHeaders headers = new HttpHeaders();
            String auth = "LifeTimeToken " + jwt;
            headers.set("LTT", auth);
            HttpEntity<MultiValueMap<String, Object>> requestEntity
                    = new HttpEntity<>(formData, headers);
            // A new RestTemplate is made for each upload; postForObject returns the response body
            // as a String.
            RestTemplate rest = new RestTemplate();
            // RestTemplate throws on error statuses and network failures; they are only printed.
            try {
                String result = rest
                        .postForObject(params[0], requestEntity, String.class);
                System.out.println("result"+result);
            } catch (RestClientException e) {
                e.printStackTrace();
            }

        }


}
