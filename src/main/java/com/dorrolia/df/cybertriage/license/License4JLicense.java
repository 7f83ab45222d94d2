/*
 * Loads a signed license file, checks it with the License4J validator against the embedded key,
 * and exposes the customer, expiry, mode and capacity limits the license grants. validate reads
 * the file and passes the text to validateL4JLicenseString. That method stores the library's
 * license object, rejects expired or invalid statuses, then calls validateExtendedData.
 * validateExtendedData reads a JSON block from a signed custom feature and picks an inner parser
 * by its version. The parsers are inner classes that write straight into this object's mode, type,
 * limit fields and extendedDetailsMap, and the getters only read that state, so they return
 * defaults such as "Unknown" or -1 until a validation has run.
 */
package com.dorrolia.df.cybertriage.license;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.malware.MalwareScanLicenseManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements License by wrapping one License4J license object. Each validation replaces the stored
 * license, while parsed fields and map entries keep earlier values wherever the new details do not
 * set them.
 */
public class License4JLicense implements License {

    //License4J key
    private static final String publickey = "30820122300d06092a864886f70d01010105000382010f00303032301006"
            + "\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0"
            + "\n004a7985e678866acdfaf3ce2c539642f802c164c2f8de8493d47397ba0G"
            + "\n82010a0282010100c0bd666bfdc77eed8e0039fd1c07d5f6f1d18c542203"
            + "\n7279598053c35c93ebe872534f5853324577f12745bf6d032b3f246f9e57"
            + "\n5496d39ee41b6f593cd35e117fae07d7f4238c84c8b06548b63817a8906e"
            + "\n1ac18ce2d09c458ea67e03RSA4204813SHA512withRSAcf8ff13f180b967"
            + "\n07841df7d09750a8dcb1f5fd254d3e50069107412fecbd806604f0f5e6a9"
            + "\ne9236c9559a93dc907dd5f84516afd20d98904e3323b0d5943a86798fb40"
            + "\n97f28640886262f6fd48f4c88bb311f2e3363e38a8aaafa00d2a2afcc38c"
            + "\nc4ed1594ef146b63e89c06d0a03f50339d2382b0339bb2b7db4cdd571a60"
            + "\nef3bb3240c5221bbd4f255761c3f403cb346c2714ed15fff3b411a032884"
            + "\n199389171ea250203010001";

    // license4j license
    private com.license4j.License license;

    // EXTENDED_LICENSE_DATA
    private static final String EXTENDED_LICENSE_DATA = "EXTENDED_LICENSE_DATA";

    /**
     * Set from the "version" value as text, so 1.1 becomes "1.1". It is empty for a license
     * without extended data and null before validation.
     */
    private String licenseVersion;

    /**
     * Null until extended data sets it, and it stays null when the details carry no recognised
     * mode. getLicenseMode covers that case only in development builds.
     */
    private LicenseMode licenseMode;

    /**
     * Set only when the details carry a "type" matching EVAL or PAID, ignoring case; otherwise it
     * stays null.
     */
    private LicenseType licenseType;

    /**
     * Read by getMaxClients only when the runtime configuration is not stand-alone.
     */
    private int maxClients;

    /**
     * Capped at MAX_CONCURRENT_COLLECTION by getMaxConcurrentCollections.
     */
    private int maxConcurrentCollections;

    /**
     * Holds -1 when the validated license has no license text. It is assigned before the status
     * check, so it is set even when validation throws.
     */
    protected long licenseId;

    /**
     * Holds the malware scan service values and "limit_type" written by the parsers, keyed by the
     * names as they appear in the license, and is read through getKeyValue.
     */
    private HashMap<String, Object> extendedDetailsMap = new HashMap<>();

    //Server license 
    private final int MAX_CONCURRENT_COLLECTION = 8; // Maximum concurrent collection

    /**
     * Validates the license contained in the file.
     *
     * @param licenseFile the file containing the license (in plain text)
     * @throws com.dorrolia.df.cybertriage.license.License.InvalidLicenseException
     * @throws com.dorrolia.df.cybertriage.license.License.ExpiredLicenseException
     * @throws com.dorrolia.df.cybertriage.license.License.ExpiredEmbeddedLicenseException
     */
    @Override
    public void validate(File licenseFile) throws InvalidLicenseException,
            ExpiredLicenseException, FileNotFoundException,
            ExpiredEmbeddedLicenseException {
        // Guava reads the whole file as UTF-8. Any IOException, including a missing or unreadable
        // file, is rethrown as FileNotFoundException carrying the same message.
        try {
            String licenseString = com.google.common.io.Files
                    .toString(licenseFile, Charset.forName("UTF-8"));
            validateL4JLicenseString(licenseString);

        } catch (IOException ex) {
            throw new FileNotFoundException(ex.getLocalizedMessage());
        }
    }

    /**
     * @param licenseString the license String
     * @throws com.dorrolia.df.cybertriage.license.License.InvalidLicenseException
     * @throws com.dorrolia.df.cybertriage.license.License.ExpiredLicenseException
     */
    protected void validateL4JLicenseString(String licenseString)
            throws InvalidLicenseException, ExpiredLicenseException {

        // Checks the text against the embedded public key and the product name. The result is
        // stored in the field before its status is examined, so the getters see this license even
        // if the checks below throw.
        license = com.license4j.LicenseValidator.validate(licenseString,
                publickey, "Cyber Triage", "", "", null, null);
        licenseId = Objects.nonNull(license.getLicenseText()) ? license.getLicenseText().getLicenseID() : -1;
        // Only the expired and invalid statuses reject the license. Every other status falls
        // through to the extended-data parse, which can still throw InvalidLicenseException.
        switch (license.getValidationStatus()) {
            case LICENSE_EXPIRED:
                throw new ExpiredLicenseException("License expired.");
            case LICENSE_INVALID:
                throw new InvalidLicenseException("Invalid license.");
            default:
                // all other statuses are treated as valid
                validateExtendedData();

                break;
        }
    }

    /**
     * To get licensed customer name
     *
     * @return license user company name
     */
    @Override
    public String getCustomer() {
        // Returns "Unknown" only before any license has been stored; after that it reads the
        // company from the license text.
        return Objects.nonNull(license) ? license.getLicenseText()
                .getUserCompany() : "Unknown";
    }

    /**
     * To get licensed user
     *
     * @return licensed user name
     */
    @Override
    public String getUser() {
        return Objects.nonNull(license) ? license.getLicenseText()
                .getUserFullName() : "Unknown";
    }

    /**
     * To get licensed number of days left
     *
     * @return license left days
     */
    @Override
    public long getDaysLeft() {
        // A result of -1 means no license has been stored yet. isPerpetualLicense and
        // getExpirationDate rely on this value never equalling Long.MAX_VALUE.
        if (Objects.isNull(license)) {
            return -1;
        }
        long daysRemaining
                = license.getLicenseText().getLicenseExpireDaysRemaining(new Date());
        LocalDate today = LocalDate.now();
        // Anything lasting beyond ten years is treated as perpetual.
        LocalDate tenYearsFromNow = LocalDate.now().plusYears(10);

        // Compares the expiry date (today plus the days left) with the ten-year limit. For
        // example, 4000 days remaining lands beyond today plus ten years (about 3652 days), so
        // Long.MAX_VALUE is returned; 365 days is returned unchanged.
        if (tenYearsFromNow.isBefore(today.plusDays(daysRemaining))) {
            return Long.MAX_VALUE;
        }

        return daysRemaining;
    }

    /**
     * To get licensed expiration date
     *
     * @return license expiration date
     */
    @Override
    public String getExpirationDate() {

        // The perpetual check runs first, through getDaysLeft. With no license, getDaysLeft
        // returns -1, so control reaches the "Unknown" branch below.
        if (isPerpetualLicense()) {
            return "Perpetual";
        }

        if (Objects.isNull(license)) {
            return "Unknown";
        }
        // Turns the expiry Date into a calendar date in the system default time zone, then formats
        // it with EXPIRATION_FORMAT.
        LocalDate expirationDate = license.getLicenseText()
                .getLicenseExpireDate().toInstant().atZone(ZoneId.systemDefault())
                .toLocalDate();
        return expirationDate.format(EXPIRATION_FORMAT);
    }

    /**
     * get license mode for 'this' current instance
     *
     * @return the license mode
     */
    @Override
    public LicenseMode getLicenseMode() {
        // Outside development builds a missing mode is returned as null, so callers comparing it
        // with == get false for every mode.
        if (Objects.isNull(licenseMode)
                && VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT) {
            // When no license is loaded in a dev build, default to client/server.
            return LicenseMode.CLIENT_SERVER;
        }
        return licenseMode;
    }

    /**
     * Parses the extended license data and applies the license details it
     * contains, choosing the parser by license version.
     */
    protected void validateExtendedData() throws InvalidLicenseException {
        try {
            // The signed custom feature holds a JSON object as text. An empty value means the
            // license carries no extended data.
            String extendedData = license.getLicenseText().getCustomSignedFeature(EXTENDED_LICENSE_DATA);
            if (extendedData.isEmpty()) {
                // This is a stand-alone license
                this.licenseMode = LicenseMode.STAND_ALONE;
                this.licenseVersion = "";
                this.maxClients = 1;
                this.maxConcurrentCollections = 1;

            } else {

                // Jackson parses the text into a generic map. A malformed document surfaces as an
                // IOException, which the catch below rethrows as InvalidLicenseException.
                ObjectReader objReader = new ObjectMapper().readerFor(Map.class);
                Map<String, Object> extendedInfoMap = objReader.readValue(extendedData);
                // The major number picks the parser family, and the full version text picks the
                // parser within 1.x. A value of 1.1 gives "1.1" and V11LicenseDetailsParser, 2.0
                // gives major 2 and V2xLicenseDetailsParser, and 1.3 or 3.0 is rejected. A missing
                // "version" counts as 1.0.
                double licenseVersionNumber = (double) extendedInfoMap.getOrDefault("version", 1.0);
                this.licenseVersion = String.valueOf(extendedInfoMap.getOrDefault("version", 1.0));

                Map<String, Object> licenseDetails = (Map<String, Object>) extendedInfoMap.getOrDefault("license_details", Collections.emptyMap());

                // With no license_details, the mode, type and limits keep their current values,
                // which are null and zero on a fresh instance.
                if (!licenseDetails.isEmpty()) {
                    if ((int) licenseVersionNumber == 1) {
                        LicenseDetailsParser detailsParser;
                        switch (licenseVersion) {
                            case "1.0":
                                detailsParser = new V1LicenseDetailsParser();
                                break;
                            case "1.1":
                                detailsParser = new V11LicenseDetailsParser();
                                break;
                            case "1.2":
                                detailsParser = new V12LicenseDetailsParser();
                                break;
                            default:
                                throw new InvalidLicenseException("Unsupported license version.");

                        }
                        // Each parser writes directly into this object's fields and
                        // extendedDetailsMap. An exception part way through leaves behind the
                        // values already written.
                        detailsParser.parseLicenseDetails(licenseDetails);

                        // Do not keep an api_key read from a 1.x license
                        this.extendedDetailsMap.remove("api_key");

                    } else if ((int) licenseVersionNumber == 2) {
                        // A 2.x license takes its extended malware scan values from
                        // "reversinglabs_details" rather than "opswat_details".
                        V2xLicenseDetailsParser detailsParser = new V2xLicenseDetailsParser();
                        detailsParser.parseLicenseDetails(licenseDetails);
                    } else {
                        throw new InvalidLicenseException("Unsupported license version.");
                    }
                }
            }

        } catch (IOException ex) {
            throw new InvalidLicenseException(ex.getLocalizedMessage());
        }
    }

    /**
     * get the maximum number of clients the license
     *
     * @return 1 for Stand_Alone
     */
    @Override
    public int getMaxClients() {

        // Decided by the local runtime configuration, not by the license mode, so a client/server
        // license still reports 1 on a stand-alone install.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE) {
            return 1;
        }

        return this.maxClients;
    }

    /**
     * get the maximum number of concurrent collections [1 for Stand_Alone and
     * restrict it to MAX_CONCURRENT_COLLECTION for Client_Server]
     *
     * @return get maximum number of concurrent collections license can support
     */
    @Override
    public int getMaxConcurrentCollections() { // Maximum collections
        // Uses getLicenseMode, so a development build with no mode counts as client/server here.
        // For example, a license allowing 20 collections is capped to 8, while one allowing 3
        // gives 3.
        if (getLicenseMode() == LicenseMode.STAND_ALONE) {
            return 1;
        }

        return Math.min(this.MAX_CONCURRENT_COLLECTION, this.maxConcurrentCollections);
    }

    /**
     * Check to identify if license is perpetual
     *
     * @return true if perpetual
     */
    @Override
    public boolean isPerpetualLicense() {
        // True only when getDaysLeft hit its ten-year cutoff. A missing license gives -1 and so
        // returns false.
        return this.getDaysLeft() == Long.MAX_VALUE;
    }

    @Override
    public boolean supportsBatching() {
        // In a development build with no mode loaded, getLicenseMode returns CLIENT_SERVER, so
        // batching is reported as supported.
        return getLicenseMode() == LicenseMode.STD_PRO || getLicenseMode() == LicenseMode.CLIENT_SERVER;
    }

    @Override
    public Object getKeyValue(String keyName) {
        // Returns null for any key the parsers did not store, such as the api_key dropped from 1.x
        // licenses.
        return extendedDetailsMap.getOrDefault(keyName, null);
    }

    @Override
    public LicenseType getLicenseType() {
        return this.licenseType;
    }

    @Override
    public String getVersion() {
        // Returns an empty string for a license without extended data and null before validation.
        return this.licenseVersion;
    }

    @Override
    public boolean isEmbeddedLicense() {
        return false;
    }

    @Override
    public boolean supportsAnalytics() {
        return true;
    }

    @Override
    public boolean supportsMalwareScan() {
        return true;
    }

    @Override
    public long getLicenseId() {
        // Returns -1 when the validated license had no license text.
        return licenseId;
    }

    /**
     * @return the publickey
     */
    protected static String getPublickey() {
        return publickey;
    }

    /**
     * @return the license
     */
    protected com.license4j.License getLicense() {
        return license;
    }

    /**
     * @param license the license to set
     */
    protected void setLicense(com.license4j.License license) {
        this.license = license;
    }

    /**
     * @return the extendedDetailsMap
     */
    protected HashMap<String, Object> getExtendedDetailsMap() {
        // Returns the live map, not a copy, so changes the caller makes are seen by getKeyValue.
        return extendedDetailsMap;
    }

    /**
     * Helper interface to handle parsing of different versions of the
     * license_details element in the license.
     */
    interface LicenseDetailsParser {

        /**
         * Implementations read the license_details map and write their results into the enclosing
         * instance.
         */
        void parseLicenseDetails(Map<String, Object> detailsMap) throws IOException, InvalidLicenseException;
    }

    /**
     * In spite of the name, this is really more a utility class. It contains
     * functions that the different versions of the license details are likely
     * to use.
     */
    class LicenseDetailsParserBase {

        /**
         * Element names are compared in lower case, so "Mode" or "MODE" in the license also match.
         */
        private static final String MODE_ELEMENT = "mode";

        private static final String TYPE_ELEMENT = "type";

        private static final String MAX_CLIENTS_ELEMENT = "max_clients";

        private static final String MAX_CONCURRENT_COLLECTIONS_ELEMENT = "max_concurrent_collections";

        private static final String OPSWAT_DETAILS_ELEMENT = "opswat_details";

        private static final String RLABS_DETAILS_ELEMENT = "reversinglabs_details";

        /**
         * Handles one named entry of the details map. It returns false for names it does not know
         * and changes nothing. The lookups use the original name, so only the switch matching
         * ignores case.
         */
        boolean parseElement(Map<String, Object> detailsMap, String name) throws IOException, InvalidLicenseException {
            switch (name.toLowerCase(Locale.ENGLISH)) {
                case MODE_ELEMENT:
                    // A mode that matches none of the three values leaves licenseMode unchanged;
                    // when several checks are listed, a later match overwrites an earlier one.
                    String mode = (String) detailsMap.getOrDefault(name, "");
                    if (LicenseMode.CLIENT_SERVER.toString().equalsIgnoreCase(mode)) {
                        licenseMode = LicenseMode.CLIENT_SERVER;
                    }
                    if (LicenseMode.STAND_ALONE.toString().equalsIgnoreCase(mode)) {
                        licenseMode = LicenseMode.STAND_ALONE;
                    }
                    if (LicenseMode.STD_PRO.toString().equalsIgnoreCase(mode)) {
                        licenseMode = LicenseMode.STD_PRO;
                    }
                    break;
                case TYPE_ELEMENT:
                    String type = (String) detailsMap.getOrDefault(name, "");
                    if (LicenseType.EVAL.toString().equalsIgnoreCase(type)) {
                        licenseType = LicenseType.EVAL;
                    }
                    if (LicenseType.PAID.toString().equalsIgnoreCase(type)) {
                        licenseType = LicenseType.PAID;
                    }
                    break;
                case MAX_CLIENTS_ELEMENT:
                    // The stored value must unbox to an int. The default of 1 applies only when
                    // the name is absent, which never happens for the callers shown, since they
                    // pass keys taken from the map itself.
                    maxClients = (int) detailsMap.getOrDefault(name, 1);
                    break;
                case MAX_CONCURRENT_COLLECTIONS_ELEMENT:
                    maxConcurrentCollections = (int) detailsMap.getOrDefault(name, 1);
                    break;
                case OPSWAT_DETAILS_ELEMENT:
                    // Under the base parser this reads the hourly-limit keys, which is how 1.0
                    // licenses and 2.x "opswat_details" entries are handled.
                    parseOpswatDetails((Map<String, Object>) detailsMap.getOrDefault(name, Collections.emptyMap()));
                    break;
                default:
                    return false;
            }

            return true;
        }

        /**
         * Copies recognised keys into extendedDetailsMap under the key exactly as written and
         * ignores all other keys.
         */
        void parseOpswatDetails(Map<String, Object> detailsMap) throws IOException, InvalidLicenseException {
            for (Map.Entry<String, Object> entry : detailsMap.entrySet()) {
                String name = entry.getKey();

                switch (name.toLowerCase(Locale.ENGLISH)) {
                    case "api_key":
                        extendedDetailsMap.put(name, entry.getValue());
                        break;
                    case "expiration_date":
                        String expirationDate = (String) entry.getValue();

                        // The date is stored before it is checked, so a bad date still leaves its
                        // text in the map when the exception is thrown.
                        extendedDetailsMap.put(name, expirationDate);

                        //Only for validation - Expected format <string>Jun 29, 2022</string>
                        try {
                            // The expected form is an abbreviated month, a day, a comma and a
                            // four-digit year. US month names are tried first, then German ones,
                            // and the license is rejected only if both fail. The parsed value
                            // itself is discarded.
                            LocalDate
                                    .parse(expirationDate,
                                            DateTimeFormatter.ofPattern("MMM d',' uuuu")
                                                    .withLocale(Locale.US));
                        } catch (DateTimeParseException e) {
                            try {
                                LocalDate
                                        .parse(expirationDate,
                                                DateTimeFormatter.ofPattern("MMM d',' uuuu")
                                                        .withLocale(Locale.GERMAN));
                            } catch (DateTimeParseException de) {
                                throw new InvalidLicenseException("Failed to parse OPSWAT expiration date");
                            }
                        }

                        break;
                    case "hash_lookup_hourly_limit":
                        extendedDetailsMap.put(name, entry.getValue());
                        break;
                    case "ip_lookup_hourly_limit":
                        extendedDetailsMap.put(name, entry.getValue());
                        break;
                    case "file_upload_hourly_limit":
                        extendedDetailsMap.put(name, entry.getValue());
                        break;
                }
            }
        }
    }

    /**
     * Parses 1.0 details. Limits are hourly, and every element, including the malware scan
     * details, goes through the base parser.
     */
    class V1LicenseDetailsParser implements LicenseDetailsParser {

        private LicenseDetailsParserBase baseParser = new LicenseDetailsParserBase();

        @Override
        public void parseLicenseDetails(Map<String, Object> detailsMap) throws IOException, InvalidLicenseException {
            // Set before the loop, so limit_type is hourly even when the license has no malware
            // scan details.
            extendedDetailsMap.put("limit_type", MalwareScanLicenseManager.LimitType.HOURLY);

            for (Map.Entry<String, Object> entry : detailsMap.entrySet()) {
                String key = entry.getKey();
                baseParser.parseElement(detailsMap, key);
            }
        }
    }

    /**
     * Parser for the 1.1 version of the license details.
     * <p>
     * Reads the same as the 1.0 version, but the malware scan limits are
     * specified on a daily basis instead of hourly.
     */
    class V11LicenseDetailsParser implements LicenseDetailsParser {

        private LicenseDetailsParserBase baseParser = new LicenseDetailsParserBase();

        @Override
        public void parseLicenseDetails(Map<String, Object> detailsMap) throws IOException, InvalidLicenseException {
            // Set before the loop, so limit_type is daily for every 1.1 license.
            extendedDetailsMap.put("limit_type", MalwareScanLicenseManager.LimitType.DAILY);

            for (Map.Entry<String, Object> entry : detailsMap.entrySet()) {
                String key = entry.getKey();

                // Routes "opswat_details" to this class's own method, so the daily key names are
                // read instead of the hourly ones.
                if (StringUtils.equalsIgnoreCase(key, "opswat_details")) {
                    parseOpswatDetails((Map<String, Object>) detailsMap.getOrDefault(key, Collections.emptyMap()));
                } else {
                    baseParser.parseElement(detailsMap, key);
                }
            }
        }

        /**
         * Follows the same rules as the base parser's method but reads daily limit keys. Here
         * api_key must be a String, or the cast fails.
         */
        void parseOpswatDetails(Map<String, Object> detailsMap) throws IOException, InvalidLicenseException {
            for (Map.Entry<String, Object> entry : detailsMap.entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();

                switch (name.toLowerCase(Locale.ENGLISH)) {
                    case "api_key":
                        extendedDetailsMap.put(name, (String) value);
                        break;
                    case "expiration_date":
                        String expirationDate = (String) value;

                        extendedDetailsMap.put(name, expirationDate);

                        //Only for validation - Expected format <string>Jun 29, 2022</string>
                        try {
                            LocalDate
                                    .parse(expirationDate,
                                            DateTimeFormatter.ofPattern("MMM d',' uuuu")
                                                    .withLocale(Locale.US));
                        } catch (DateTimeParseException e) {
                            try {
                                LocalDate
                                        .parse(expirationDate,
                                                DateTimeFormatter.ofPattern("MMM d',' uuuu")
                                                        .withLocale(Locale.GERMAN));
                            } catch (DateTimeParseException de) {
                                throw new InvalidLicenseException("Failed to parse OPSWAT expiration date");
                            }
                        }

                        break;
                    case "hash_lookup_daily_limit":
                        extendedDetailsMap.put(name, value);
                        break;
                    case "ip_lookup_daily_limit":
                        extendedDetailsMap.put(name, value);
                        break;
                    case "file_upload_daily_limit":
                        extendedDetailsMap.put(name, value);
                        break;
                }
            }
        }
    }

    /**
     * Parser for the 1.2 version of the license details.
     * <p>
     * Supports daily and weekly malware scan limits.
     */
    class V12LicenseDetailsParser implements LicenseDetailsParser {

        private LicenseDetailsParserBase baseParser = new LicenseDetailsParserBase();

        @Override
        public void parseLicenseDetails(Map<String, Object> detailsMap) throws IOException, InvalidLicenseException {
            // Unlike 1.0 and 1.1, nothing is set before the loop, so limit_type comes only from
            // the limit keys present.
            for (Map.Entry<String, Object> entry : detailsMap.entrySet()) {
                String elementName = entry.getKey();

                if (StringUtils.equalsIgnoreCase(elementName, "opswat_details")) {
                    parseMalwareScanServiceDetails((Map<String, Object>) detailsMap.getOrDefault(elementName, Collections.emptyMap()));
                } else {
                    baseParser.parseElement(detailsMap, elementName);
                }
            }
        }

        /**
         * limit_type follows the hash lookup keys. A daily hash key sets DAILY and a weekly one
         * sets WEEKLY; if both appear, the one reached later in iteration wins. Other limit keys
         * are copied without touching limit_type.
         */
        void parseMalwareScanServiceDetails(Map<String, Object> detailsMap) throws IOException, InvalidLicenseException {
            for (Map.Entry<String, Object> entry : detailsMap.entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();

                switch (name.toLowerCase(Locale.ENGLISH)) {
                    case "api_key":
                        extendedDetailsMap.put(name, value);
                        break;
                    case "expiration_date":
                        String expirationDate = (String) value;

                        extendedDetailsMap.put(name, expirationDate);

                        //Only for validation - Expected format <string>Jun 29, 2022</string>
                        try {
                            LocalDate
                                    .parse(expirationDate,
                                            DateTimeFormatter.ofPattern("MMM d',' uuuu")
                                                    .withLocale(Locale.US));
                        } catch (DateTimeParseException e) {
                            try {
                                LocalDate
                                        .parse(expirationDate,
                                                DateTimeFormatter.ofPattern("MMM d',' uuuu")
                                                        .withLocale(Locale.GERMAN));
                            } catch (DateTimeParseException de) {
                                throw new InvalidLicenseException("Failed to parse OPSWAT expiration date");
                            }
                        }

                        break;
                    case "hash_lookup_daily_limit":
                        extendedDetailsMap.put("limit_type", MalwareScanLicenseManager.LimitType.DAILY);
                        extendedDetailsMap.put(name, value);
                        break;
                    case "ip_lookup_daily_limit":
                        extendedDetailsMap.put(name, value);
                        break;
                    case "file_upload_daily_limit":
                        extendedDetailsMap.put(name, value);
                        break;
                    case "hash_lookup_weekly_limit":
                        extendedDetailsMap.put("limit_type", MalwareScanLicenseManager.LimitType.WEEKLY);
                        extendedDetailsMap.put(name, value);
                        break;
                    case "ip_lookup_weekly_limit":
                        extendedDetailsMap.put(name, value);
                        break;
                    case "file_upload_weekly_limit":
                        extendedDetailsMap.put(name, value);
                        break;
                }
            }
        }
    }

    /**
     * Parser for the 2.x version of the license details.
     * <p>
     * Reads the malware scan service details from the ReversingLabs element,
     * and adds support for monthly limits.
     */
    class V2xLicenseDetailsParser extends V12LicenseDetailsParser {

        private LicenseDetailsParserBase baseParser = new LicenseDetailsParserBase();

        @Override
        public void parseLicenseDetails(Map<String, Object> detailsMap) throws IOException, InvalidLicenseException {
            for (Map.Entry<String, Object> entry : detailsMap.entrySet()) {
                String elementName = entry.getKey();

                // Only "reversinglabs_details" gets the extended reading. An "opswat_details"
                // entry in a 2.x license falls to the base parser and its hourly keys.
                if (StringUtils.equalsIgnoreCase(elementName, "reversinglabs_details")) {
                    parseMalwareScanServiceDetails((Map<String, Object>) detailsMap.getOrDefault(elementName, Collections.emptyMap()));
                } else {
                    baseParser.parseElement(detailsMap, elementName);
                }
            }
        }

        @Override
        void parseMalwareScanServiceDetails(Map<String, Object> detailsMap) throws IOException, InvalidLicenseException {
            // The 1.2 pass runs first and may set DAILY or WEEKLY. The loop below runs afterwards,
            // so any monthly key overrides limit_type; for example, hash_lookup_weekly_limit
            // together with ip_lookup_monthly_limit ends as MONTHLY.
            super.parseMalwareScanServiceDetails(detailsMap);

            for (Map.Entry<String, Object> entry : detailsMap.entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();

                switch (name.toLowerCase(Locale.ENGLISH)) {
                    case "hash_lookup_monthly_limit":
                    case "ip_lookup_monthly_limit":
                    case "file_upload_monthly_limit":
                        extendedDetailsMap.put("limit_type", MalwareScanLicenseManager.LimitType.MONTHLY);
                        extendedDetailsMap.put(name, value);
                        break;
                }
            }
        }
    }
}
