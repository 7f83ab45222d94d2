/*
 * Pairs a collection file path with a host name, along with a flag and password saying whether
 * that collection file is encrypted. Path and host are fixed once constructed, while the
 * encryption flag and password can be changed later through setters. The two-argument constructor
 * starts the host as unencrypted with a null password.
 */
package com.dorrolia.df.cybertriage.ui.models;

/**
 * To host information required for UI and related data models.
 * 
 */
public final class HostInfo {

    private final String filePath;
    private final String hostName;
    /**
     * Non-final so the encryption state can be updated after construction. The flag and the
     * password are stored independently, and nothing here ties one to the other.
     */
    private boolean isCollectionFileEncrypted;
    private String collectionFileEncryptionPassword;

    /**
     * Defaults to unencrypted with no password.
     */
    public HostInfo(String filePath, String hostName) {
        this.filePath = filePath;
        this.hostName = hostName;
        this.isCollectionFileEncrypted = false;
        this.collectionFileEncryptionPassword = null;
    }

    /**
     * Stores all four values as given.
     */
    public HostInfo(String filePath, String hostName,
            boolean isCollectionFileEncrypted,
            String collectionFileEncryptionPassword) {
        this.filePath = filePath;
        this.hostName = hostName;
        this.isCollectionFileEncrypted = isCollectionFileEncrypted;
        this.collectionFileEncryptionPassword = collectionFileEncryptionPassword;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * @return the isCollectionFileEncrypted
     */
    public boolean isCollectionFileEncrypted() {
        return isCollectionFileEncrypted;
    }

    /**
     * @param isCollectionFileEncrypted the isCollectionFileEncrypted to set
     */
    public void setCollectionFileEncrypted(boolean isCollectionFileEncrypted) {
        this.isCollectionFileEncrypted = isCollectionFileEncrypted;
    }

    /**
     * @return the collectionFileEncryptionPassword
     */
    public String getCollectionFileEncryptionPassword() {
        return collectionFileEncryptionPassword;
    }

    /**
     * @param collectionFileEncryptionPassword the collectionFileEncryptionPassword to set
     */
    public void setCollectionFileEncryptionPassword(String collectionFileEncryptionPassword) {
        this.collectionFileEncryptionPassword = collectionFileEncryptionPassword;
    }

}
