package com.client.api.model;

/**
 * Decrypted offline packet of an Astute Access lock: the same shape as Smart Armor's, with the
 * EKey in iv.
 */
public class AstuteAccessKey extends SmartArmorKey {
}
