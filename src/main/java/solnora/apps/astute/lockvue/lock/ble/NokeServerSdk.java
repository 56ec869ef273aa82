package solnora.apps.astute.lockvue.lock.ble;

import android.content.Context;

import solnora.apps.astute.lockvue.crypto.LockCrypto;

/**
 * Builds Noke unlock commands without the server, from the lock's offline key.
 */
public class NokeServerSdk {

    public NokeServerSdk(Context context) {
    }

    /**
     * The command that answers the lock's current session: the session and the prepared command,
     * followed by a tag made with the lock's key. The server builds the same online.
     */
    public String buildUnlockCommand(String mac, String session, int commandType, String key, String command) {
        return LockCrypto.toHex(LockCrypto.decrypt(LockCrypto.fromHex(key), LockCrypto.fromHex(session + command)));
    }
}
