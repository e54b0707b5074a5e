/*
 * Base64-decodes sign, decrypts it through RSAUtils with the public key and reads the result as
 * UTF-8; any exception is logged.
 */
package com.lanvelor.fnsdk.core;

import com.lanvelor.fnsdk.core.cz.Base64Utils;
import com.lanvelor.fnsdk.core.cz.RSAUtils;

/**
 * 用公钥还原签名文本，失败返回 null
 */
public class RsaUtil {

	public static String decryptByPublicKey(String sign, String publicKey) {
		try {
			return new String(RSAUtils.decryptByPublicKey(Base64Utils.decode(sign), publicKey), "utf-8");
		} catch (Exception e) {
			LogUtil.i("rsa decrypt fail: " + e);
			return null;
		}
	}
}
