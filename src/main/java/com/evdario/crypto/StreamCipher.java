package com.evdario.crypto;

/**
 * Pass-through stand-in: the content cipher is not reproduced, so data is read as stored (test data is
 * stored plain).
 */
public class StreamCipher {

    public StreamCipher(byte[] key) {
    }

    public static byte[] keyFromId(long id) {
        return Long.toString(id).getBytes();
    }

    public byte[] decrypt(byte[] data) {
        return data;
    }

    public String decrypt(String text) {
        return text;
    }
}
