package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Stores timeline event data associated with a threat item.
 *
 */
public class TimelineEvent {
    /**
     * This is converted to the user's preferred zone once, at construction. Later changes to that
     * preference do not affect existing events.
     */
    private final ZonedDateTime zTime;

    private final ThreatItem threatItem;
    
    private final String shortDescription;
    
    private final String threatType;
    
    private DateTimeFormatter dateFormatter = 
            DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private DateTimeFormatter timeFormatter = 
            DateTimeFormatter.ofPattern("HH:mm:ss z");

    /**
     * An event associated with a threat item on the timeline.
     * 
     * @param epochTime  epoch time in ms
     * @param item
     * @param shortDescription  takes this rather than the threat item in order to populate the timeline
     */
    public TimelineEvent(long epochTime, ThreatItem item, String shortDescription, String threatType) {
        // Epoch milliseconds are read as a UTC instant; for example, 0 is 1970-01-01T00:00Z. The
        // other constructor then moves it to the preferred zone.
        this(ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochTime), ZoneOffset.UTC),
                item, shortDescription, threatType);
    }

    public TimelineEvent(ZonedDateTime zTime, ThreatItem item, String shortDescription, String threatType) {
        // The instant is kept and only the zone changes. A null zTime throws here.
        this.zTime = zTime.withZoneSameInstant(TimestampUtil.getUserPreferredTimezone());
        this.threatItem = item;
        this.shortDescription = shortDescription;
        this.threatType = threatType;
    }

    /**
     * Get the raw timestamp for this event.
     * 
     * @return timestamp
     */
    public ZonedDateTime getZonedDateTime() {
        return zTime;
    }

    /**
     * Get the timestamp for this event in UTC.
     * 
     * @return 
     */
    public ZonedDateTime getZonedDateTimeUTC() {
        // This is the same instant, shown in UTC.
        return zTime.withZoneSameInstant(ZoneId.of("UTC"));
    }

    /**
     * The date associated with this event.
     * 
     * @return date 
     */
    public String getDate() {
        return dateFormatter.format(zTime);
    }

    /**
     * The time associated with this event. Includes time zone standard.
     * 
     * @return time
     */
    public String getTime() {
        // Formatted in the event's zone, for example "14:05:09 UTC" when that zone is UTC.
        return timeFormatter.format(zTime);
    }

    /**
     * Get a user-readable short description to use in the timeline.
     *
     * @return short description
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * Get a user-readable description of this event to use in a report of some
     * kind.
     *
     * @return description
     */
    public String getDescription() {
        // A null item or a blank item name gives an empty string.
        if (Objects.nonNull(threatItem) && StringUtils.isNotBlank(threatItem.getItemName())) {
            // Names of these three types are lower-cased for the timeline.
            if (threatItem instanceof CTStartupItems || threatItem instanceof CTProcessConfig ||
                threatItem instanceof CTScheduledTasks) {
                return threatItem.getItemName().toLowerCase();
            } else if (threatItem instanceof CTProcessInstance) {
                // This is the path, then a space and the arguments when they are present. A null
                // or empty Optional adds nothing.
                return ((CTProcessInstance) threatItem).getPath() + (Objects.nonNull(((CTProcessInstance)threatItem).getArguments()) && ((CTProcessInstance)threatItem).getArguments().isPresent()  ? " " + ((CTProcessInstance)threatItem).getArguments().get() : "");
            } else if (threatItem instanceof CTLogonSession) {
                return ((CTLogonSession) threatItem).getItemName(false);
            } else {
                return threatItem.getItemName();
            }
        } else {
            return "";
        }
    }

    /**
     * Return the type of threat associated with this event. The exact string is
     * determined by the calling method.
     *
     * @return
     */
    public String getThreatType() {
        return threatType;
    }

    /**
     * Get the ID of the threat item associated with this timeline event.
     * <em>-1</em> indicates that none exists.
     *
     * @return ID of the threat item associated with this timeline event
     */
    public long getThreatItemRID() {
        // When there is no item, -1 is returned.
        if (Objects.nonNull(threatItem)) {
            return threatItem.getRecordId();
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Only the exact same class matches, so a subclass instance is never equal.
        if (obj.getClass() != getClass()) {
            return false;
        }

        TimelineEvent rhs = (TimelineEvent) obj;
        // Items are compared by record ID, not by identity. ZonedDateTime equality also compares
        // zones, so the same instant built under different preferred zones is not equal.
        return new EqualsBuilder()
                .append(this.getThreatItemRID(), rhs.getThreatItemRID())
                .append(this.getZonedDateTime(), rhs.getZonedDateTime())
                .append(this.shortDescription, rhs.shortDescription)
                .append(this.threatType, rhs.threatType)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // This must use the same fields as equals.
        return new HashCodeBuilder(17, 37)
                .append(this.getThreatItemRID())
                .append(this.zTime)
                .append(this.shortDescription)
                .append(this.threatType).toHashCode();
    }

    @Override
    public String toString() {
        // This always prints UTC, whatever the preferred zone is.
        return this.getZonedDateTimeUTC().toString() + " " + getThreatItemRID()
                + " " + this.getDescription();
    }
}
