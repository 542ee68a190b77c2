/*
 * Encrypts and decrypts text with triple DES in CBC mode. Both directions build a fresh Cipher on
 * each call from the same key and IV, so the methods share no mutable state.
 */
package com.ralsarex.mobile72.js.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 接口报文加解密：3DES（DESede/CBC/PKCS5Padding），UTF-8 明文，密文以 Base64 文本（不换行）传输。
 * 密钥 SECRET_KEY 为 24 字节，向量 IV 为 8 字节（均按 UTF-8 取字节），服务端用同一对值。
 */
public class Des3 {
	/** 密钥，24字节 */
	public static final String SECRET_KEY = "ralsarex#k12#mobile72#sz";
	/** 向量，8字节 */
	public static final String IV = "k12sz_iv";
	private static final String ALGORITHM = "desede";
	private static final String TRANSFORMATION = "desede/CBC/PKCS5Padding";
	private static final Charset ENCODING = Charset.forName("UTF-8");

	/**
	 * 加密：UTF-8 明文 → 3DES → Base64
	 */
	public static String encode(String plainText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The IV must be 8 bytes, one DES block; any other length makes init throw.
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(IV.getBytes(ENCODING)));
		byte[] encryptData = cipher.doFinal(plainText.getBytes(ENCODING));
		return Base64.encodeToString(encryptData, Base64.NO_WRAP);
	}

	/**
	 * 解密：Base64 → 3DES → UTF-8 明文
	 */
	public static String decode(String encryptText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(), new IvParameterSpec(IV.getBytes(ENCODING)));
		// trim and Base64.DEFAULT let input with surrounding spaces or line breaks decode. A wrong
		// key or damaged text ends in an exception from doFinal, which is passed to the caller.
		byte[] decryptData = cipher.doFinal(Base64.decode(encryptText.trim(), Base64.DEFAULT));
		return new String(decryptData, ENCODING);
	}

	private static SecretKey secretKey() throws Exception {
		// DESedeKeySpec takes the first 24 bytes and throws if fewer are given.
		DESedeKeySpec spec = new DESedeKeySpec(SECRET_KEY.getBytes(ENCODING));
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec);
	}
}
