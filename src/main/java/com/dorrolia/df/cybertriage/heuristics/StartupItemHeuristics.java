/*
 * Scores Windows startup items with two separate passes, and both do nothing unless the license
 * supports analytics. The per-item pass runs three independent checks on a single item: a '^' in
 * the key or value name, three distinct script-like characters in the path plus arguments, and a
 * registry hive reference in the path or arguments. The collection pass looks at where each item
 * is registered and at the signing status of its correlated file. A caller needs both entry points
 * to get every result, because neither one calls the other. Each hit is recorded through the
 * AnalysisResultsManager singleton.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns categories to CTStartupItems based on various heuristics.
 */
public class StartupItemHeuristics extends ItemHeuristicsAbstract<CTStartupItems> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartupItemHeuristics.class);

    /**
     * These names are compared against key and value names after they are lowercased, so they must
     * stay lowercase. The appcertdlls, lsa and knowndlls keys must match the end of the key name,
     * while the two cryptography keys may appear anywhere in it.
     */
    private final String appcertDllsKeyName = "\\control\\session manager\\appcertdlls";
    private final String authPackagesKeyName = "\\control\\lsa";
    private final String authPackagesValueName = "security packages";
    private final String sspValueName = "securityproviders";
    private final String appinitdllsValueName = "appinit_dlls";
    private final String sipsTrustProvidersKeyName = "microsoft\\cryptography\\providers";
    private final String sipsTrustObjectIDsKeyName = "microsoft\\cryptography\\oid";
    private final String knowndllKeyName = "control\\session manager\\knowndlls";

    /**
     * A path plus arguments is flagged once it holds three distinct characters from this set;
     * repeats of one character count only once.
     */
    private final String scriptLikeCharacters = "$!+&|@%<>^`;:{([*";

    private static final String GUID_PATTERN = "\\{[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}\\}";

    /**
     * The doubled percent signs survive String.format as single ones, so the result matches
     * arguments of the exact form "%1" {guid}%U{guid} %* with a literal asterisk at the end.
     */
    private final String HTA_FILE_ARGS_PATTERN = String.format("^\"%%1\" %s%%U%s %%\\*$", GUID_PATTERN, GUID_PATTERN);

    /**
     * This is applied only to lowercased text, so uppercase hive names are covered. A hive name
     * must be followed by a colon, slash or backslash: "reg query hklm\software" matches, but
     * "hklm" alone at the end of the text does not.
     */
    private final String REGISTRYPATH_REFERENCE = "^.*(hklm|hkcu|hkey_local_machine|hkey_current_user)[:/\\\\].*$";

    public StartupItemHeuristics(Long collectionId) {
        super(collectionId);
    }

    @Override
    public void analyzeAndApplyHeuristic(CTStartupItems item) {

        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }

        // The three checks run in sequence and do not depend on each other, so one item can
        // receive up to three results.
        flagKeyWithNullCharacters(item);

        flagScriptLikeData(item);

        flagReferenceRegistryKey(item);
    }

    @Override
    public void analyzeAndApplyHeuristic(Collection<CTStartupItems> items) {

        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
            return;
        }

        flagNonMicrosoftSignedItems(items);
    }

    private void flagKeyWithNullCharacters(CTStartupItems item) {
        //message: Registry key with null character may be used by malware to prevent users from viewing registry data

        // first check within the key name
        if (item.getSourceInfo().getKeyName().isPresent()) {
            String keyName = item.getSourceInfo().getKeyName().get();
            // This check treats a '^' in the name as the null-character marker. A hit on the key
            // name returns before the value name is checked, so each item gets at most one of the
            // two null-character results.
            if (keyName.contains("^")) {
                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.STARTUP_REG_KEY_NULL, CTScore.NOTABLE, "Registry key with null character may be used by malware to prevent users from viewing registry data");
                return;
            }
        }

        // now check  in the valuename
        if (item.getSourceInfo().getValueName().isPresent()) {
            String valueName = item.getSourceInfo().getValueName().get();
            if (valueName.contains("^")) {
                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.STARTUP_REG_VALUE_NULL, CTScore.NOTABLE, "Registry value with null character may be used by malware to prevent users from viewing registry data");
            }
        }
    }

    private void flagScriptLikeData(CTStartupItems item) {

        // When arguments are present, they are appended straight onto the path with no separator
        // before the characters are scanned.
        String pathWithArgs = item.getPath();
        Set<Character> suspiciousChars = new HashSet<>();

        if (item.getArguments().isPresent()) {

            // check first if it is an HTA (special case)
            if (item.getArguments().get().matches(HTA_FILE_ARGS_PATTERN)) {

                // do not flag this as suspicious. This is an HTA file referencing COM ids.
                return;
            }

            pathWithArgs = item.getPath()+item.getArguments().get();
        }

        char[] chars = pathWithArgs.toCharArray();

        // Example: "cmd /c a & b | c > d" adds '&', then '|', then '>'. The set reaches three and
        // the item is flagged once; the break stops any further result. A text such as "%%%%" only
        // ever reaches a size of one.
        for (char c : chars) {
            if (scriptLikeCharacters.indexOf(c) != -1) {
                suspiciousChars.add(c);
            }
            if (suspiciousChars.size() == 3) {
                //message: It is unusual for scripting to occur in startup items found in the registry
                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.STARTUP_ARG_SCRIPT, CTScore.LIKELY_NOTABLE, "It is unusual for scripting to occur in startup items found in the registry");
                break;
            }
        }
    }


    /**
     * Two branches are checked in order. A non-empty key name with an UNSIGNED or UNTRUSTED
     * correlated file scores NOTABLE. Otherwise, a non-empty value name with a TRUSTED file scores
     * LIKELY_NOTABLE. Items with no correlated file, or with any other signing status, are never
     * flagged.
     */
    private void flagNonMicrosoftSignedItems(Collection<CTStartupItems> items) {

        for(CTStartupItems item: items) {

            // The empty defaults let endsWith, contains and equals run when a name is absent;
            // these comparisons are simply false for an empty name.
            String keyName = "";
            if (item.getSourceInfo().getKeyName().isPresent())
                keyName = item.getSourceInfo().getKeyName().get().toLowerCase(Locale.ENGLISH);

            String valueName = "";
            if (item.getSourceInfo().getValueName().isPresent())
                valueName = item.getSourceInfo().getValueName().get().toLowerCase(Locale.ENGLISH);

            CTFile file = null;
            if (item.getCorrelatedFile().isPresent()) {
                file = item.getCorrelatedFile().get();
            }

            if ((StringUtils.isNotEmpty(keyName)) &&
                    (Objects.nonNull(file) && (file.getFileSignStatus().equals(CTConclusion.FileSignConclusion.UNSIGNED) || file.getFileSignStatus().equals(CTConclusion.FileSignConclusion.UNTRUSTED)))) {

                if (keyName.endsWith(appcertDllsKeyName) ||
                            keyName.endsWith(authPackagesKeyName) ||
                            keyName.contains(sipsTrustProvidersKeyName) ||
                            keyName.contains(sipsTrustObjectIDsKeyName) ||
                            keyName.endsWith(knowndllKeyName) ||
                            valueName.equals(authPackagesValueName) ||
                            valueName.equals(sspValueName) ||
                            valueName.equals(appinitdllsValueName)
                        ) {

                    //message: flag startup items where the key is for authentication packages or auditing and the correlated file is unsigned.
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.STARTUP_CORE_UNSIGNED, CTScore.NOTABLE);
                }

            } else if ((StringUtils.isNotEmpty(valueName)) &&
                    (Objects.nonNull(file) && file.getFileSignStatus().equals(CTConclusion.FileSignConclusion.TRUSTED))) {

                // The list of locations is the same as in the first branch, so an item's signing
                // status alone decides between NOTABLE and LIKELY_NOTABLE.
                if (keyName.endsWith(appcertDllsKeyName) ||
                        keyName.endsWith(authPackagesKeyName) ||
                        keyName.contains(sipsTrustProvidersKeyName) ||
                        keyName.contains(sipsTrustObjectIDsKeyName) ||
                        keyName.endsWith(knowndllKeyName) ||
                        valueName.equals(authPackagesValueName)  ||
                        valueName.equals(sspValueName) ||
                        valueName.equals(appinitdllsValueName)
                   ) {

                    //message: flag as suspicious non-Microsoft signed software for these keys.
                    AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.STARTUP_CORE_NONMS_SIGNED, CTScore.LIKELY_NOTABLE);

                }
            }
        }

    }

    private void flagReferenceRegistryKey(CTStartupItems item) {
        // flag startup items whose path or arguments explicitly reference the registry (HKLM or HKCU).
        // It is unusual for a startup item to work on the registry.

        // first check the path
        if (item.getPath().toLowerCase(Locale.ENGLISH).matches(REGISTRYPATH_REFERENCE)) {
            // The early return means a path hit skips the argument check, so each item gets at
            // most one registry-reference result.
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.STARTUP_PATH_REGKEY, CTScore.LIKELY_NOTABLE,"Registry based malware may read or write to the registry. This is not common behavior for normal startup items.");
            return;
        }

        if (item.getArguments().isPresent() && item.getArguments().get().toLowerCase(Locale.ENGLISH).matches(REGISTRYPATH_REFERENCE)) {
            // if there is a reference in the arguments

            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, CTAnalysisResultType.STARTUP_ARG_REGKEY, CTScore.LIKELY_NOTABLE,"Registry based malware may read or write to the registry. This is not common behavior for normal startup items.");
        }
    }

}
