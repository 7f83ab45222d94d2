/*
 * Holds one immutable error note tied to a collection, with title, description, severity,
 * timestamp and stack trace text. New records come from Builder, whose build step insists on a
 * collection id, while Jackson uses the private annotated constructor and skips that check. Which
 * severities are shown is decided once at class load from the build type, and isLevelDisplayed
 * tests each record against that list.
 */
package com.dorrolia.df.cybertriage.core.error;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.datamodel.Note;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Immutable
@ThreadSafe
public class SessionErrorRecord implements Note {

    private static List<ErrorSeverity> DISPLAYED_ERROR_LEVELS;

    static {
        // Release builds list only CRITICAL and MAJOR, so WARNING, MINOR and UNKOWN records are
        // hidden there; other builds list every value.
        if (VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE) {
            // Only display major/ critical errors for release
            DISPLAYED_ERROR_LEVELS = Arrays.asList(ErrorSeverity.CRITICAL, ErrorSeverity.MAJOR);
        } else {
            DISPLAYED_ERROR_LEVELS = Arrays.asList(ErrorSeverity.values());
        }
    }

    private final String title;
    private final String description;
    private final long timestamp;
    private final ErrorSeverity severity;
    private final String stackTrace;


    private final Long collectionId;

    private SessionErrorRecord(Builder builder) {
        title = builder.title;
        description = builder.description;
        stackTrace = builder.stackTrace;
        collectionId = builder.collectionId;
        severity = builder.severity;
        timestamp = builder.timestamp;
    }

    @JsonCreator
    private SessionErrorRecord(@JsonProperty("title") String title,
                               @JsonProperty("description") String description,
                               @JsonProperty("stackTrace") String stackTrace,
                               @JsonProperty("collectionId") Long collectionId,
                               @JsonProperty("severity") ErrorSeverity severity,
                               @JsonProperty("timestamp") Long timestamp) {
        this.title = title;
        this.description = description;
        this.stackTrace = stackTrace;
        this.collectionId = collectionId;
        this.severity = severity;
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    @JsonIgnore
    public String getText() {
        // Appends the title after two spaces only when it is non-empty: description "Read failed"
        // with title "Parser" gives "Read failed  Parser", while an empty or null title gives just
        // "Read failed".
        return getDescription() + (StringUtils.isEmpty(title) ? "" : "  " + title);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    @JsonIgnore
    public boolean hasStackTrace() {
        // Builder records start with an empty stack trace, so those built without withStackTrace
        // report false.
        return !getStackTrace().isEmpty();
    }

    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    @JsonIgnore
    public boolean isError() {
        return true;
    }

    @Override
    @JsonIgnore
    public String getSeverityString() {
        return severity.toString();
    }

    public ErrorSeverity getSeverity() {
        return severity;
    }

    @JsonIgnore
    public boolean isLevelDisplayed() {
        // Compares enum constants by equality, so a record whose severity is null is never
        // displayed.
        return DISPLAYED_ERROR_LEVELS.contains(severity);
    }

    public static class Builder {

        private final Long collectionId;
        private String title = "Internal Error";
        private String description = "";
        /**
         * Taken when the Builder is created, not when build runs, so a Builder kept around stamps
         * the earlier time unless atTime overrides it.
         */
        private long timestamp = Instant.now().toEpochMilli();
        /**
         * Unless overridden, a record is a CRITICAL "Internal Error" with empty description and
         * stack trace, so it passes the release display filter.
         */
        private ErrorSeverity severity = ErrorSeverity.CRITICAL;
        private String stackTrace = "";

        public Builder(Long collectionId) {
            this.collectionId = collectionId;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withStackTrace(Throwable ex) {
            // Stores the printed trace text, causes included, rather than the Throwable itself.
            stackTrace = ExceptionUtils.getStackTrace(ex);
            return this;
        }

        public Builder withStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
            return this;
        }

        public Builder withSeverity(ErrorSeverity severity) {
            this.severity = severity;
            return this;
        }

        public Builder atTime(long timeStamp) {
            this.timestamp = timeStamp;
            return this;
        }

        public SessionErrorRecord build() {
            // A null collection id throws IllegalStateException with this message, so every built
            // record has a collection id.
            Preconditions.checkState(collectionId != null, "Collection id is required to create an error");
            return new SessionErrorRecord(this);
        }
    }

}
