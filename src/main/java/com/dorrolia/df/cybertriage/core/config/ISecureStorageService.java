/*
 * Contract for storing, fetching and deleting secret char arrays by string key.
 */
package com.dorrolia.df.cybertriage.core.config;

public interface ISecureStorageService {

    char[] getValue(String key);

    void saveValue(String key, char[] value, String description);

    void deleteValue(String key);
}
