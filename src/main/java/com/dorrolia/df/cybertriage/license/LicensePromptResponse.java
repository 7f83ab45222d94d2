/*
 * Carries the outcome of the license prompt: whether to run on the embedded license, an optional
 * chosen license file, and a validity flag.
 */
package com.dorrolia.df.cybertriage.license;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensePromptResponse {

    Logger LOGGER =  LoggerFactory.getLogger(LicensePromptResponse.class);
    
    private final boolean useEmbeddedLicense;
    private final boolean hasValidLicense;
    private final File licenseFile;
    
    /**
     * An embedded-license choice with no file; through the two-argument form, validity is set to
     * true.
     */
    public LicensePromptResponse(boolean useEvalLiteLicense) {
        this(useEvalLiteLicense, null);        
    }
    public LicensePromptResponse(File licFile) {
        this(false, licFile);
    }
    public LicensePromptResponse(boolean useEmbeddedLicense, boolean hasValidLicense) {
        this.useEmbeddedLicense = useEmbeddedLicense;
        this.hasValidLicense = hasValidLicense;
        this.licenseFile = null;        
    }
    /**
     * hasValidLicense is always true here, even when licFile is null.
     */
    public LicensePromptResponse(boolean useEmbeddedLicense, File licFile) {
        this.useEmbeddedLicense = useEmbeddedLicense;
        this.licenseFile = licFile;  
        this.hasValidLicense = true;
    }
    
    public boolean useEmbeddedLicense() {
        return useEmbeddedLicense;
    }
    
    public File licenseFile() {
        return licenseFile;
    }
    
    public boolean hasValidLicense() {
        return this.hasValidLicense;
    }
}
