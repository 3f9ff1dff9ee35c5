/*
 * Renames a local image in its folder to a timestamp-prefixed name ending in .jpg, then posts it
 * as the multipart part file with the token in an LTT header. run reads params, which only the
 * three-argument constructor sets. params[0] is the upload URL, params[1] the current path and
 * params[2] the base name. The outcome and any errors are only printed.
 */
package com.mideno.fragmenu.utilities;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class UploadPhoto  extends Thread {

    private Fragment fragment;
    /**
     * Sent in the LTT header after the "LifeTimeToken " prefix.
     */
    private String jwt;
    private ProgressDialog pd;
    private String[] params;
    private Activity activity;

    public UploadPhoto(Activity activity,String jwt){
        this.jwt=jwt;
        this.activity=activity;
    }
    public UploadPhoto(Activity activity){
        this.activity=activity;
    }
    public UploadPhoto(Fragment fragment,String jwt){
        this.jwt=jwt;
        this.fragment=fragment;
    }

    public UploadPhoto(String jwt) {
        this.jwt=jwt;
    }
    public UploadPhoto(Fragment fragment) {
        this.fragment=fragment;
    }

    /**
     * The only constructor that sets params, which run needs.
     */
    public UploadPhoto(String[] params,String jwt,Activity activity) {
        this.params = params;
        this.jwt=jwt;
    }

    @Override
    public void run() {



            final MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
            File oldfile =new File(params[1]);
            // The pattern yields 14 digits with second resolution, so renaming the same base name
            // twice within one second produces the same target name.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // Example: a params[2] of profile gives a name of the form <14-digit
            // timestamp>-profile.jpg next to the original file.
            File newfile = new File(oldfile.getParent(), timeStamp+"-"+params[2]+".jpg");
            if (newfile.exists ())
                try {
                    throw new IOException ("file exists");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            // renameTo reports failure by returning false rather than throwing; the result is only
            // printed, and newfile is uploaded either way.
            boolean success = oldfile.renameTo (newfile);
            System.out.println("renamed :"+success);
            formData.add("file", new FileSystemResource(newfile));
            // Logs the path the file had before the rename.
            System.out.println("image file : "+params[1]);
            HttpHeaders headers = new HttpHeaders();
            String auth = "LifeTimeToken " + jwt;
            headers.set("LTT", auth);
            HttpEntity<MultiValueMap<String, Object>> requestEntity
                    = new HttpEntity<>(formData, headers);
            // postForObject returns the response body as a String, which is only printed.
            RestTemplate rest = new RestTemplate();
            // Errors from postForObject (error statuses, network failures) are only printed.
            try {
                String result = rest
                        .postForObject(params[0], requestEntity, String.class);
                System.out.println("result"+result);
            } catch (RestClientException e) {
                e.printStackTrace();
            }

        }


}
