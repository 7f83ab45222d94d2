/*
 * Keeps one logon-session row per record id and counts suspicious sessions split by direction.
 * getTableEntries runs each session through process before looking it up, so missing rows are
 * created first. It returns the rows in input order. The inbound and outbound counts filter the
 * current row snapshot by direction and by LIKELY_NOTABLE significance.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.ui.models.LogonSessionTableEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogonSessionItems implements ItemProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogonSessionItems.class);
    private final ConcurrentHashMap<Long, LogonSessionTableEntry> items = new ConcurrentHashMap<>(30000); // presized to avoid rehashing

    @Override
    public boolean process(ThreatItem item) {

        if (items.containsKey(item.getRecordId())) {
            final LogonSessionTableEntry tableEntry = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }
        // The cast matches canProcess; a new item that is not a CTLogonSession throws
        // ClassCastException.
        items.put(item.getRecordId(), LogonSessionTableEntry.getInstance((CTLogonSession) item));
        return true;
    }
    
    @Override
    public boolean canProcess(ThreatItem item
    ) {
        return item instanceof CTLogonSession;
    }

    @Override
    public List<LogonSessionTableEntry> getItems() {
        // Stream.toList gives an unmodifiable list, unlike the Collectors.toList lists the other
        // processors return.
        return items.values().stream().toList();
    }
    
    /**
     * Empty input gives an empty list; a session listed twice yields its row twice.
     */
    public List<LogonSessionTableEntry> getTableEntries( List<CTLogonSession> logonSessions) {
        final List<LogonSessionTableEntry> tableEntries = new ArrayList<>();
        for (final CTLogonSession logonSession : logonSessions) {
            // A known id reloads its row with this instance on the FX thread; an unknown id
            // creates the row.
            process(logonSession); // in case it's not here
            final LogonSessionTableEntry te = items.get(logonSession.getRecordId());
            if (Objects.nonNull(te)) {
                tableEntries.add(te);
            }
        }
        return tableEntries;
    }

    
    /**
     * A row whose direction is neither INCOMING nor OUTGOING, such as UNKNOWN, is counted by
     * neither method, so the two counts can sum to less than getSuspiciousItemCount.
     */
    public long getInboundSuspiciousItemCount(){
        
        return getItems().stream()
                .filter(i -> i.getDirection().get() == RelativeDirection.INCOMING 
                             && i.getScore().getSignificance() == Score.Significance.LIKELY_NOTABLE).count();
    }


    public long getOutboundSuspiciousItemCount(){
        return getItems().stream()
                .filter(i -> i.getDirection().get() == RelativeDirection.OUTGOING 
                    && i.getScore().getSignificance() == Score.Significance.LIKELY_NOTABLE).count();
    }
    
}
