package com.dorrolia.df.cybertriage.core.items.type;

/**
 * "End of pipeline" message for the aggregator phase.
 *
 */
public class ThreatPipelineFlag implements ThreatPipelineEntry {
    /**
     * This is fixed at construction. Any Type is accepted without checks, including THREAT_ITEM.
     */
    private final Type type;
    
    public ThreatPipelineFlag(Type type) {
        this.type = type;
    }

    @Override
    public Type getPipelineEntryType() {
        return type;
    }

}
