package com.client.api.model;

/**
 * Body of the AirBolt, Smart Armor and Astute Access unlock calls.
 */
public class UnlockRequest {
    private String lockId;
    private String note;

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
