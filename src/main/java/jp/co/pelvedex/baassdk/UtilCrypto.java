/*
 * AES helpers. createKeyString makes a 32-character hex string from a random UUID with its dashes
 * removed. encrypt and decrypt build a 128-bit key from the given bytes and run
 * AES/ECB/PKCS5Padding in one doFinal call.
 */
package jp.co.pelvedex.baassdk;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class UtilCrypto {
	//AES使用
	private	static final int KEY_LENGTH = 128 / 8;

	static String createKeyString() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	private static byte[] decrypt(byte[] bsrc, Key key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
		// With PKCS5 padding, ciphertext length rounds up to the next multiple of 16; for example,
		// 20 input bytes give 32, and 16 give 32.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] enc = cipher.doFinal(bsrc);
		return enc;
	}

	static byte[] decrypt(byte[] bsrc, byte[] password)
			throws InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
		Key key = getKey(password);
		return decrypt(bsrc, key);
	}

	private static byte[] encrypt(byte[] bsrc, Key key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] enc = cipher.doFinal(bsrc);
		return enc;
	}

	static byte[] encrypt(byte[] bsrc, byte[] password)
			throws InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
		Key key = getKey(password);
		return encrypt(bsrc, key);
	}

	/**
	 * Takes the first 16 bytes of password and pads a shorter one with zero bytes. For example, a
	 * 32-character string from createKeyString contributes only its first 16 bytes.
	 */
	private static Key getKey(byte[] password) {
		byte[] keyByte = new byte[KEY_LENGTH];
		int pwdLen = password.length;

		for (int i = 0; i < KEY_LENGTH; i++) {
			keyByte[i] = (i < pwdLen ? password[i] : 0x0);
		}
		return new SecretKeySpec(keyByte, "AES");
	}
}
