/*
 * Encryption and decryption share doFinal, which rebuilds the key from Base64 X.509 text on every
 * call, runs the data through the cipher one block at a time and concatenates the outputs.
 */
package com.lanvelor.fnsdk.core.cz;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥加解密（X.509 公钥的 Base64 文本，PKCS#1 填充，按块处理）
 */
public class RSAUtils {

	private static final String CIPHER = "RSA/ECB/PKCS1Padding";

	public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, data, publicKey);
	}

	public static byte[] decryptByPublicKey(byte[] data, String publicKey) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, data, publicKey);
	}

	private static byte[] doFinal(int mode, byte[] data, String publicKey) throws Exception {
		Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Utils.decode(publicKey)));
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, key);
		// Key size in bytes, e.g. 128 for a 1024-bit modulus.
		int keyBytes = ((RSAKey) key).getModulus().bitLength() / 8;
		// PKCS#1 padding takes 11 bytes, so plaintext blocks hold keyBytes - 11 (117 for a
		// 1024-bit key), while each ciphertext block is a full key length.
		int block = mode == Cipher.ENCRYPT_MODE ? keyBytes - 11 : keyBytes;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 300-byte plaintext with a 1024-bit key is cut into 117, 117 and 66 bytes, giving 384
		// bytes of ciphertext; empty data gives an empty array.
		for (int offset = 0; offset < data.length; offset += block) {
			out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
		}
		return out.toByteArray();
	}
}
