/*
 * Declares the contract every license implementation answers: validation against a file, identity,
 * remaining days, expiry, mode, type and feature switches, and limits. It also holds the shared
 * expiry date format, the mode and type enums, and the checked exceptions that validate can throw.
 */
package com.dorrolia.df.cybertriage.license;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public interface License {

    String CYBER_TRIAGE_FEATURE = "Cyber Triage";
    /**
     * Abbreviated month, unpadded day, comma and year, pinned to the US locale so month names
     * don't vary with the system locale.
     */
    DateTimeFormatter EXPIRATION_FORMAT = DateTimeFormatter.ofPattern("MMM d',' uuuu", Locale.US);

    enum LicenseMode {
        STAND_ALONE,
        STD_PRO,
        CLIENT_SERVER
    }

    /**
     * In the shown code, EvalLiteLicense reports only EVAL or LITE.
     */
    enum LicenseType {
        EVAL,
        PAID,
        LITE
    }

    /*
        Validate that the license file exists and that it is valid
     */
    void validate(File licenseFile) throws InvalidLicenseException, ExpiredLicenseException, FileNotFoundException, UnsupportedLicenseException, ExpiredEmbeddedLicenseException;
    String getCustomer();
    String getUser();
    long getDaysLeft();
    long getLicenseId();
    boolean isEmbeddedLicense();
    String getExpirationDate();
    LicenseMode getLicenseMode();
    LicenseType getLicenseType();
    boolean supportsAnalytics();
    boolean supportsMalwareScan();
    /*
        Get the version allowed by the license.
     */
    String getVersion();
    int getMaxClients();
    int getMaxConcurrentCollections();
    boolean isPerpetualLicense();
    boolean supportsBatching();
    Object getKeyValue(String key);

    public static class UnsupportedLicenseException extends CTBaseException {
        public UnsupportedLicenseException(String string) {
            super(string);
        }

        public UnsupportedLicenseException(Throwable cause) {
            super(cause);
        }
    }

    public static class InvalidLicenseException extends CTBaseException {
        public InvalidLicenseException(String string) {
            super(string);
        }

        public InvalidLicenseException(Throwable cause) {
            super(cause);
        }
    }

    public static class ExpiredLicenseException extends CTBaseException {
        public ExpiredLicenseException(String string) {
            super(string);
        }

        public ExpiredLicenseException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * EvalLiteLicense throws this apart from ExpiredLicenseException when its embedded license has
     * expired but the release is under a year old, after switching itself to LITE.
     */
    public static class ExpiredEmbeddedLicenseException extends CTBaseException {
        public ExpiredEmbeddedLicenseException(String string) {
            super(string);
        }

        public ExpiredEmbeddedLicenseException(Throwable cause) {
            super(cause);
        }
    }
}
