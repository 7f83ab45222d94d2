/*
 * Groups items by a path string taken from each item, and collapses paths that differ in a single
 * folder into one key with '*' in that folder's place. Exact duplicate paths are grouped first.
 * The remaining paths are sorted, and phase 1 pairs paths that have at least three separators.
 * Unpaired /users paths then go to phase 2, which collapses them by AppData subfolder prefix.
 * Every phase writes into one shared LinkedHashMultimap, and a path that joins no group is stored
 * under its own path as key. Both phases depend on the sorted order, because they end scans early
 * once a neighbour no longer shares the needed prefix.
 */
package com.dorrolia.df.cybertriage.grouper;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fuzzy Path Grouper Algorithm with Multi Phase grouping
 */
public class FuzzyPathGrouper implements Grouper {

    private static final Logger LOGGER = LoggerFactory.getLogger(FuzzyPathGrouper.class);

    /**
     * Grouping with default setting.
     */
    @Override
    public <V> Multimap<String, V> groupingBy(Function<V, String> toStringTransformer, List<V> inpList) {
        // A LinkedHashMultimap keeps keys in first-insertion order and drops repeated key-value
        // pairs, so an item put twice under one key is stored once.
        Multimap<String, V> pathMapping = LinkedHashMultimap.create();

        // Collectors.groupingBy builds a HashMap here, so exact-duplicate groups reach the result
        // in hash order, not input order.
        Map<String, List<V>> stage0Grouping = inpList.stream().collect(Collectors.groupingBy(i -> toStringTransformer.apply(i)));
        List<V>_lst = new ArrayList<>();
        for(Map.Entry<String, List<V>> entry : stage0Grouping.entrySet()){
            // A path seen more than once becomes a final group keyed by that exact path and skips
            // both fuzzy phases; only single occurrences go on.
            if(entry.getValue().size() > 1)
                pathMapping.putAll(entry.getKey(), entry.getValue());
            else
                _lst.add(entry.getValue().get(0));
        }

        List<V> sortedList = sortInput(_lst, toStringTransformer);

        // Everything phase 1 places is already in pathMapping; it returns only the /users paths it
        // could not pair, still in sorted order.
        List<V> secondStageProcessingList = applyPhase1Grouping(sortedList, toStringTransformer, pathMapping);

        applyPhase2Grouping(secondStageProcessingList, toStringTransformer, pathMapping);

        return pathMapping;
    }

    /**
     * First phase grouping; returns the unmatched "/users" items left for the second phase.
     */
    private <V> List<V> applyPhase1Grouping(List<V> sortedList, Function<V, String> toStringTransformer, Multimap<String, V> pathMapping) {
        // Marks positions of sortedList already placed, as exact or standalone in one set and as
        // fuzzy pairs in the other; a marked index is never used again as primary or partner.
        Set<Integer> fuzzyGroupIndexSet = new HashSet<>();
        Set<Integer> perfectMatchIndexset = new HashSet<>();

        List<V> secondStageProcessingList = new ArrayList<>();

        for (int primaryIndex = 0; primaryIndex < sortedList.size(); primaryIndex++) {
            if(perfectMatchIndexset.contains(primaryIndex) || fuzzyGroupIndexSet.contains(primaryIndex))
                continue;
            V currentItem = sortedList.get(primaryIndex);
            String currentItemPath = toStringTransformer.apply(currentItem);

            //paths starting with "//" are kept as they are, minus a trailing '/'
            if(currentItemPath.startsWith("//")){
                // A trailing '/' is dropped only when the path is longer than three characters, so
                // '//host/' becomes '//host' while '///' stays.
                if(currentItemPath.length() > 3 && currentItemPath.endsWith("/")){
                    currentItemPath = currentItemPath.substring(0, currentItemPath.length() - 1);
                }
                pathMapping.put(currentItemPath, currentItem);
                perfectMatchIndexset.add(primaryIndex);
            }else {
                // Counting stops at three, since only "at least three separators" matters;
                // '/a/b/c.txt' reaches 3, while '/a/b.txt' stays at 2 and becomes its own key.
                int depth = 0;

                for (int i = 0; i < currentItemPath.length(); i++) {
                    if (currentItemPath.charAt(i) == '/') {
                        depth++;
                        if (depth > 2)
                            break;
                    }
                }

                if (depth >= 3) {
                    var cItemFuzzyMatchFound = false;
                    var cItemPerfectMatchFound = false;

                    // This is the file name with its leading '/', e.g. '/a.txt'; a depth of three
                    // guarantees lastIndexOf finds a separator.
                    String currentFileName = currentItemPath.substring(currentItemPath.lastIndexOf("/"));

                    // Only later, unplaced items are compared, because earlier ones were already
                    // scanned as primaries.
                    for(int referenceItemIndex = primaryIndex + 1; referenceItemIndex < sortedList.size(); referenceItemIndex++){
                        if(perfectMatchIndexset.contains(referenceItemIndex) || fuzzyGroupIndexSet.contains(referenceItemIndex))
                            continue;
                        V referenceItem = sortedList.get(referenceItemIndex);
                        String refItemPath = toStringTransformer.apply(referenceItem);
                        int refFolderIndex = refItemPath.lastIndexOf("/");
                        // A partner with no '/', or whose last '/' is at index 0 or 1, is skipped.
                        if( refFolderIndex < 2)
                            continue;
                        String refItemFileName  = refItemPath.substring(refFolderIndex);

                        // With intern() these reference checks act as equals; a partner qualifies
                        // on an equal file name, or when both paths start with '/users'.
                        if(currentFileName.intern() == refItemFileName.intern() || ( currentItemPath.startsWith("/users") && refItemPath.startsWith("/users"))){
                            if(currentItemPath.intern() == refItemPath.intern()){
                                cItemPerfectMatchFound = true;
                                perfectMatchIndexset.add(referenceItemIndex);
                                perfectMatchIndexset.add(primaryIndex);
                                pathMapping.put(currentItemPath, currentItem);
                                pathMapping.put(refItemPath, referenceItem);
                            }else{
                                Pair<Integer, Integer> commonPrefixAndDir = findCommonPrefixAndLastDir(currentItemPath, refItemPath);
                                int comPrefixCnt = commonPrefixAndDir.getKey();
                                // A zero count means the very first characters differ, so the scan
                                // for this primary ends here instead of trying later items.
                                if(comPrefixCnt == 0)
                                    break;
                                // This is the start of the segment after the last shared '/'; a -1
                                // from the helper gives 0, and the partner is skipped.
                                int comPrefixDirIndex = commonPrefixAndDir.getValue() + 1;
                                if(comPrefixDirIndex < 1)
                                    continue;

                                // Worked case: '/users/amy/a.txt' and '/users/bob/a.txt' give
                                // prefix count 7, last shared '/' at 6, segment start 7, and a
                                // common suffix '/a.txt' of length 6.
                                int comSufixCnt = commonSuffix(currentItemPath, refItemPath);
                                if(comSufixCnt == 0)
                                    continue;

                                // Skips when the shared suffix holds no '/', meaning the last
                                // segments differ, or when prefix and suffix together exceed
                                // either path's length and so overlap.
                                if(currentItemPath.indexOf('/', currentItemPath.length() - comSufixCnt) < 0
                                        || currentItemPath.length() + 1 <= comPrefixCnt + comSufixCnt
                                        || refItemPath.length() + 1 <= comPrefixCnt + comSufixCnt
                                )
                                    continue;

                                // In the example the suffix's first '/' sits at 10 in both paths,
                                // leaving deltas 'amy' and 'bob'; a delta holding '/' means more
                                // than one folder differs.
                                int comSufixDirIndexCurrString = currentItemPath.indexOf('/', currentItemPath.length() - comSufixCnt);
                                int comSufixDirIndexRefString = refItemPath.indexOf('/', refItemPath.length() - comSufixCnt);
                                //check if there are any folder in delta string
                                String currentDeltaString = currentItemPath.substring(comPrefixDirIndex, comSufixDirIndexCurrString);
                                String refDeltaString = refItemPath.substring(comPrefixDirIndex, comSufixDirIndexRefString);
                                if(currentDeltaString.contains("/") || refDeltaString.contains("/"))
                                    continue;
                                String groupedPath = currentItemPath.substring(0, comPrefixDirIndex) + "*" + currentItemPath.substring(comSufixDirIndexCurrString);
                                pathMapping.put(groupedPath, currentItem);
                                pathMapping.put(groupedPath, referenceItem);
                                fuzzyGroupIndexSet.add(referenceItemIndex);
                                fuzzyGroupIndexSet.add(primaryIndex);
                                // If the current path was first stored as an exact match, those
                                // items move under the fuzzy key so they are not listed under
                                // both.
                                if(cItemPerfectMatchFound){
                                    cItemPerfectMatchFound = false;
                                    Collection<V> perfectMatchItems = pathMapping.asMap().remove(currentItemPath);
                                    pathMapping.putAll(groupedPath, perfectMatchItems);
                                }
                                // The primary keeps scanning after a match, so it can join several
                                // partners, each under the key built for that pair.
                                cItemFuzzyMatchFound = true;
                            }
                        }
                    }
                    // An unpaired /users path is deferred to phase 2; any other unpaired path
                    // becomes its own key.
                    if(!cItemFuzzyMatchFound && !cItemPerfectMatchFound){
                        if(currentItemPath.startsWith("/users")){
                             secondStageProcessingList.add(currentItem);
                        }else {
                            pathMapping.put(currentItemPath, currentItem);
                            perfectMatchIndexset.add(primaryIndex);
                        }
                    }
                } else {
                    // Non-'//' paths with fewer than three separators are never fuzzy-grouped.
                    pathMapping.put(currentItemPath, currentItem);
                    perfectMatchIndexset.add(primaryIndex);
                }
            }
        }

        return secondStageProcessingList;
    }

    /**
     * Captures the path up to and including the first folder under AppData/Local, LocalLow or
     * Roaming, ignoring case, e.g. '/users/bob/appdata/roaming/vendor/' from
     * '/users/bob/appdata/roaming/vendor/x/y.dat'.
     */
    private static final Pattern APPDATA_REGEX = Pattern.compile("(?<groupSearchString>/Users/(?<userId>[^/]*)/AppData/(Local|LocalLow|Roaming)/(?<groupDir>[^/]*)/)(.*)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Further grouping as fuzzy group for files under "users"
     *
     * Note: everything below the first level folder under /users/x/appdata/(Local|LocalLow|Roaming) is collapsed into *,
     *       except for (temp, programs) where the second level folder is kept as well.
     */
    private <V> void applyPhase2Grouping(List<V> secondStageProcessingList, Function<V, String> toStringTransformer, Multimap<String, V> pathMapping) {
        // Only paired positions need marking, since an unpaired item is placed as soon as it is
        // reached as primary.
        Set<Integer> fuzzyGroupIndexSet = new HashSet<>();

        for (int primaryIndex = 0; primaryIndex < secondStageProcessingList.size(); primaryIndex++) {
            if(fuzzyGroupIndexSet.contains(primaryIndex))
                continue;
            var cItemFuzzyMatchFound = false;
            V currentItem = secondStageProcessingList.get(primaryIndex);
            String currentItemPath = toStringTransformer.apply(currentItem);
            // A path that does not match, such as a file sitting directly in a Local folder, falls
            // through and is stored under its own path.
            Matcher matcher = APPDATA_REGEX.matcher(currentItemPath);
            if(matcher.matches()){
                var groupDir = matcher.group("groupDir");
                var groupSearchString = matcher.group("groupSearchString");

                boolean skip = false;
                //temp and programs can hold arbitrary folders, so one more level is kept : 2 level collapse
                if(groupDir.equalsIgnoreCase("temp") || groupDir.equalsIgnoreCase("programs")){
                    // For temp or programs one more folder is appended:
                    // '/users/bob/appdata/local/temp/abc/x.tmp' gives
                    // '/users/bob/appdata/local/temp/abc/'. A file directly in temp has no further
                    // '/', so it is skipped and stays alone.
                    int nextDirAdvPosition = currentItemPath.substring(groupSearchString.length()).indexOf('/');
                    if(nextDirAdvPosition > 0)
                    groupSearchString +=  currentItemPath.substring(groupSearchString.length(), groupSearchString.length() + nextDirAdvPosition + 1);
                    else
                        skip = true;
                }
                if(!skip) {
                    // Sorted order keeps items that share groupSearchString adjacent, so the scan
                    // stops at the first non-match; startsWith compares case-sensitively even
                    // though the pattern ignores case.
                    for (int j = primaryIndex + 1; j < secondStageProcessingList.size(); j++) {
                        if(fuzzyGroupIndexSet.contains(j))
                            continue;

                        V referenceItem = secondStageProcessingList.get(j);
                        String refItemPath = toStringTransformer.apply(referenceItem);
                        if (!refItemPath.startsWith(groupSearchString))
                            break;
                        pathMapping.put(groupSearchString + "*", currentItem);
                        pathMapping.put(groupSearchString + "*", referenceItem);
                        fuzzyGroupIndexSet.add(j);
                        fuzzyGroupIndexSet.add(primaryIndex);
                        cItemFuzzyMatchFound = true;
                    }
                }
            }
            // An item that matched no later neighbour keeps its full path as key.
            if(!cItemFuzzyMatchFound){
                pathMapping.put(currentItemPath, currentItem);
            }
        }
    }

    /**
     * Returns the common prefix length and the index of the last '/' inside it, but counts '/'
     * only from index 2 on. So '/x/a.txt' and '/y/a.txt' give (1, -1), and a shorter string of at
     * most two characters gives (length, -1).
     */
    private Pair<Integer, Integer> findCommonPrefixAndLastDir(String text1, String text2) {
        int index = -1;
        int n = Math.min(text1.length(), text2.length());

        // check whether we have enough character to compare
        if(n > 2) {
            if(text1.charAt(0) != text2.charAt(0))
                return new Pair<>(0, index);
            if(text1.charAt(1) != text2.charAt(1))
                return new Pair<>(1, index);
        }

        for (Integer i = 2; i < n; i++) {
            if (text1.charAt(i) != text2.charAt(i)) {
                return new Pair<>(i, index);
            }

            if (text1.charAt(i) == '/') {
                index = i;
            }
        }
        return new Pair<>(n, index);
    }

    /**
     * Find how many characters from suffix are common
     */
    private int commonSuffix(String text1, String text2) {
        // Counts equal characters from the ends, e.g. 'x/a.txt' and 'y/a.txt' give 6; if one
        // string ends the other, it returns the shorter length.
        int text1_length = text1.length();
        int text2_length = text2.length();

        int n = Math.min(text1_length, text2_length);
        for (int i = 1; i <= n; i++) {
            if (text1.charAt(text1_length - i) != text2.charAt(text2_length - i))
                return i - 1;
        }
        return n;
    }

    /**
     * Sort the input list
     */
    private <V> List<V> sortInput(List<V> inputList, Function<V, String> toStringTransformer) {
        // When both paths are longer than one character, those starting with '/' come first;
        // otherwise plain String order decides.
        List<V> outputList = inputList.stream()
                .sorted((o1, o2) -> {
                    String _path1 = toStringTransformer.apply(o1);
                    String _path2 = toStringTransformer.apply(o2);

                    if(_path1.length() > 1 && _path2.length() > 1){
                        if (_path1.charAt(0) != '/' && _path2.charAt(0) == '/')
                            return 1;
                        if (_path1.charAt(0) == '/' && _path2.charAt(0) != '/')
                            return -1;
                    }

                    return _path1.compareTo(_path2);
                })
                .collect(Collectors.toList());
        return outputList;
    }

    public static String mapKeyToItemName(String key, String referenceName) {
        int indexOfAstrix = key.indexOf('*');
        if(indexOfAstrix <= 0){
            return referenceName.substring(0, key.length());
        }else {
            int indexAfterAstrix = key.length() - indexOfAstrix - 1;
            return referenceName.substring(0, indexOfAstrix)
                    + "*"
                    + referenceName.substring(referenceName.length() - indexAfterAstrix);
        }
    }

}
