/*
 * Derives an 8-byte response from an 8-byte challenge by lookups in the table given to the
 * constructor.
 */
package solnora.apps.astute.lockvue.b;

import android.util.Log;

/** Class to compute challenge response sequence */
public class ChallengeResponder {
    final private String tag = "EKey";
    private byte[] table = new byte[128];


    /**
     * Keeps the caller's array itself; indexes 0 to 127 are read, so it needs at least 128
     * entries.
     */
    public ChallengeResponder (byte[] values) {
        // The challenge-response table
        table = values;
    }

    /** Compute the response for a key and challenge */
    public byte[] computeResponse(byte[] key, byte[] challenge) {
        // The reply response
        byte[] response;

        if (challenge.length != 8) {
            Log.e(tag, "Challenge Size incorrect: " + challenge.length + " , expected:" + 8);
            return null;
        }

        response = new byte[8];

        for (int c = 0; c < 8; c++) {
            // Masking gives 0 to 255, then % 128 folds the upper half down, e.g. 0xC1 (193) reads
            // table[65].
            int toByte = challenge[c];
            if (toByte < 0)
                toByte &= 0xFF;
            response[c] = table[toByte % 128];
            if (c > 0) {
                toByte = response[c - 1];
                if (toByte < 0)
                    toByte &= 0xFF;
                toByte = table[toByte % 128];
                // Adds the table entry for the previous response byte; the sum of two signed bytes
                // keeps its sign under %, then is cut to a byte.
                response[c] = (byte) ((response[c] + toByte) % 255);
            }
        }

        return response;
    }
}
