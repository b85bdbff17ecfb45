package com.brilarix.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 手机号、密码、验证码等在客户端与服务器之间加密传递。
 * AES-128-GCM：密钥取 key 字符串 UTF-8 字节的 SHA-256 前 16 字节；每次加密随机 12 字节 IV，
 * 输出为 URL 安全、无填充的 Base64(IV + 密文 + 16 字节校验)。只用 JDK 自带的类，服务器端可直接调用。
 */
public class Crypto {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String key, String plain) throws Exception {
		byte[] iv = new byte[IV_LEN];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(plain.getBytes(UTF8));
		byte[] out = new byte[IV_LEN + sealed.length];
		System.arraycopy(iv, 0, out, 0, IV_LEN);
		System.arraycopy(sealed, 0, out, IV_LEN, sealed.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}

	/** 密钥不对或密文被改动时抛出异常 */
	public static String decrypt(String key, String cipherText) throws Exception {
		byte[] in = Base64.getUrlDecoder().decode(cipherText.trim());
		if (in.length <= IV_LEN) {
			throw new IllegalArgumentException("cipher text too short");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key),
				new GCMParameterSpec(TAG_BITS, in, 0, IV_LEN));
		byte[] plain = cipher.doFinal(in, IV_LEN, in.length - IV_LEN);
		return new String(plain, UTF8);
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
