/*
 * Encodes a string to standard Base64, using the A-Z, a-z, 0-9, + and / alphabet with = padding.
 * encode takes the string's bytes in the platform default charset and passes them to encodeBytes,
 * which turns each group of three bytes into four characters.
 */
package com.daldevik.ads;

public final class Base64 {

	public static String encode(String s) {
		byte[] data = s.getBytes();
		char[] out = encodeBytes( data, data.length);
		return new String(out);
	}

	private static char[] ALPHABET = new char[64];

    /**
     * Maps an ASCII code to its alphabet index, or -1 for characters outside the alphabet; it is
     * filled after ALPHABET in the static block.
     */
    private static byte[] DECODE_TABLE = new byte[128];

    static {
            int idx = 0;

            // uppercase
            for (char c = 'A'; c <= 'Z'; c++)
                    ALPHABET[idx++] = c;

            // lowercase
            for (char c = 'a'; c <= 'z'; c++)
                    ALPHABET[idx++] = c;

            // numbers
            for (char c = '0'; c <= '9'; c++)
                    ALPHABET[idx++] = c;

            // other characters
            ALPHABET[idx++] = '+';
            ALPHABET[idx++] = '/';

            for (int i = 0; i < DECODE_TABLE.length; i++)
                    DECODE_TABLE[i] = -1;
            for (int i = 0; i < ALPHABET.length; i++)
                    DECODE_TABLE[ALPHABET[i]] = (byte) i;
    }
    private static char[] encodeBytes(byte[] data, int length) {
		// Example: 1 byte gives olen (4+2)/3 = 2 and an output of 4, so positions 2 and 3 become
		// =; 2 bytes give olen 3 and a single =.
		int olen = ((length << 2) + 2)/3; // output length without padding
        char[] out = new char[((length + 2)/3) << 2];

        //
        // 3 bytes encode to 4 chars
        //
        int i, index;
        for (i = 0, index = 0; i < length;) {
                // Read a group of three bytes
                int byte0 = data[i++] & 0xff;
                // Missing bytes in the last group read as zero; the olen checks below turn the
                // characters they produce into padding.
                int byte1 = i < length ? (data[i++] & 0xff) : 0;
                int byte2 = i < length ? (data[i++] & 0xff) : 0;

                // Write four chars
                int char0 = byte0 >>> 2;
                int char1 = ((byte0 & 0x3) << 4) | (byte1 >>> 4);
                int char2 = ((byte1 & 0xf) << 2) | (byte2 >>> 6);
                int char3 = byte2 & 0x3f;

                out[index++] = ALPHABET[char0];
                out[index++] = ALPHABET[char1];
                out[index] = index < olen ? ALPHABET[char2]: '=';
                index++;
                out[index] = index < olen ? ALPHABET[char3]: '=';
                index++;
        }

        return out;
    }

}
