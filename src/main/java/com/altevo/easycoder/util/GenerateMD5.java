/*
 * Hashes a string's bytes with MD5 and writes the 16-byte digest as 32 hex characters.
 */
package com.altevo.easycoder.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
    Returns the lowercase hex MD5 digest of a string,
    or an empty string if MD5 is unavailable.
 */
public class GenerateMD5 {

    public static String convert(String str){
        String ret = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // This uses the platform default charset, so non-ASCII input may hash differently on
            // other platforms.
            messageDigest.update(str.getBytes());
            byte[] byteArray = messageDigest.digest();

            StringBuilder md5StrBuff = new StringBuilder();

            for(byte singleByte : byteArray){
                // Masking turns the signed byte into 0 to 255, so -1 gives ff rather than
                // ffffffff.
                String newStr = Integer.toHexString(singleByte & 0xFF);
                // This pads single digits, so 10 gives a, written as 0a.
                while(newStr.length() < 2) {
                    newStr = "0" + newStr;
                }
                md5StrBuff.append(newStr);
            }
            ret = md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }
        return ret;
    }
}
