/*
 * Encrypts data with an RSA public key stored in the class, and renders bytes as uppercase hex,
 * for example to send the ciphertext as text.
 */
package com.rt.utils.arithmetic;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/* 用服务器的RSA公钥加密密码 */
public class RSAUtil {
	// 服务器公钥（X.509，base64）
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC7JVT2N8dtUgSdMaUVWsbLA6YrAVWqSUtkryfyro4RnvJkbmzFKbd3FPdphXICVovZaJo5276btsO+i3j/acr4W4tAlxbfk7wvMW5BvYQkf+7UYfnJcdoWTyMW2Oh9V8Aij7g+fdfhU2+HwOX4pEyCfuloGC9hhky1AYKZFLGiOQIDAQAB";

	public static byte[] encrypt(byte[] data) throws Exception {
		// The key is decoded and rebuilt on every call; nothing is kept between calls.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
		// PKCS#1 v1.5 padding adds random bytes, so encrypting the same input twice gives
		// different output. The input must be at least 11 bytes shorter than the key's modulus.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	/* 每字节两位十六进制（大写） */
	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Masking with 0xff keeps negative bytes positive; for example, (byte) -1 becomes "FF"
			// instead of a sign-extended value.
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}
}
