/*
 * Returns the SHA-512 digest of a string, encoded with the platform default charset, as 128
 * lowercase hex characters.
 */
package com.mideno.fragmenu.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA512 {
    public static String hash(String input) throws NoSuchAlgorithmException {


        MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
        byte[] digest = messageDigest.digest(input.getBytes());


        //Convert from byte to hex format.
        StringBuilder sb = new StringBuilder();
        for(int i=0; i< digest.length; i++){
            // Adding 0x100 gives three hex digits so substring(1) keeps a zero-padded pair: 0x0A
            // becomes "10a", then "0a".
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }
}
