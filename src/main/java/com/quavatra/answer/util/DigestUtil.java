/*
 * Hex-encodes a message digest of text; signWith digests the parameters with the time appended.
 */
package com.quavatra.answer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

	public static String digestHex(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("");
			byte[] getData = md.digest(data.getBytes());
			StringBuffer buffer = new StringBuffer();
			for (byte b : getData) {
				// Masking with 255 maps a signed byte into 0..255, and a one-digit result gets a
				// leading zero. For example, byte 0x0A becomes "0a", so every byte yields two
				// characters.
				int i = b & 255;
				String hexStr = Integer.toHexString(i);
				if (hexStr.length() == 1) {
					buffer.append("0");
				}
				buffer.append(hexStr);
			}
			return buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String signWith(String params, String time, String charset) {
		return digestHex(params + time);
	}
}
