/*
 * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex characters, or
 * an empty string if the platform lacks MD5.
 */
package us.belritia.cm.applock.media;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
    public static final String md5(String s) {
        String METHOD_MD5 = "MD5";
        try {
            byte[] strTemp = s.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance(METHOD_MD5);
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < md.length; i++) {
                // Masking turns a signed byte into 0 to 255 and the pad keeps two digits each,
                // e.g. byte -1 gives ff and byte 10 gives a, padded to 0a.
                int val = md[i] & 0xff;
                String hex = Integer.toHexString(val);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
