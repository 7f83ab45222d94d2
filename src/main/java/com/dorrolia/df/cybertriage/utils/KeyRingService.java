/*
 * Implements ISecureStorageService by passing each read, save and delete straight to the NetBeans
 * Keyring API, which keeps secrets as char arrays under string keys.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.core.config.ISecureStorageService;

import org.netbeans.api.keyring.Keyring;

public class KeyRingService implements ISecureStorageService {

    @Override
    public char[] getValue(String key) {
        return Keyring.read(key);
    }

    @Override
    public void saveValue(String key, char[] value, String description) {
        Keyring.save(key, value, description);
    }

    @Override
    public void deleteValue(String key) {
        Keyring.delete(key);
    }
}
