package com.client.api.model;

/**
 * A row of the lock lists: a lock, its make and its state (locked, unlocked, connected).
 */
public class LockEntry {
    private String state;
    private String type;
    private LockInfo lockInfo;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LockInfo getLockInfo() {
        return lockInfo;
    }

    public void setLockInfo(LockInfo lockInfo) {
        this.lockInfo = lockInfo;
    }
}
