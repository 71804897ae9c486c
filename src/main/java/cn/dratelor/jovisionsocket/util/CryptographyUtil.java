/*
 * Returns the lowercase hexadecimal MD5 digest of a string.
 */
package cn.dratelor.jovisionsocket.util;

import org.apache.commons.codec.digest.DigestUtils;

public class CryptographyUtil {

	public static String hashMd5Hex(String text) {// 計算字串的MD5
		return DigestUtils.md5Hex(text);
	}
}
