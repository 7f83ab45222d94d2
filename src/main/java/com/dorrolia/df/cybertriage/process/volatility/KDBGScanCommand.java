/*
 * Builds a Volatility kdbgscan command line for a memory image and turns its text output into a
 * chosen KDBG candidate, a suggested profile name and an inferred VolatilityProfile. The
 * constructor fixes the argument list from the builder. The post processor returned by
 * getPostProcessor takes the exit code, error lines and output lines of a run and fills the shared
 * fields activeProfile, suggestedProfileName, errorDetails and rawOutput. getActiveProfile,
 * getSuggestedProfile, getInferredProfile, getVirtualOffset and getRawOutput therefore only give
 * useful results after that parser has run. getInferredProfile turns the chosen candidate's OS
 * version, service pack, architecture and build numbers into a profile name and resolves it
 * through VolatilityProfile.
 */
package com.dorrolia.df.cybertriage.process.volatility;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.memory.KDBGScanException;
import com.dorrolia.df.cybertriage.process.AbstractCommandImpl;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KDBGScanCommand extends AbstractCommandImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(KDBGScanCommand.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("volatility_log");        // NON-NLS
    /**
     * Argument list, filled once by the constructor; getCommand hands out an immutable copy and
     * toString joins it with single spaces.
     */
    private final List<String> command = new ArrayList<>();
    private final String KDBG_SCAN_CMD = "kdbgscan";

    @Override
    public List<String> getCommand() {
        return List.copyOf(command);
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }

    /**
     * Lays out the arguments as executable, -f, image path, an optional --profile=, the kdbgscan
     * plugin and --force. For example, image mem.raw with profile Win7SP1x64 gives <exe> -f
     * mem.raw --profile=Win7SP1x64 kdbgscan --force. A blank or null profile leaves out the
     * --profile argument entirely.
     */
    private KDBGScanCommand(Builder builder) {
        command.add(LocalRuntimeConfigMgr.getRuntimeConfig().getVolatilityExePath());
        command.add("-f");
        command.add(builder.memoryImageFilePath);
        if (StringUtils.isNotBlank(builder.profile)) {
            command.add("--profile=" + builder.profile);
        }
        command.add(KDBG_SCAN_CMD);
        command.add("--force");
    }

    @Override
    public Logger getCommandLogger() {
        return CMD_LOGGER;
    }

    @Override
    public Logger getClassLogger() {
        return LOGGER;
    }

    public static class Builder {

        private String memoryImageFilePath;
        private String profile;

        public Builder() {
            //empty constructor
        }

        public Builder memoryImageFilePath(String val) {
            memoryImageFilePath = val;
            return this;
        }

        public Builder profile(String val) {
            profile = val;
            return this;
        }

        public KDBGScanCommand build() {
            return new KDBGScanCommand(this);
        }
    }

    /**
     * Label prefixes matched with startsWith against each output line; the text after the first
     * colon, trimmed, is stored under the same constant as the key. ACTIVE_PROCESS_COUNT and
     * LOADED_MODULE_COUNT are not output labels but keys for counts derived from the
     * PsActiveProcessHead and PsLoadedModuleList values.
     */
    public static final String OFFSET_V = "Offset (V)";                                                 //NON-NLS
    public static final String OFFSET_P = "Offset (P)";                                                 //NON-NLS
    public static final String PROFILE_SUGGESTION = "Profile suggestion (KDBGHeader)";                  //NON-NLS
    public static final String ACTIVE_PROCESS_HEAD = "PsActiveProcessHead";                             //NON-NLS
    public static final String LOADED_MODULE_LIST = "PsLoadedModuleList";                               //NON-NLS
    public static final String ACTIVE_PROCESS_COUNT = "ActiveProcessCount";                             //NON-NLS
    public static final String LOADED_MODULE_COUNT = "ModuleListCount";                                 //NON-NLS
    public static final String MAJOR_VERSION = "Major (OptionalHeader)";                                //NON-NLS
    public static final String MINOR_VERSION = "Minor (OptionalHeader)";                                //NON-NLS
    public static final String BLOCK_ENCODED = "Block encoded";                                         //NON-NLS
    public static final String KD_COPY_DATA_BLOCK = "KdCopyDataBlock (V)";                              //NON-NLS
    public static final String SERVICE_PACK = "Service Pack (CmNtCSDVersion)";                          //NON-NLS
    public static final String BUILD_STRING = "Build string (NtBuildLab)";                              //NON-NLS
    /**
     * Set by the post processor to the first candidate block that passes the checks; stays empty
     * before that and when no block qualifies.
     */
    private Optional<Map<String, String>> activeProfile = Optional.empty();
    /**
     * Suggestion from the active candidate, or else from the first candidate block;
     * getInferredProfile reads it to pick the architecture.
     */
    private Optional<String> suggestedProfileName = Optional.empty();
    /**
     * Formatted error lines, set only when a run ended with a non-zero exit code and error lines
     * were given; otherwise left as it was, which is null before any such run.
     */
    private String errorDetails;
    /**
     * Every output line is appended with the platform line separator; nothing clears it, so
     * repeated runs of the parser accumulate here.
     */
    private final StringBuilder rawOutput = new StringBuilder();

    /*
    * Post processor for the output of kdbg scan
    *
    * Each block starting with a line of asterisks is one KDBG candidate; its "key : value" lines
    * are collected into a map, and the first candidate with a virtual offset and non-zero
    * process and module counts becomes the active profile.
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser
            = (Integer exitCd, Optional<List<String>> errors, Optional<List<String>> output) -> {
                if (exitCd != 0 && errors.isPresent()) {
                    errorDetails = getFormattedErrorMessage(errors.get());
                }
                if (output.isPresent()) {
                    List<Map<String, String>> profiles = new ArrayList<>();
                    // Lines before the first asterisk line write into this initial map, which is
                    // never added to profiles, so their values are ignored.
                    Map<String, String> profileMap = new HashMap<>();
                    for (String line : output.get()) {
                        rawOutput.append(line + System.lineSeparator());
                        // The new map is added to the list at once, so the key lines that follow
                        // in the same block update the entry already in profiles.
                        if (line.startsWith("********")) {
                            profileMap = new HashMap<>();
                            profiles.add(profileMap);
                        }
                        if (line.startsWith(OFFSET_P)) {
                            // Each value is the text after the first colon, trimmed; for a line
                            // 'Offset (P) : 0x2830000' the stored value is '0x2830000'. A label
                            // repeated within one block overwrites the earlier value.
                            profileMap.put(OFFSET_P, line.substring(line.indexOf(":") + 1).trim());
                        }
                        if (line.startsWith(OFFSET_V)) {
                            profileMap.put(OFFSET_V, line.substring(line.indexOf(":") + 1).trim());
                        }
                        if (line.startsWith(MAJOR_VERSION)) {
                            profileMap.put(MAJOR_VERSION, line.substring(line.indexOf(":") + 1).trim());
                        }
                        if (line.startsWith(MINOR_VERSION)) {
                            profileMap.put(MINOR_VERSION, line.substring(line.indexOf(":") + 1).trim());
                        }
                        if (line.startsWith(PROFILE_SUGGESTION)) {
                            profileMap.put(PROFILE_SUGGESTION, line.substring(line.indexOf(":") + 1).trim());
                        }
                        // 'KdCopyDataBlock (V)' does not start with 'Offset (V)', so these two
                        // labels never fill each other's key.
                        if (line.startsWith(KD_COPY_DATA_BLOCK)) {
                            profileMap.put(KD_COPY_DATA_BLOCK, line.substring(line.indexOf(":") + 1).trim());
                        }
                        if (line.startsWith(BLOCK_ENCODED)) {
                            profileMap.put(BLOCK_ENCODED, line.substring(line.indexOf(":") + 1).trim());
                        }
                        if (line.startsWith(SERVICE_PACK)) {
                            profileMap.put(SERVICE_PACK, line.substring(line.indexOf(":") + 1).trim());
                        }
                        if (line.startsWith(BUILD_STRING)) {
                            profileMap.put(BUILD_STRING, line.substring(line.indexOf(":") + 1).trim());
                        }
                        if (line.startsWith(ACTIVE_PROCESS_HEAD)) {
                            String val = line.substring(line.indexOf(":") + 1).trim();
                            profileMap.put(ACTIVE_PROCESS_HEAD, val);
                            // The count is the text between the opening parenthesis and the next
                            // space: a value '0x8055a158 (25 processes)' stores '25' as
                            // ACTIVE_PROCESS_COUNT.
                            if (val.contains("(") && val.contains(")")) {
                                String countVal = val.substring(val.indexOf("(") + 1, val.indexOf(" ", val.indexOf("(")));
                                profileMap.put(ACTIVE_PROCESS_COUNT, countVal);
                            }
                        }
                        if (line.startsWith(LOADED_MODULE_LIST)) {
                            String val = line.substring(line.indexOf(":") + 1).trim();
                            profileMap.put(LOADED_MODULE_LIST, val);
                            // Same extraction for modules: a value ending in '(180 modules)'
                            // stores '180' as LOADED_MODULE_COUNT.
                            if (val.contains("(") && val.contains(")")) {
                                String countVal = val.substring(val.indexOf("(") + 1, val.indexOf(" ", val.indexOf("(")));
                                profileMap.put(LOADED_MODULE_COUNT, countVal);
                            }
                        }
                    }
                    // A candidate qualifies only with an Offset (V) entry and process and module
                    // counts above zero. Missing counts default to 0, and a non-numeric count is
                    // logged and rejects only that block. Blocks are tried in output order, and
                    // the first match wins.
                    activeProfile = profiles.stream().filter(map -> {
                        try {
                            boolean virtualOffsetPresent = map.containsKey(OFFSET_V);
                            int processCnt = Integer.parseInt(map.getOrDefault(ACTIVE_PROCESS_COUNT, "0"));
                            int moduleCnt = Integer.parseInt(map.getOrDefault(LOADED_MODULE_COUNT, "0"));
                            if (virtualOffsetPresent && processCnt > 0 && moduleCnt > 0) {
                                return true;
                            }
                        } catch (NumberFormatException ex) {
                            LOGGER.error("Parse Error {}", ex, map);
                        }
                        return false;
                    }).findFirst();
                    // With no qualifying candidate, the suggestion falls back to the first block's
                    // value, while activeProfile stays empty.
                    if (activeProfile.isPresent()) {
                        suggestedProfileName = Optional.ofNullable(activeProfile.get().get(PROFILE_SUGGESTION));
                    } else {
                        suggestedProfileName = profiles.stream().map(m -> m.get(PROFILE_SUGGESTION)).findFirst();
                    }
                }
            };

    public Optional<Map<String, String>> getActiveProfile() {
        return activeProfile;
    }

    public Optional<String> getSuggestedProfile() {
        return suggestedProfileName;
    }

    /**
     * Converts val to an int and returns defaultVal when it is not a plain decimal integer: '1'
     * gives 1 and 'abc' gives defaultVal.
     */
    private int parseString(String val, int defaultVal) {
        try {
            return Integer.valueOf(val);
        } catch (NumberFormatException ex) {
            return defaultVal;
        }
    }

    /**
     * Derives a VolatilityProfile from the active candidate. It throws KDBGScanException in three
     * cases: there is no active candidate, generateProfileName yields a blank name, or
     * VolatilityProfile.byProfileName rejects the name.
     */
    public VolatilityProfile getInferredProfile() throws KDBGScanException {
        if (getActiveProfile().isPresent()) {
            int buildNumberPart1 = 0;
            int buildNumberPart2 = 0;
            String architecture = "";
            String buildString = getActiveProfile().get().getOrDefault(BUILD_STRING, "");
            if (StringUtils.isNotBlank(buildString)) {
                // Only the first two dot-separated parts of the build string are used:
                // '7601.24214.amd64fre' gives 7601 and 24214. Non-numeric parts fall back to 0.
                String[] bsParts = buildString.split("\\.");
                buildNumberPart1 = parseString(bsParts[0], 0);
                buildNumberPart2 = bsParts.length > 1 ? parseString(bsParts[1], 0) : 0;
            }
            int osMajorVersion = parseString(getActiveProfile().get().getOrDefault(MAJOR_VERSION, "0"), 0);                // NON-NLS
            int osMinorVersion = parseString(getActiveProfile().get().getOrDefault(MINOR_VERSION, "0"), 0);                // NON-NLS
            // A service pack value that is not a plain number counts as 0.
            int servicePack = parseString(getActiveProfile().get().getOrDefault(SERVICE_PACK, "0"), 0);
            // The architecture comes from the suggested profile name, not from the candidate's
            // fields. When both x86 and x64 appear, the later x64 test wins; with neither, the
            // name gets no architecture suffix.
            if (getSuggestedProfile().get().contains("x86") || getSuggestedProfile().get().contains("X86")) {                 //NON-NLS
                architecture = "x86";                                                                               //NON-NLS
            }
            if (getSuggestedProfile().get().contains("x64") || getSuggestedProfile().get().contains("X64")) {                 //NON-NLS
                architecture = "x64";      
            }
            LOGGER.info("Autodetect Profile {}.{} {} {} {} {}",osMajorVersion,osMinorVersion,servicePack,architecture,buildNumberPart1,buildNumberPart2);
            // For version 6.1, service pack 1, x64 and build 7601.24214, the name is
            // Win7SP1x64_24000.
            String profileName = generateProfileName(osMajorVersion, osMinorVersion, servicePack, architecture, buildNumberPart1, buildNumberPart2);
            // A blank name means generateProfileName matched no known major.minor pair.
            if (StringUtils.isBlank(profileName)) {
                LOGGER.warn("Profile autodetection failed. os version {}.{}; SvcPck {}; Arch {}; Build {}.{}",osMajorVersion, osMinorVersion, servicePack, architecture, buildNumberPart1, buildNumberPart2);
                throw new KDBGScanException("Profile autodetection failed.");
            } else {
                try {
                    return VolatilityProfile.byProfileName(profileName);
                } catch (IllegalArgumentException ex) {
                    throw new KDBGScanException("Autodetected profile " + profileName + " is not supported yet.");
                }
            }
        } else {
            throw new KDBGScanException("KDBG Scan failed - could not locate an active profile");

        }
    }

    /**
     * Maps version numbers to a profile name through chained checks; at most one major.minor
     * branch matches, and any other pair returns an empty string. For 5.1 through 6.2 the name is
     * the base + 'SP' + service pack + architecture, so 5.1, SP3 and x86 give WinXPSP3x86.
     */
    private String generateProfileName(int osMajorVersion, int osMinorVersion, int servicePack, String architecture, int buildNumberPart1, int buildNumberPart2) {
        String _prf = "";                                                                                               //NON-NLS
        String svcPckArchPostfix = "SP" + servicePack + architecture;
        if (osMajorVersion == 5 && osMinorVersion == 1) {            //NON-NLS
            _prf = "WinXP" + svcPckArchPostfix;                                                                               //NON-NLS
        }
        if (osMajorVersion == 5 && osMinorVersion == 2) {            //NON-NLS
            _prf = "Win2003" + svcPckArchPostfix;                                                                               //NON-NLS
        }
        if (osMajorVersion == 6 && osMinorVersion == 0) {            //NON-NLS
            _prf = "Vista" + svcPckArchPostfix;                                                                               //NON-NLS
        }
        if (osMajorVersion == 6 && osMinorVersion == 1) {            //NON-NLS
            _prf = "Win7" + svcPckArchPostfix;                                                                               //NON-NLS
            // Windows 7 SP1 gets a suffix from the second build part: 23418 through 23999 adds
            // _23418, 24000 and above adds _24000, and lower values add nothing.
            if (servicePack == 1 && (buildNumberPart2 >= 23418) && (buildNumberPart2 < 24000)) {   //NON-NLS
                _prf += "_23418";                                                                                           //NON-NLS
            }
            if (servicePack == 1 && (buildNumberPart2 >= 24000)) {   //NON-NLS
                _prf += "_24000";                                                                                           //NON-NLS
            }
        }
        if (osMajorVersion == 6 && osMinorVersion == 2) {            //NON-NLS
            _prf = "Win8" + svcPckArchPostfix;                                                                               //NON-NLS
        }
        if (osMajorVersion == 6 && osMinorVersion == 3) {            //NON-NLS
            // Version 6.3 ignores the service pack field, and the first build part decides the
            // name. 9600 gives Win8SP1<arch>, 17031 gives Win81U1<arch>, and any other build
            // leaves plain Win8. 9600 with a second part of 18340 or more also adds _18340, so x64
            // build 9600.18340 gives Win8SP1x64_18340.
            _prf = "Win8";                                                                                                  //NON-NLS
            if (buildNumberPart1 == 9600) {
                _prf = _prf + "SP1" + architecture;
            }
            if (buildNumberPart1 == 17031) {
                _prf = _prf + "1U1" + architecture;
            }
            if (buildNumberPart1 == 9600 && (buildNumberPart2 >= 18340)) {   //NON-NLS
                _prf += "_18340";                                                                                           //NON-NLS
            }
        }
        if (osMajorVersion == 10 && osMinorVersion == 0) {            //NON-NLS
            // Windows 10 names have no service pack part; the half-open range holding the first
            // build part picks the suffix. x64 build 17763 gives Win10x64_17763, 19045 gives
            // Win10x64_19041, and builds below 10240 keep plain Win10<arch>.
            _prf = "Win10" + architecture;                                                                               //NON-NLS
            if (buildNumberPart1 >= 10240 && buildNumberPart1 < 10586) {
                _prf += "_10240_17770";
            }
            if (buildNumberPart1 >= 10586 && buildNumberPart1 < 14393) {
                _prf += "_10586";
            }
            if (buildNumberPart1 >= 14393 && buildNumberPart1 < 15063) {
                _prf += "_14393";
            }
            if (buildNumberPart1 >= 15063 && buildNumberPart1 < 16299) {
                _prf += "_15063";
            }
            if (buildNumberPart1 >= 16299 && buildNumberPart1 < 17134) {
                _prf += "_16299";
            }
            if (buildNumberPart1 >= 17134 && buildNumberPart1 < 17763) {
                _prf += "_17134";
            }
            if (buildNumberPart1 >= 17763 && buildNumberPart1 < 18362) {
                _prf += "_17763";
            }
            if (buildNumberPart1 >= 18362 && buildNumberPart1 < 19041) {
                _prf += "_18362";
            }
            if (buildNumberPart1 >= 19041) {
                _prf += "_19041";
            }
        }
        LOGGER.info("Profile autodetection os version {}.{}; SvcPck {}; Arch {}; Build {}.{} => {}",osMajorVersion, osMinorVersion, servicePack, architecture, buildNumberPart1, buildNumberPart2, _prf);
        return _prf;
    }

    public String getRawOutput() {
        return rawOutput.toString();
    }

    /**
     * Returns the candidate's virtual KDBG address. When the candidate is block encoded ('Yes' in
     * any case), the KdCopyDataBlock (V) value is used instead of Offset (V). It returns an empty
     * string when there is no active candidate or the chosen key is missing.
     */
    public String getVirtualOffset() {
        if (getActiveProfile().isPresent()) {
            if (getActiveProfile().get().getOrDefault(BLOCK_ENCODED, "No").equalsIgnoreCase("Yes")) {
                return getActiveProfile().get().getOrDefault(KD_COPY_DATA_BLOCK, "");
            } else {
                return getActiveProfile().get().getOrDefault(OFFSET_V, "");
            }
        }
        return "";
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * The parser writes into this object's fields, so the getters above reflect whichever run it
     * last processed.
     */
    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getPostProcessor() {
        return outputParser;
    }
}
