/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, moving ciphertext around
 * as Base64 text, and builds a URL-encoded token from the stored user name.
 * compositeSmartIdForUrlEncode hands the encryption to Encrypter with this class's key and IV.
 * decodeSmartId and decodeByAes run the same decryption steps. All three cipher methods return
 * null instead of throwing. Key and IV strings become bytes in the platform default charset, so
 * AES accepts them only when that gives 16, 24 or 32 key bytes and exactly 16 IV bytes.
 */
package com.garbenor.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.utils.Encrypter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CharactorUtils {
    public static final String KEY_AES = "YOUR_AES_KEY_16B";
    public static final String IV_AES = "YOUR_AES_IV_16BY";
    /**
     * Built when the class is first used, so XApplication.getApplication() must already return the
     * application by then.
     */
    public static SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);

    public static String compositeSmartIdForUrlEncode() {
        String username = (String) SharedPreferenceManager.getSPValue("user_encrypt","user","defuser");
        String password = "defpwd";
        SecureRandom r = new SecureRandom();
        // nextInt(899999) yields 0 to 899998, so the suffix always has six digits: 0 becomes
        // 100000 and 899998 becomes 999998.
        int sixRandom = r.nextInt(899999) + 100000;
        // The parts are joined with "/-/" as separator, e.g. user "amy" and suffix 123456 give
        // "amy/-/defpwd/-/123456" before encryption.
        String smartid = username + "/-/" + password + "/-/" + sixRandom;
        String code = Encrypter.encryptByAesForSmartId(CharactorUtils.KEY_AES, CharactorUtils.IV_AES, smartid);
        try {
            // URL-encoding escapes Base64 characters such as +, / and = so the token can sit in a
            // query string; if encoding fails the method returns null.
            code = URLEncoder.encode(code, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            code = null;
        }
        return code;
    }

    /**
     * 解密 smartid
     * <br/>
     * @param smartid      加密后的密文
     * @return 返回密文的明文
     */
    public static String decodeSmartId(String key, String iv, String smartid) {
        String plainTextTmp = null;
        try {
            // Any failure, from malformed Base64 to a wrong key, IV length or padding, is caught
            // and leaves the result null.
            byte[] bytes = Base64.decode(smartid, Base64.NO_WRAP);
            Cipher mcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            mcipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            plainTextTmp = new String(mcipher.doFinal(bytes), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainTextTmp;
    }

    public static String decodeByAes(String key, String iv, String content) {
        String plainTextTmp = null;
        try {
            byte[] bytes = Base64.decode(content, Base64.NO_WRAP);
            Cipher mcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            mcipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            plainTextTmp = new String(mcipher.doFinal(bytes), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainTextTmp;
    }

    public static String encryptByAes(String key, String iv, String content) {
        String cryptText = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            byte[] encrypted = cipher.doFinal(content.getBytes("UTF8"));
            // Base64.DEFAULT splits long output into lines and ends it with a newline, unlike the
            // NO_WRAP flag the decode methods pass.
            cryptText = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cryptText;
    }
}
