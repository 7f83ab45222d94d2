/*
 * Default methods that build display strings and path sets from the optional action list returned
 * by getActions. Each method calls getActions once to check presence and again to read the list,
 * so results depend on both calls returning the same list. Absent actions always give an empty
 * string, an empty Optional or an empty set.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This is an interface for the object that has actions.
 * 
 */
public interface WithActions {
    /**
     * Get the actions associated with this object.
     * @return Actions associated with this object.
     */
    Optional<List<Action>> getActions();
    
    /**
     * Helper method to format the actions into a comma-separted string.
     * @return actions as comma-separated strings
     */
    default String getActionsAsString() {
        String actionsStr = "";

        if(getActions().isPresent()) {
            // Each action becomes its path with the arguments appended directly, with no
            // separator. For example, path "a.exe" and arguments "-x" give "a.exe-x".
            List<String> actionStrs =
                    getActions().get().stream()
                    .map(a -> {   String args = a.getArguments().isPresent() ? a.getArguments().get() : "";
                                   return a.getPath() + args; })
                    .collect(Collectors.toList());
            // Sorting before joining makes the output independent of list order.
            actionsStr =  actionStrs.stream().sorted().collect(Collectors.joining( "," ));
        }
        return actionsStr;
    }
    
    default String getDefaultActionPath() {
        String defaultPath = "";
        if(getActions().isPresent()) {
            // Uses case-sensitive String order, where uppercase sorts before lowercase.
            // getDefaultAction compares ignoring case, so for paths "a" and "B" this returns "B"
            // while getDefaultAction picks the action with "a".
            defaultPath = getActions().get().stream()
                .map(act -> act.getPath())
                .sorted()
                .findFirst()
                .orElse("");
        }
        return defaultPath;
    }
    
    default Optional<Action> getDefaultAction() {
        Optional<Action> defaultAction = Optional.empty();
        if(getActions().isPresent()) {
            defaultAction = getActions().get().stream()
                    .sorted((a1, a2) -> a1.getPath().compareToIgnoreCase(a2.getPath()))
                    .findFirst();
        }
        return defaultAction;
    }
    
    default Set<String> getActionPathSet() {
        if( getActions().isPresent()) {
            // Execute paths arrive lowercased while transfer paths keep their case. "C:\X" used
            // for both an execute and a transfer action therefore yields two entries, "c:\x" and
            // "C:\X".
            Set<String> pathSet = getExecuteActionPathSet();
            pathSet.addAll(getTransferActionPathSet());
            return pathSet;
        } else {
            return Collections.emptySet();
        }
    }
    
    default Set<String> getExecuteActionPathSet() {
        if( getActions().isPresent()) {
            // Only EXECUTE actions with a non-null, non-empty path count. Lowercasing merges paths
            // that differ only in case into one entry.
            Set<String> execPathSet = 
                    getActions().get().stream()
                    .filter(action ->   (action.getActionType() == Action.ActionType.EXECUTE) &&
                                        (action.getPath() != null) && !action.getPath().isEmpty())
                    .map(action -> action.getPath().toLowerCase())
                    .sorted((s1, s2) -> s1.compareToIgnoreCase(s2))
                    .collect(Collectors.toSet());
            return execPathSet;
        }
        else 
            return Collections.emptySet();
    }
    
    default Set<String> getTransferActionPathSet() {
        if( getActions().isPresent()) {
            Set<String> xferPathSet = new HashSet<>();
            // A TRANSFER action can add up to three entries: its source, destination and temp
            // paths, each skipped when absent or blank and kept in its original case.
            getActions().get().stream()
                    .filter(action ->  (action.getActionType() == Action.ActionType.TRANSFER))
                    .forEach(action -> {
                        if(   action.getSourcePath().isPresent() 
                           && StringUtils.isNotBlank(action.getSourcePath().get())) {
                            xferPathSet.add(action.getSourcePath().get());
                        }
                        if(   action.getDestinationPath().isPresent()
                           && StringUtils.isNotBlank(action.getDestinationPath().get())) {
                            xferPathSet.add(action.getDestinationPath().get());
                        }
                        if(   action.getTempPath().isPresent()
                           && StringUtils.isNotBlank(action.getTempPath().get())) {
                            xferPathSet.add(action.getTempPath().get());
                        }
                    });
            return xferPathSet;
        }
        else 
            return Collections.emptySet();
    }
        
}
