/*
 * Holds one immutable error note that belongs to no collection. It is built only through its
 * Builder, which has no required fields, so build never throws. Unlike SessionErrorRecord, it has
 * no Jackson constructor and no display filter, and its note text is the description alone,
 * without the title.
 */
package com.dorrolia.df.cybertriage.core.error;

import com.dorrolia.df.cybertriage.core.datamodel.Note;

import java.time.Instant;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Immutable
@ThreadSafe
public class SystemErrorRecord implements Note {

    private final String title;
    private final String description;
    private final long timeStamp;
    private final ErrorSeverity severity;
    private final String stackTrace;

    private SystemErrorRecord(Builder builder) {
        this.title = builder.title;
        this.description = builder.description;
        this.stackTrace = builder.stackTrace;
        this.severity = builder.severity;
        this.timeStamp = builder.timeStamp;
    }

    @Override
    public String getText() {
        // The title is kept separately and is not part of the text, so an empty description gives
        // an empty note text.
        return description;
    }

    @Override
    public long getTimestamp() {
        return timeStamp;
    }

    @Override
    public String getSeverityString() {
        // Returns the enum constant name, such as "CRITICAL".
        return severity.toString();
    }

    public ErrorSeverity getSeverity() {
        return severity;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isError() {
        return true;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public static class Builder {

        /**
         * Defaults mirror SessionErrorRecord.Builder: a CRITICAL "Internal Error" with empty
         * description and stack trace.
         */
        private String title = "Internal Error";
        private String description = "";
        /**
         * Epoch milliseconds, as SessionErrorRecord.Builder uses. Values passed to
         * atTime should use milliseconds to match this default.
         */
        private long timeStamp = Instant.now().toEpochMilli();
        private ErrorSeverity severity = ErrorSeverity.CRITICAL;
        private String stackTrace = "";

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder atTime(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder withSeverity(ErrorSeverity severity) {
            this.severity = severity;
            return this;
        }

        public Builder withStackTrace(Throwable ex) {
            // Stores the printed trace text, causes included, so the record keeps no reference to
            // the Throwable.
            this.stackTrace = ExceptionUtils.getStackTrace(ex);
            return this;
        }

        public Builder withStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
            return this;
        }

        public SystemErrorRecord build() {
            return new SystemErrorRecord(this);
        }
    }

}
