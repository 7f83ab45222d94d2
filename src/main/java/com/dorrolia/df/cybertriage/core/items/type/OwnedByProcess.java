/*
 * Resolves a threat item's PID to a cached process instance in the item's own collection and
 * formats it three ways. Each formatter falls back when no process is found: PID -1 gives "[Not
 * Running]", and any other PID, e.g. 42, gives "PID: 42 [Not Running] " with a trailing space.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.items.cache.CachedProcessInstanceItems;

import java.util.Optional;

/**
 * Interface for a threat item that can be correlated to a process with a PID.
 */
public interface OwnedByProcess extends ThreatItem {

    public long getPID();

    public default Optional<CTProcessInstance> getProcess() {
        return CachedProcessInstanceItems.get().getProcessByPID(getCollectionId(), getPID());
    }

    public default String getProcessNameOrPID() {
        return getProcess()
                .map(CTProcessInstance::getDisplayName)
                .orElse(getPID() == -1 ? "[Not Running]" : String.format("PID: %s [Not Running] ", String.valueOf(getPID())));
    }

    public default String getProcessPathNameOrNameOrPID() {
        return getProcess()
                .map((CTProcessInstance process) -> {
                    // A non-empty path wins over the display name, and for svchost.exe the
                    // arguments are appended, e.g. path "C:\Windows\System32\svchost.exe" with "-k
                    // netsvcs" gives "c:\windows\system32\svchost.exe -k netsvcs"; only found
                    // processes are lower-cased.
                    if (false == process.getPath().isEmpty()) {
                        String pathName = process.getPath();
                        if (process.getDisplayName().equalsIgnoreCase("svchost.exe")) {
                           Optional<String> arguments = process.getArguments();
                           if(arguments.isPresent()) {
                               pathName = pathName +  " " + arguments.get();
                           }
                        }
                        return pathName.toLowerCase();
                    }
                    return process.getDisplayName().toLowerCase();
                })
                .orElse(getPID() == -1? "[Not Running]" : String.format("PID: %s [Not Running] ", String.valueOf(getPID()))
        );
    }

    public default String getProcessNameAndPID() {
        return getProcess()
                .map((CTProcessInstance p) -> {
                    return String.format("%s ( PID: %d ) ", p.getDisplayName(), p.getPID());
                }
                )
                .orElse(getPID() == -1? "[Not Running]" : String.format("PID: %s [Not Running] ", String.valueOf(getPID())));
    }

}
