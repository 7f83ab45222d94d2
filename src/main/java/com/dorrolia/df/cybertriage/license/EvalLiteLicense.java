/*
 * Provides a built-in license that needs no license file: it checks an embedded license string and
 * reports EVAL for the first seven eval days, then LITE. LITE is also reported once the embedded
 * license is found expired. Type, user, customer, mode and feature answers all branch on
 * getLicenseType, which reads the shared validEmbeddedLicense flag and the eval days used from
 * LicenseManager. validate is the only place that clears the flag. It also rejects any build
 * released more than 365 days ago, and in LITE the extended details map is overwritten with empty
 * or zero malware-scan limits.
 */
package com.dorrolia.df.cybertriage.license;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.malware.MalwareScanLicenseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Embedded license that reports type EVAL while the eval period lasts and
 * falls back to LITE afterwards or when the embedded license has expired.
 */
public class EvalLiteLicense extends License4JLicense implements License {
    /**
     * Embedded encoded license checked by validateL4JLicenseString in place of a license file.
     */
    private final static String EVAL_L4J_LICENSE_STRING = "f1e26042406907ab4ed6c8ba12639018f443b96258445454148b5766d7f7ff1836337ac58053de74037bcc823e6e96fc3843a4fd75d3758b0aabc9bb103fa7fcd35567b1f85e1d8b6751e1f80dd197e1f103eed3a23aacdbdead4eda03f3230e44e2d815b673dbe133469a685dbe1dc6518f0e4f03e1d62725023bffce0989c5a12109508bd39756cb16c147b30c3796044037f4237133910741ae1596243a38bd3df6c530a37412a88ac94c53ceb1f9ce2d074685587c2ed1b1141630362639b0100086349853fd93a19ccdddaf07cd90e558a6bee43417b1eca7c94bc387230c1bd2a8434fd0357ceaf7448f0c8e707b8569ba9dd8115bf4ebcd237df24f0e1a701dc7b987d0a7c97be6b45367414e05018976abfdf8782c9668f51fa40374c9dd40620c132e32f6d424ae4c111ac9f46b055dff304d1027c8ba788386aad57d934b07c38782f0f58d9465f16006e9eedd6514443f1d7618d58b77b6ef5d77ee32552b090ab8332e6977aeac901ea2676d624794986ac020ff08bec0b697a72a3bc5fb785aba4a2527d629b6a2f91abae47d1e5183132e4a4ea7e677cc75e07c4b860088c10076b4239f7c0e0a27523036de4cd9c57488abb00f6f9d30c0e35505b329521c78e1ca9c21ae27d34762e3266152a30dc9f25d4306acd72a0978db6d240fa878978489a1a577b0c094a352544ff7b172b689cfd549496137b9996e0a502d2d4c6ea8a3e2adf724943ce38ed6a0ce7dce1fe0b16cade6e2066463088071b7fc24628d615a2d0db0ad9591e70ff118fa565e81a8d813dc1d1a104d18231073aab92d2cabaffa458f8e824b545a4d187f1f0bc4559819e75ba26f998b9fd7584b5b7c0fa984e17ee981ba5679093f9db66088db4cd9bdc0b888d793b40aa6a552417a6ffcb9a96424891bd608d2cb8a904b0865a7bd2248b97c6d935f9df02cf78a05fc00649d462c6053835d28c4b7d91ef36048f86bf83696c5d501bc3a21d9e7212f8f0ad1e01100802c4a767997836a12cd96225f458fad4d9bbe49189bcc20efc48ca8ba6030a5490e7ac8df2baf0dee73a4923ef452e8705486f89a6521ec6bf0fc3efc1932b9ebc634593aee56b8db323e3c16139f6edd96d547d8ea343321b1faeec3b21e8c6b69a300b632a55d8ad6085be54b189a85b7bc72e3cdd0020873198db108c67adc5c15c2325a41cd683503e209bd6d526b10bcc11674840f45b43900a4343483efc18e893705537be318bc6fac2687ad4ec73dc14271808371a7dbc924cf391cca896368e019658ba027ca5485c270893fa36c3eb960f8400f7d7e5af34f87b8be5dcbcaef1b1bdd38d6c84310565ffe9a8f457ca6953a56cabd";
    /**
     * Starts true and is cleared only by validate when the embedded license has expired within the
     * first 365 days after release; once false, getLicenseType always returns LITE.
     */
    private boolean validEmbeddedLicense;

    public EvalLiteLicense() {
        validEmbeddedLicense = true;
    }

    @Override
    public void validate(File licenseFile) throws InvalidLicenseException, ExpiredLicenseException,
            FileNotFoundException, ExpiredEmbeddedLicenseException {
        // The file argument is ignored; only the embedded string is checked.
        this.validate();
    }

    private void validate() throws InvalidLicenseException, ExpiredLicenseException, FileNotFoundException,
            ExpiredEmbeddedLicenseException {
        try {
            validateL4JLicenseString(EVAL_L4J_LICENSE_STRING);
        } catch (ExpiredLicenseException ele) {
            // An expired embedded license on a build over 365 days old fails outright, and the
            // flag stays true.
            if (VersionInfo.getDaysSinceAppRelease() > 365) {
                throw new ExpiredLicenseException("This version is outdated and no longer supported in Lite mode.  "
                        + "Please visit cybertriage.com to download a new version.");
            }

            // Clearing the flag first makes getLicenseType return LITE, so
            // setLITEExtendedDetailsMap then applies the LITE values.
            validEmbeddedLicense = false;
            setLITEExtendedDetailsMap();
            throw new ExpiredEmbeddedLicenseException("Expired embedded license");
        }
        // A valid embedded license is still refused on a build older than 365 days.
        if (VersionInfo.getDaysSinceAppRelease() > 365) {
            throw new ExpiredLicenseException("This version is outdated and no longer supported in Lite mode.  "
                    + "Please visit cybertriage.com to download a new version.");
        }
    }

    @Override
    public String getCustomer() {
        // Company is reported only in EVAL, and only when a license object exists and its company
        // is non-null and non-empty; otherwise the result is empty.
        if (LicenseType.EVAL == this.getLicenseType()) {
            if (Objects.nonNull(this.getLicense())) {
                return (Objects.isNull(this.getLicense().getLicenseText().getUserCompany())
                        || getLicense().getLicenseText().getUserCompany().isEmpty())
                                ? ""
                                : this.getLicense().getLicenseText().getUserCompany();
            }
            return "";
        } else {
            return "";
        }
    }

    @Override
    public String getUser() {
        if (LicenseType.EVAL == this.getLicenseType()) {
            if (Objects.nonNull(this.getLicense())) {
                // Blank or null full names fall back to "Eval user"; every non-EVAL case reports
                // "Lite user".
                return (StringUtils.isBlank(this.getLicense().getLicenseText().getUserFullName())) ? "Eval user"
                        : this.getLicense().getLicenseText().getUserFullName();
            }
            return "Eval user";

        } else {
            return "Lite user";
        }
    }

    @Override
    public long getDaysLeft() {
        long daysUsed = LicenseManager.getInstance().getAppVersionEvalDaysUsed();
        long daysSinceRelease = VersionInfo.getDaysSinceAppRelease();

        // Release age is checked first, so a build 366 days old returns 0 even during the eval
        // days.
        if (daysSinceRelease > 365) {
            return 0L;
        }

        //EVAL MODE
        if (daysUsed <= 7) {
            return 7 - daysUsed;
        } else {
            //LITE MODE
            if (daysSinceRelease <= 365) {
                return 365 - daysSinceRelease;
            } else {
                return 0L;
            }
        }
    }

    @Override
    public String getExpirationDate() {
        //The expiration date has some weirdness to it.  In cases of lite, it is tied to the release
        //date of the app plus a year.  In the case of Eval mode, it is the last day of eval period.
        //Luckily we can use the days left to calculate the expiration date.
        Instant now = Instant.now();
        long expirationMillis = now.toEpochMilli();
        // Adds whole days of 86,400,000 ms to the current time, so 4 days left yields the date
        // four days from today in the system time zone.
        Date date = new Date(expirationMillis + (getDaysLeft() * 86400000L));
        LocalDate expDate = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        return expDate.format(EXPIRATION_FORMAT);
    }

    @Override
    public LicenseMode getLicenseMode() {
        // Only EVAL takes its mode from the superclass; LITE is always STAND_ALONE.
        if (LicenseType.EVAL == this.getLicenseType()) {
            return super.getLicenseMode();
        } else {
            return LicenseMode.STAND_ALONE;
        }
    }

    @Override
    public LicenseType getLicenseType() {
        // Day 7 of eval is still EVAL; day 8 switches to LITE.
        if (validEmbeddedLicense) {
            long daysUsed = LicenseManager.getInstance().getAppVersionEvalDaysUsed();
            if (daysUsed > 7) {
                return LicenseType.LITE;
            }
        } else {

            //We have switched to the lite license, just send it out the door.
            return LicenseType.LITE;
        }
        return LicenseType.EVAL;
    }

    @Override
    public boolean isPerpetualLicense() {
        return false;
    }

    @Override
    public boolean supportsBatching() {
        // True only for STD_PRO or CLIENT_SERVER, so LITE, whose mode is always STAND_ALONE, never
        // supports batching.
        if (this.getLicenseMode() == LicenseMode.STD_PRO || this.getLicenseMode() == LicenseMode.CLIENT_SERVER) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean supportsAnalytics() {
        return LicenseType.EVAL == this.getLicenseType();
    }

    @Override
    public boolean supportsMalwareScan() {
        return LicenseType.EVAL == this.getLicenseType();
    }

    @Override
    protected void validateExtendedData() throws InvalidLicenseException {
        // The superclass runs first so that the LITE values written next replace whatever it
        // stored.
        super.validateExtendedData();
        this.setLITEExtendedDetailsMap();
    }

    private void setLITEExtendedDetailsMap() {
        HashMap<String, Object> extendedDetailsMap = getExtendedDetailsMap();
        // Does nothing in EVAL, leaving the map as the superclass filled it.
        if (LicenseType.LITE == this.getLicenseType()) {

            //Set the api_key and related information to empty
            extendedDetailsMap.put("api_key", "");
            extendedDetailsMap.put("limit_type", MalwareScanLicenseManager.LimitType.WEEKLY);
            Format f = new SimpleDateFormat("MMMM dd, yyyy");
            // The release date is treated as epoch milliseconds; adding 365 × 86,400,000 ms gives
            // the LITE end date, written with full month names rather than EXPIRATION_FORMAT.
            extendedDetailsMap.put("expiration_date", f.format(new Date(VersionInfo.getAppReleaseDate() + (365 * 86400000L))));
            // Every hourly, daily and monthly lookup and upload limit is zeroed for LITE.
            extendedDetailsMap.put("file_upload_hourly_limit", 0);
            extendedDetailsMap.put("hash_lookup_hourly_limit", 0);
            extendedDetailsMap.put("ip_lookup_hourly_limit", 0);
            extendedDetailsMap.put("file_upload_daily_limit", 0);
            extendedDetailsMap.put("hash_lookup_daily_limit", 0);
            extendedDetailsMap.put("ip_lookup_daily_limit", 0);
            extendedDetailsMap.put("file_upload_monthly_limit", 0);
            extendedDetailsMap.put("hash_lookup_monthly_limit", 0);
            extendedDetailsMap.put("ip_lookup_monthly_limit", 0);
        }
    }

    @Override
    public long getLicenseId() {
        return this.licenseId;
    }

    @Override
    public boolean isEmbeddedLicense() {
        return true;
    }

}
