/*
 * Encrypts and decrypts strings with the fixed DES key and turns ciphertext into uppercase hex and
 * back. Every call builds a fresh Cipher, so no cipher state is shared between calls.
 */
package net.jallelia.plugin.util.encryption;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 与任务服务器共用的 DES 格式：DES/ECB/PKCS5Padding，密文为大写十六进制。
 * 登录码是 "taskId_workerId" 的密文，.mt 规则文件是 JSON 的密文。
 */
public class EncryptionUtil {

	private static final String KEY = "jallelia";

	private static Cipher getCipher(int mode) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, factory.generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.US_ASCII))));
		return cipher;
	}

	public static String encryptDES(String content) throws Exception {
		byte[] bytes = getCipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes as two hex digits; for example -1 becomes FF.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] decrypt(String content) throws Exception {
		String hex = content.trim();
		// Two hex digits per byte, either case; an odd trailing digit is dropped by the integer
		// division.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return getCipher(Cipher.DECRYPT_MODE).doFinal(bytes);
	}

	public static String decryptDES(String content) throws Exception {
		// Decodes with the platform default charset; decryptDES_UTF8 is the choice when the
		// plaintext may hold non-ASCII text.
		return new String(decrypt(content));
	}

	public static String decryptDES_UTF8(String content) throws Exception {
		return new String(decrypt(content), StandardCharsets.UTF_8);
	}
}
