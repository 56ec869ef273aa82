package com.client.api.model;

import java.util.List;

/**
 * A set of locks another user shares with the caller.
 */
public class SharedLock {
    private List<LockInfo> locks;

    public List<LockInfo> getLocks() {
        return locks;
    }
}
