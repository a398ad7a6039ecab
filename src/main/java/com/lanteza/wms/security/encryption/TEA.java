/*
 * Encrypts a string with a password using XXTEA-style block mixing and returns hex text, and
 * decrypts that hex back to a string. Both directions turn text into bytes and pack the bytes into
 * little-endian 32-bit words. They derive a four-word key from the password the same way, then run
 * the mixing rounds forward or in reverse and unpack the words again. decrypt must be given the
 * same password so that its key words match.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.Arrays;

public class TEA {

    public static String encrypt(String plainText, String password) {
        // convert plainText to array of ints:
        int[] v = bytesToInts(stringToBytes(plainText));

        // use at most 16 characters of the password as a 4-element int key, padding with zeros
        int[] k = bytesToInts(stringToBytes(password.length() > 16 ? password.substring(0, 16) : password));
        // Key words the password does not supply stay zero. A 5-byte password fills key[0] and
        // only the low byte of key[1], and any words past the fourth are ignored.
        int[] key = new int[4];
        for (int i = 0; i < 4; i++) {
            if (i < k.length)
                key[i] = k[i];
            else
                key[i] = 0;
        }

        // Golden-ratio constant added to sum each round; decrypt uses the same value to unwind it.
        final int DELTA = 0x9e3779b9;

        int n = v.length;
        if (n == 0) {
            return "";
        }
        // the algorithm needs at least two words
        if (n == 1) {
            // A one-word input is padded with a zero word, which decrypt returns as trailing zero
            // bytes before bytesToString trims the text.
            v = Arrays.copyOf(v, n + 1);
            n++;
        }
        int z = v[n - 1];
        int y;
        // The round count shrinks as input grows: 2 words give floor(26+6) = 32 rounds, 4 words
        // give 19, and more than 52 words bottom out at 6.
        int q = (int) Math.floor(52.0 / n + 6.0);
        int sum = 0;

        while (q-- > 0) {
            sum += DELTA;
            // e takes bits 2 and 3 of sum and, together with the low two bits of p, picks the key
            // word. Because & binds tighter than ^, key[p & 3 ^ e] means key[(p & 3) ^ e].
            int e = sum >>> 2 & 3;

            int p;
            for (p = 0; p < n - 1; p++) {
                y = v[p + 1];
                z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ key[p & 3 ^ e]);
            }
            // The last word is mixed with v[0], so the block wraps around like a ring.
            y = v[0];
            z = v[n - 1] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (key[e ^ p & 3] ^ z);
        }

        return toHex(intsToBytes(v));
    }

    public static String decrypt(String cipherText, String password) {
        // convert cipherText to array of ints:
        int[] v = bytesToInts(fromHex(cipherText));

        // use at most 16 characters of the password as a 4-element int key, padding with zeros
        int[] k = bytesToInts(stringToBytes(password.length() > 16 ? password.substring(0, 16) : password));
        int[] key = new int[4];
        for (int i = 0; i < 4; i++) {
            if (i < k.length)
                key[i] = k[i];
            else
                key[i] = 0;
        }

        final int DELTA = 0x9e3779b9;

        int n = v.length;
        if (n == 0) {
            return "";
        }
        int z;
        int y = v[0];
        int q = (int) Math.floor(52.0 / n + 6.0);
        // sum starts at its final encryption value, q * DELTA, with int overflow wrapping the same
        // way. It drops by DELTA each round, so the loop runs the same q rounds backwards and ends
        // when sum returns to zero.
        for (int sum = q * DELTA; sum != 0; sum -= DELTA) {
            int e = sum >>> 2 & 3;

            int p;
            // Words are restored from last to first, the reverse of the encryption order, and each
            // uses the same key index formula.
            for (p = n - 1; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= (y ^ sum) + (z ^ key[p & 3 ^ e]) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
            }
            z = v[n - 1];
            y = v[0] -= (y ^ sum) + (key[e ^ p & 3] ^ z) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
        }

        return bytesToString(intsToBytes(v));
    }

    /**
     * Packs bytes little-endian, four per int, and zero-fills a short final word; for example,
     * bytes 01 02 03 give the single int 0x00030201.
     */
    private static int[] bytesToInts(byte[] b) {
        int nInts = (int) Math.ceil(b.length / 4.0);
        int[] i = new int[nInts];
        for (int j = 0; j < nInts; j++) {
            i[j] = 0x00;

            if ((j << 2) + 3 < b.length)
                i[j] |= b[(j << 2) + 3] & 0xff;
            i[j] <<= 8;
            if ((j << 2) + 2 < b.length)
                i[j] |= b[(j << 2) + 2] & 0xff;
            i[j] <<= 8;
            if ((j << 2) + 1 < b.length)
                i[j] |= b[(j << 2) + 1] & 0xff;
            i[j] <<= 8;
            i[j] |= b[j << 2] & 0xff;
        }
        return i;
    }

    private static byte[] intsToBytes(int[] i) {
        byte[] b = new byte[i.length << 2];
        for (int j = 0; j < i.length; j++) {
            b[(j << 2) + 0] = (byte) (i[j] & 0xff);
            b[(j << 2) + 1] = (byte) (i[j] >> 8 & 0xff);
            b[(j << 2) + 2] = (byte) (i[j] >> 16 & 0xff);
            b[(j << 2) + 3] = (byte) (i[j] >> 24 & 0xff);
        }
        return b;
    }

    private static String toHex(byte[] q) {
        String h = "";
        for (int i = 0; i < q.length; i++) {
            String t = Integer.toHexString(0xff & q[i]);
            h += t.length() < 2 ? "" + t : t;
        }
        return h;
    }

    /**
     * Reads two hex digits per byte; an odd trailing digit is ignored, and non-hex text makes
     * Integer.parseInt throw.
     */
    private static byte[] fromHex(String h) {
        byte[] q = new byte[h.length() / 2];
        for (int i = 0; i < h.length() / 2; i++) {
            q[i] = (byte) (0xff & Integer.parseInt(h.substring(i << 1, (i << 1) + 2), 16));
        }
        return q;
    }

    /**
     * Decodes with a charset name obtained from a helper call and trims leading and trailing
     * whitespace and control characters; any exception leaves the result null.
     */
    private static String bytesToString(byte[] bytes) {
        String s = null;
        try {
            s = new String(bytes, Base64.split("", 123));
            s = s.trim();
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Encodes with a charset name obtained from a helper call and returns null on any exception.
     */
    private static byte[] stringToBytes(String s) {
        try {
            return s.getBytes(FLVUtils.replace(63, ""));
        } catch (Exception e) {
        }
        return null;
    }

}
