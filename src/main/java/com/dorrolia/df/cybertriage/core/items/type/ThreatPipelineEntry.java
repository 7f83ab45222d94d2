package com.dorrolia.df.cybertriage.core.items.type;

/**
 * "End of pipeline"flag for inserting into the threat data pipeline.
 *
 */
public interface ThreatPipelineEntry {
    /** Common type names for threatPipeline entries */
    public static enum Type {
        /* End of input */
        PIPELINE_SIGNAL_EOI,
        /* End of pipeline */
        PIPELINE_SIGNAL_END_OF_PIPELINE,
        /* User aggregation signal */
        PIPELINE_SIGNAL_PROCESS_USERS,
        //All other ThreatItem instances
        THREAT_ITEM,
    }
    /**
     * Ordinary threat items keep this default. ThreatPipelineFlag overrides it to carry a signal
     * type.
     */
    default Type getPipelineEntryType() { return Type.THREAT_ITEM; }
}
