/*
 * Lists the Volatility OS profiles a scan can be pointed at. Each constant holds the exact profile
 * name passed to the tool, a readable description, and the Windows major and minor version
 * numbers. AutoDetect is first, with a display name containing spaces, an empty description and
 * version 0.0. byProfileName turns text back into a constant, and getProfiles lists every constant
 * in declaration order. The fields are set only by the constructor, so each constant's values do
 * not change.
 */
package com.dorrolia.df.cybertriage.process.volatility;

import java.util.Arrays;
import java.util.List;

/**
 * Class to handle volatility OS profile
 */
public enum VolatilityProfile {
    // profile name, description, OS major version, OS minor version
    AutoDetect("Auto Detect Profile", "", 0, 0),
    /**
     * Every Windows 10 entry carries version 10.0; only the build number in the name and
     * description tells them apart. The unsuffixed Win10x64 and Win10x86 follow the build-specific
     * entries.
     */
    Win10x64_19041("Win10x64_19041", "Windows 10 x64 (10.0.19041.0)", 10, 0),
    Win10x86_19041("Win10x86_19041", "Windows 10 x86 (10.0.19041.0)", 10, 0),
    Win10x64_18362("Win10x64_18362", "Windows 10 x64 (10.0.18362.0)", 10, 0),
    Win10x86_18362("Win10x86_18362", "Windows 10 x86 (10.0.18362.0)", 10, 0),
    Win10x64_17763("Win10x64_17763", "Windows 10 x64 (10.0.17763.0)", 10, 0),
    Win10x86_17763("Win10x86_17763", "Windows 10 x86 (10.0.17763.0)", 10, 0),
    Win10x64_17134("Win10x64_17134", "Windows 10 x64 (10.0.17134.1)", 10, 0),
    Win10x86_17134("Win10x86_17134", "Windows 10 x86 (10.0.17134.1)", 10, 0),
    Win10x64_16299("Win10x64_16299", "Windows 10 x64 (10.0.16299.0)", 10, 0),
    Win10x86_16299("Win10x86_16299", "Windows 10 x86 (10.0.16299.15)", 10, 0),
    Win10x64_15063("Win10x64_15063", "Windows 10 x64 (10.0.15063.0)", 10, 0),
    Win10x86_15063("Win10x86_15063", "Windows 10 x86 (10.0.15063.0)", 10, 0),
    Win10x64_14393("Win10x64_14393", "Windows 10 x64 (10.0.14393.0)", 10, 0),
    Win10x86_14393("Win10x86_14393", "Windows 10 x86 (10.0.14393.0)", 10, 0),
    Win10x64_10586("Win10x64_10586", "Windows 10 x64 (10.0.10586.306)", 10, 0),
    Win10x86_10586("Win10x86_10586", "Windows 10 x86 (10.0.10586.420)", 10, 0),
    Win10x64_10240_17770("Win10x64_10240_17770", "Windows 10 x64 (10.0.10240.17770)", 10, 0),
    Win10x86_10240_17770("Win10x86_10240_17770", "Windows 10 x86 (10.0.10240.17770)", 10, 0),
    Win10x64("Win10x64", "Windows 10 x64", 10, 0),
    Win10x86("Win10x86", "Windows 10 x86", 10, 0),
    /**
     * This entry shares build 14393 and version 10.0 with Win10x64_14393 but has a distinct
     * profile name.
     */
    Win2016x64_14393("Win2016x64_14393", "Windows Server 2016 x64 (10.0.14393.0)", 10, 0),
    
    /**
     * Entries whose names contain Win8SP1 describe Windows 8.1 and carry version 6.3, while
     * Win8SP0 entries are Windows 8 at 6.2.
     */
    Win81U1x64("Win81U1x64", "Windows 8.1 Update 1 x64 (6.3.17031)", 6, 3),
    Win81U1x86("Win81U1x86", "Windows 8.1 Update 1 x86 (6.3.17031)", 6, 3),
    Win8SP1x64_18340("Win8SP1x64_18340", "Windows 8.1 x64 (6.3.9600.18340)", 6, 3),
    Win8SP1x64("Win8SP1x64", "Windows 8.1 x64 (6.3.9600)", 6, 3),
    Win8SP1x86("Win8SP1x86", "Windows 8.1 x86 (6.3.9600)", 6, 3),
    Win8SP0x64("Win8SP0x64", "Windows 8 x64 (6.2.9200)", 6, 2),
    Win8SP0x86("Win8SP0x86", "Windows 8 x86 (6.2.9200)", 6, 2),
    /**
     * Server 2012 R2 matches Windows 8.1 at 6.3, and Server 2012 matches Windows 8 at 6.2.
     */
    Win2012R2x64_18340("Win2012R2x64_18340", "Windows Server 2012 R2 x64 (6.3.9600.18340)", 6, 3),
    Win2012R2x64("Win2012R2x64", "Windows Server 2012 R2 x64 (6.3.9600)", 6, 3),
    Win2012x64("Win2012x64", "Windows Server 2012 x64 (6.2.9200)", 6, 2),
    /**
     * Windows 7 and Server 2008 R2 entries all carry 6.1; the numeric suffix mirrors the last part
     * of the build in the description.
     */
    Win7SP1x64_24000("Win7SP1x64_24000", "Windows 7 SP1 x64 (6.1.7601.24000)", 6, 1),
    Win7SP1x86_24000("Win7SP1x86_24000", "Windows 7 SP1 x86 (6.1.7601.24000)", 6, 1),
    Win7SP1x64_23418("Win7SP1x64_23418", "Windows 7 SP1 x64 (6.1.7601.23418)", 6, 1),
    Win7SP1x86_23418("Win7SP1x86_23418", "Windows 7 SP1 x86 (6.1.7601.23418)", 6, 1),
    Win7SP1x64("Win7SP1x64", "Windows 7 SP1 x64 (6.1.7601)", 6, 1),
    Win7SP1x86("Win7SP1x86", "Windows 7 SP1 x86 (6.1.7601)", 6, 1),
    Win7SP0x64("Win7SP0x64", "Windows 7 SP0 x64 (6.1.7600)", 6, 1),
    Win7SP0x86("Win7SP0x86", "Windows 7 SP0 x86 (6.1.7600)", 6, 1),
    Win2008R2SP1x64_24000("Win2008R2SP1x64_24000", "Windows 2008 R2 SP1 x64 (6.1.7601.24000)", 6, 1),
    Win2008R2SP1x64_23418("Win2008R2SP1x64_23418", "Windows 2008 R2 SP1 x64 (6.1.7601.23418)", 6, 1),
    Win2008R2SP1x64("Win2008R2SP1x64", "Windows 2008 R2 SP1 x64 (6.1.7601)", 6, 1),
    Win2008R2SP0x64("Win2008R2SP0x64", "Windows 2008 R2 SP0 x64 (6.1.7600)", 6, 1),
    /**
     * Server 2008 and Vista entries all carry 6.0.
     */
    Win2008SP2x64("Win2008SP2x64", "Windows 2008 SP2 x64 (6.0.6002)", 6, 0),
    Win2008SP2x86("Win2008SP2x86", "Windows 2008 SP2 x86 (6.0.6002)", 6, 0),
    Win2008SP1x64("Win2008SP1x64", "Windows 2008 SP1 x64 (6.0.6001)", 6, 0),
    Win2008SP1x86("Win2008SP1x86", "Windows 2008 SP1 x86 (6.0.6001)", 6, 0),
    VistaSP2x64("VistaSP2x64", "Windows Vista SP2 x64 (6.0.6002)", 6, 0),
    VistaSP2x86("VistaSP2x86", "Windows Vista SP2 x86 (6.0.6002)", 6, 0),
    VistaSP1x64("VistaSP1x64", "Windows Vista SP1 x64 (6.0.6001)", 6, 0),
    VistaSP1x86("VistaSP1x86", "Windows Vista SP1 x86 (6.0.6001)", 6, 0),
    VistaSP0x64("VistaSP0x64", "Windows Vista SP0 x64 (6.0.6000)", 6, 0),
    VistaSP0x86("VistaSP0x86", "Windows Vista SP0 x86 (6.0.6000)", 6, 0),
    /**
     * Server 2003 and the x64 XP entries carry 5.2, while the x86 XP entries carry 5.1.
     */
    Win2003SP2x64("Win2003SP2x64", "Windows 2003 SP2 x64 (5.2)", 5, 2),
    Win2003SP2x86("Win2003SP2x86", "Windows 2003 SP2 x86 (5.2)", 5, 2),
    Win2003SP1x64("Win2003SP1x64", "Windows 2003 SP1 x64 (5.2)", 5, 2),
    Win2003SP1x86("Win2003SP1x86", "Windows 2003 SP1 x86 (5.2)", 5, 2),
    Win2003SP0x86("Win2003SP0x86", "Windows 2003 SP0 x86 (5.2)", 5, 2),
    WinXPSP2x64("WinXPSP2x64", "Windows XP SP2 x64 (5.2)", 5, 2),
    WinXPSP1x64("WinXPSP1x64", "Windows XP SP1 x64 (5.2)", 5, 2),
    WinXPSP3x86("WinXPSP3x86", "Windows XP SP3 x86 (5.1)", 5, 1),
    WinXPSP2x86("WinXPSP2x86", "Windows XP SP2 x86 (5.1)", 5, 1);

    /**
     * profileName is the string compared by byProfileName and is unique across constants, so
     * lookups are unambiguous.
     */
    private String profileName;
    private String description;
    private int osMajorVersion;
    private int osMinorVersion;

    VolatilityProfile(String profileName, String description, int osMajorVersion, int osMinorVersion) {
        this.profileName = profileName;
        this.description = description;
        this.osMajorVersion = osMajorVersion;
        this.osMinorVersion = osMinorVersion;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Matching ignores case and trims the argument, so " win7sp1x64 " resolves to Win7SP1x64. A
     * name with no match throws IllegalArgumentException, and a null name throws
     * NullPointerException at trim.
     */
    public static VolatilityProfile byProfileName(String name) {
        return Arrays.stream(VolatilityProfile.values()).filter(so -> so.getProfileName().equalsIgnoreCase(name.trim())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("VolatilityProfile not found for name:" + name));
    }

    /**
     * values() returns a fresh array on each call, so the returned fixed-size list can be modified
     * without affecting other callers.
     */
    public static List<VolatilityProfile> getProfiles() {
        return Arrays.asList(VolatilityProfile.values());
    }

    /**
     * Returns 0 for AutoDetect, which has no associated OS.
     */
    public int getOsMajorVersion() {
        return osMajorVersion;
    }

    public int getOsMinorVersion() {
        return osMinorVersion;
    }
}
