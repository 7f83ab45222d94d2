/*
 * Builds the fixed set of preset badlist rules. Each rule is a Badlist watchlist entry of kind
 * PATH whose fields hold a regular expression for a file path, the "Preset" argument, a
 * description and the PRESET_ENABLED state. get() creates the base rules and then appends the
 * groups from get_1_6_1, get_2_13_0 and get_3_6_0 in that order, giving 41 entries in all. The two
 * field helpers decide whether an entry carries only the path pattern or also PROGRAM_RUN set to
 * "true". Lists and field maps are built fresh on every call.
 */
package com.dorrolia.df.cybertriage.core.threatintel;

import static com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType.PATH;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Preset badlist rules.
 *
 */

public class BadListPresetList {

    /**
     * Description shared by most entries; rules for other kinds of tools pass their own text
     * instead.
     */
    private static String PASSWORD_TOOL = "Password dump tool";
    private static String SYSTEM_TOOL = "System tool";

    /**
     * Returns a new mutable map holding only PATH_FIELD, so no two entries share a map; the
     * pattern is stored as given, with no escaping or checking.
     */
    public static Map<WatchlistEntry.WatchlistField, String> getFileEntryFields(String filePath) {
        Map<WatchlistEntry.WatchlistField, String> fields = new HashMap<>();
        fields.put(WatchlistEntry.WatchlistField.PATH_FIELD, filePath);
        return fields;
    }

    /**
     * Same as getFileEntryFields but also sets PROGRAM_RUN to the string "true"; in get() it is
     * used only for wevtutil, at, wmic, reg and winrs.
     */
    public static Map<WatchlistEntry.WatchlistField, String> getPathEntryFields(String filePath) {
        Map<WatchlistEntry.WatchlistField, String> fields = new HashMap<>();
        fields.put(WatchlistEntry.WatchlistField.PATH_FIELD, filePath);
        fields.put(WatchlistEntry.WatchlistField.PROGRAM_RUN, "true");
        return fields;
    }

    /**
     * All entries share the Badlist type, the PATH kind, "Preset", a null argument and
     * PRESET_ENABLED; they differ only in their fields and description.
     */
    public static List<WatchlistEntry> get() {

        List<WatchlistEntry> thelist = new ArrayList<>();

        WatchlistEntry.Builder builder = new WatchlistEntry.Builder();

        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qpowerdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qpsexec\\E[^/]*"), "Preset", null, "Tool to remotely run programs", WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qpwdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qgsecdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qfgdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qsamdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        // No trailing [^/]* here, so the last segment must be exactly carrot.exe; in a whole-path
        // match, "carrot2.exe" is not covered.
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qcarrot.exe\\E"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qpwhist\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qlsadump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qlsasecretsdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qnetpass\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qcreddump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qpspv\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qwhosthere\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qgenhash\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qlslsass\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qrunhash\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qmsvctl\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qfind_token\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qcachedump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qwirelesskeyview\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qvncpassview\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qmimikatz\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // Uses getPathEntryFields, so this entry also carries PROGRAM_RUN "true"; the last segment
        // must be exactly wevtutil.exe.
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getPathEntryFields("(.*/)?\\Qwevtutil.exe\\E"), "Preset", null, "Tool to edit the Windows event log", WatchlistEntry.WatchlistState.PRESET_ENABLED));
        // (\.[^/]*)? allows only an optional dot-suffix after the exact name, so "wce" and
        // "wce.exe" fit but "wcecfg.exe" does not. The short names at, wmic, reg and winrs below
        // use the same shape; a [^/]* suffix on reg would also catch "regedit.exe".
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qwce\\E(\\.[^/]*)?"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getPathEntryFields("(.*/)?\\Qat\\E(\\.[^/]*)?"), "Preset", null, "Tool to schedule tasks", WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getPathEntryFields("(.*/)?\\Qwmic\\E(\\.[^/]*)?"), "Preset", null, "Tool to manage local and remote computers", WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getPathEntryFields("(.*/)?\\Qreg\\E(\\.[^/]*)?"), "Preset", null, "Tool to edit and view the registry", WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getPathEntryFields("(.*/)?\\Qwinrs\\E(\\.[^/]*)?"), "Preset", null, "Tool to remotely run programs", WatchlistEntry.WatchlistState.PRESET_ENABLED));
        // The pwdump rule requires pwdump to start the final segment, so names such as
        // "quarks-pwdump.exe" or "vncpwdump.exe" fit only these two rules.
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qquarks-pwdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qvncpwdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // Exact final-segment names, so each of these two rules matches only its own file name.
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qiam.exe\\E"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qiam-alt.exe\\E"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        // bkhive
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qbkhive\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        // lsasecretsview
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qlsasecretsview\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));


        // The lsasecretsdump rule needs the lsa prefix, so a segment that starts with secretsdump
        // is covered only here.
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qsecretsdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qdsdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qntdstopwdump\\E[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));

        // Later groups are appended after the base rules. Each getter is public and returns a new
        // list, so it can also be called alone to get just that group.
        thelist.addAll(get_1_6_1());
        thelist.addAll(get_2_13_0());
        thelist.addAll(get_3_6_0());

        return thelist;
    }

    // Additional preset badlists
    public static List<WatchlistEntry> get_1_6_1() {

        List<WatchlistEntry> thelist = new ArrayList<>();

        WatchlistEntry.Builder builder = new WatchlistEntry.Builder();

        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(?!(.*/)?winrar/)(.*/)\\Qrar.exe\\E"), "Preset", null, "Tool to archive files", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        return thelist;
    }

    // Additional preset badlists
    public static List<WatchlistEntry> get_2_13_0() {

        List<WatchlistEntry> thelist = new ArrayList<>();

        WatchlistEntry.Builder builder = new WatchlistEntry.Builder();

        // The final segment must start with incognito and later contain a run matching
        // (.exe|.zip), as in "incognito2.exe" or "incognito.zip". The trailing [^/]* also admits
        // "incognito.exe.txt".
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?" + "\\Qincognito\\E" + "[^/]*(.exe|.zip)[^/]*"), "Preset", null, PASSWORD_TOOL, WatchlistEntry.WatchlistState.PRESET_ENABLED));
        return thelist;
    }

    // Additional preset badlists
    public static List<WatchlistEntry> get_3_6_0() {

        List<WatchlistEntry> thelist = new ArrayList<>();

        WatchlistEntry.Builder builder = new WatchlistEntry.Builder();

        // The last segment must be exactly psexesvc.exe. The psexec rule in get() does not cover
        // it, since "psexesvc" differs from "psexec" at the sixth character.
        thelist.add(builder.buildSingleEntry(WatchlistEntry.WatchlistType.Badlist, PATH, getFileEntryFields("(.*/)?\\Qpsexesvc.exe\\E"), "Preset", null, "Tool to remotely run programs", WatchlistEntry.WatchlistState.PRESET_ENABLED));

        return thelist;
    }


}
