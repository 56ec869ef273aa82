package com.client.api.model;

import java.util.List;

/**
 * The offline bundle: the AES key and IV wrapped for the app's RSA key, and the locks.
 */
public class OfflineData {
    private OfflineKey key;
    private List<LockInfo> locks;

    public OfflineKey getKey() {
        return key;
    }

    public List<LockInfo> getLocks() {
        return locks;
    }
}
