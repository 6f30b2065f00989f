package com.e1c.g5rt.utils.crypto;

import java.util.Arrays;

/**
 * Stand-in for G5AesSivKey (module com.e1c.g5rt.server.appmanager.app.api): the bytes of an AES-SIV key, equal by value.
 */
public record G5AesSivKey(byte[] key) {

    @Override
    public boolean equals(Object o) {
        return o instanceof G5AesSivKey && Arrays.equals(key, ((G5AesSivKey) o).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }

    @Override
    public String toString() {
        // The key itself stays out of logs.
        return "G5AesSivKey[" + key.length + " bytes]";
    }
}
