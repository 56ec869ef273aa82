/*
 * Gathers a numeric command type, the lock's session string and the lock id through setters;
 * commandType is a primitive, so it is 0 when unset, and the others are null.
 */
package com.client.api.model;

/**
 * Body of NokeLocks/Unlock: the session the lock sent.
 */
public class NokeUnlockRequest {
    private int commandType;
    private String session;
    private String lockId;

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }
}
