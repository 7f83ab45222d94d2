/*
 * Keeps a running record of the earliest and latest event time seen for one process instance, and
 * of the instance id that produced each. Each call to updateActivityTimes may move either end, and
 * the getters return null until the first call.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import java.time.ZonedDateTime;

/**
 * Object to hold aggregate data for a process instance. It stores latest and earliest activity dates and instance ids.
 */
public class ProcessInstanceAggregateData {
    private ZonedDateTime latestActivityDate = null;
    private Long latestInstanceId = null;

    private ZonedDateTime earliestActivityDate = null;
    private Long earliestInstanceId = null;

    public ProcessInstanceAggregateData() {

    }

    /**
     * Strict isAfter and isBefore comparisons mean an event time equal to the current bound leaves
     * that bound's id unchanged. The first call sets both ends to the same time and id.
     */
    public void updateActivityTimes(ZonedDateTime eventTime, Long instanceId) {
        if (latestActivityDate == null || eventTime.isAfter(latestActivityDate)) {
            latestActivityDate = eventTime;
            latestInstanceId = instanceId;
        }

        if (earliestActivityDate == null || eventTime.isBefore(earliestActivityDate)) {
            earliestActivityDate = eventTime;
            earliestInstanceId = instanceId;
        }
    }

    public ZonedDateTime getLatestActivityDate() {
        return latestActivityDate;
    }

    public ZonedDateTime getEarliestActivityDate() {
        return earliestActivityDate;
    }

    public Long getLatestInstanceId() {
        return latestInstanceId;
    }

    public Long getEarliestInstanceId() {
        return earliestInstanceId;
    }

}
