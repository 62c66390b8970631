/*
 * Encodes bytes into text by splitting each three-byte group into four 6-bit values and mapping
 * each value through a 64-character alphabet string. '=' fills the last group when the input
 * length is not a multiple of three. The static encode(String) wraps the instance methods and
 * strips that padding from its result.
 */
package com.app.dialforyou.Utils;

/**
 * Base64Encoder
 */

public class Base64Encoder {
	private static final Base64Encoder instance;
	/**
	 * Indexed by each 6-bit value from 0 to 63.
	 */
	private final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789zc";

	static {
		instance = new Base64Encoder();
	}

	/**
	 * The buffer holds 4 output bytes for every 3 input bytes, padding included. Input is converted
	 * with the platform default charset.
	 */
	public static String encode(final String str) {
		byte[] data = str.getBytes();
		// For example, 4 input bytes give (4+2)/3*4 = 8 slots, filled by one full group of 4
		// characters, then 2 characters and 2 padding bytes.
		byte[] res = new byte[(data.length + 2) / 3 * 4];
		int size = instance.encode(data, res);
		return new String(res, 0, size).replaceAll("=", "");
	}


	public int encode(final byte[] data, final int start, final int len, final byte[] res) {

		try {
			int modulus = 0;
			int k = 0;
			int size = 0;
			int currentSextet;
			final int[] octet = new int[3];
			final int[] sextet = new int[4];
			int position = start;
			int length = len;
			int b = 0;
			int t = 0;

			while (length-- > 0) {

				octet[modulus++] = data[position++];

				if (modulus == 3) { // Encode the buffer
					sextet[b + 0] = (octet[0] & 0xfc) >> 2;
					sextet[b + 1] = ((octet[0] & 0x03) << 4) + ((octet[1] & 0xf0) >> 4);
					sextet[b + 2] = ((octet[1] & 0x0f) << 2) + ((octet[2] & 0xc0) >> 6);
					sextet[b + 3] = octet[2] & 0x3f;

					for (k = 0; k < 4; k++, size++, t++) {
						currentSextet = sextet[k];
						res[t]
								= (byte) alphabet.charAt(currentSextet);
					}

					b = 0;
					modulus = 0;
				}
			}

			// A leftover of one byte yields two characters and two '='; a leftover of two bytes
			// yields three characters and one '='. The missing octets are zeroed first so the
			// shift expressions read no stale bytes.
			if (modulus != 0) { // Encode the remaining bytes
				for (b = modulus; b < 3; b++) {
					octet[b] = 0;
				}
				sextet[0] = (octet[0] & 0xfc) >> 2;
				sextet[1] = ((octet[0] & 0x03) << 4) + ((octet[1] & 0xf0) >> 4);
				sextet[2] = ((octet[1] & 0x0f) << 2) + ((octet[2] & 0xc0) >> 6);
				sextet[3] = octet[2] & 0x3f;

				for (k = 0; k < modulus + 1; k++, size++, t++) {
					res[t]
							= (byte) alphabet.charAt(sextet[k]);
				}

				for (int m = modulus; m < 3; m++, t++) {
					res[t] = '=';
					size++;
				}
			}
			// Number of bytes written into res, padding included.
			return size;
		}catch (Exception e){
			return -1;
		}
	}
	
	public int encode(final byte[] data, final byte[] res) {		
		return encode(data, 0, data.length, res);
	}
	
}
