package com.garbenor.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具：AES加解密（保存到本地的配置项）、MD5摘要（密码、文件名）。
 */
public class Encrypter {

	private static final String AES_ECB = "AES/ECB/PKCS5Padding";
	private static final String AES_CBC = "AES/CBC/PKCS5Padding";

	/**
	 * AES (ECB, PKCS5) with the key's UTF-8 bytes, which must be 16, 24 or 32 long; the result is
	 * Base64 without line breaks. Null when content is null or encryption fails.
	 */
	public static String encryptByAes(String key, String content) {
		if (content == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(AES_ECB);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reverses encryptByAes. Null when content is null or is not text that this key encrypted
	 * (for example a plain value stored before encryption was used).
	 */
	public static String decryptByAes(String key, String content) {
		if (content == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(AES_ECB);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			byte[] plain = cipher.doFinal(Base64.decode(content, Base64.NO_WRAP));
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * AES (CBC, PKCS5) with the given key and iv, Base64 without line breaks; the form that
	 * CharactorUtils.decodeSmartId reads back.
	 */
	public static String encryptByAesForSmartId(String key, String iv, String content) {
		try {
			Cipher cipher = Cipher.getInstance(AES_CBC);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
					new IvParameterSpec(iv.getBytes("UTF-8")));
			byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * MD5 of the UTF-8 text as 32 lower-case hex digits.
	 */
	public static String encryptByMD5(String content) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(content.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * MD5 of the file's bytes as 32 lower-case hex digits, or null when the file cannot be read.
	 */
	public static String getFileMD5(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
			return toHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			String h = Integer.toHexString(b & 0xff);
			if (h.length() == 1) {
				sb.append('0');
			}
			sb.append(h);
		}
		return sb.toString();
	}
}
