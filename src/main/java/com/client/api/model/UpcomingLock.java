/*
 * Pairs a LockInfo with its own activeFrom, activeTo and permissionType strings, each readable and
 * settable. These are separate from the same-named LockInfo fields: setting one here leaves the
 * LockInfo unchanged, and LockInfo has no setters for them.
 */
package com.client.api.model;

/**
 * A permission on a lock with its active window.
 */
public class UpcomingLock {
    private LockInfo lockInfo;
    private String activeFrom;
    private String activeTo;
    private String permissionType;

    public LockInfo getLockInfo() {
        return lockInfo;
    }

    public void setLockInfo(LockInfo lockInfo) {
        this.lockInfo = lockInfo;
    }

    public String getActiveFrom() {
        return activeFrom;
    }

    public void setActiveFrom(String activeFrom) {
        this.activeFrom = activeFrom;
    }

    public String getActiveTo() {
        return activeTo;
    }

    public void setActiveTo(String activeTo) {
        this.activeTo = activeTo;
    }

    public String getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(String permissionType) {
        this.permissionType = permissionType;
    }
}
