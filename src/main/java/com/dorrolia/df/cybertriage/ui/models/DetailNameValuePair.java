/*
 * Holds one row of a detail view: a label and a value, each with a style class string, plus an
 * optional link URL or click action, a tooltip, a timeline jump target and a metadata flag with
 * index. Instances are made only through the nested Bldr, whose chained setters collect the
 * settings and whose bld() passes them all to the private constructor. bldTitleRow and bldBlankRow
 * call bld() and then set the title or blankRow flag on the new object, since the constructor
 * takes neither. Getters wrap the nullable value and link action in Optional, and
 * getResolvedStringValue turns the value into display text.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.util.Pair;

import javax.annotation.concurrent.Immutable;

@Immutable
public class DetailNameValuePair<T> {
    /**
     * Mutable builder whose setters return this so calls chain. Each bld() call creates a new pair
     * from the fields as they stand, so changing the builder afterwards does not alter pairs
     * already built.
     */
    public static class Bldr<T> {
        private String labelName = null;
        private String labelStyleClassName = "";
        private T value = null;
        private String valueStyleClassName = "";
        private LinkAction linkAction = null;
        private String linkURL = null;
        private String tipText = null;
        /**
         * Defaults to true, so an action set through linkAction(action) counts as enabled unless
         * the boolean overload turns it off.
         */
        private Boolean linkActionEnabled = true;
        private boolean viewInTimeline = false;
        private long epochMillis = 0L;
        private ThreatItem timelineThreatItem = null;
        private boolean metadata = false;
        private int metadataIndex = 0;
        
        public Bldr() {}

        /**
         * Initialize a Bldr with a name value pair (no link)
         * @param name - label
         * @param value - value
         */
        public Bldr(String name, T value) {
            this.labelName = name;
            this.value = value;            
        }
                
        /**
         * Also sets the metadata flag and index that the other constructors leave at false and 0.
         */
        public Bldr(String name, T value, boolean hasMetadata, int index) {
            this.labelName = name;
            this.value = value;  
            this.metadata = hasMetadata;
            this.metadataIndex = index;
        }

        /**
         * Name associated with the value to display in UI
         */
        public Bldr<T> labelName(String name) {
            this.labelName = name;
            return this;
        }

        /**
         * String of style names associated with label (e.g. css styles)
         */
        public Bldr<T> labelStyleClassName(String styleName) {
            this.labelStyleClassName = styleName;
            return this;
        }

        /**
         * Value to display in UI
         */
        public Bldr<T> value(T value) {
            this.value = value;
            return this;
        }

        /**
         * String of style names associated with value (e.g. css styles)
         */
        public Bldr<T> valueStyleClassName(String styleName) {
            this.valueStyleClassName = styleName;
            return this;
        }
        
        /**
         * Value to display in UI that is defined as a URL link
         */
        public Bldr<T> linkURL(String link) {
            this.linkURL = link;
            return this;
        }
        
        /**
         * Provide an Action to execute when the displayed value is clicked on
         */
        public Bldr<T> linkAction(LinkAction action) {
            this.linkAction = action;
            return this;
        }
        
        /**
         * Sets the index but leaves the metadata flag as it was, so isMetadata() stays false
         * unless it was set through the four-argument constructor.
         */
        public Bldr<T> linkAction(LinkAction action, int index) {
            this.linkAction = action;
            this.metadataIndex = index;
            return this;
        }
        
        public Bldr<T> linkAction(LinkAction action, boolean linkActionEnabled) {
            this.linkAction = action;
            // Only ever assigned from a primitive here, so the Boolean is never null when bld()
            // unboxes it for the constructor.
            this.linkActionEnabled = Boolean.valueOf(linkActionEnabled);
            return this;
        }
        
        
        /**
         * When hovering over, then display this text. Default is no tooltip.
         */
        public Bldr<T> tipText(String displayValue) {
            this.tipText = displayValue;
            return this;
        }
        
        /**
         * A null date leaves all three timeline fields unchanged. Otherwise the row is marked for
         * timeline viewing, and the instant is kept as epoch milliseconds; for example, one second
         * after 1970-01-01T00:00Z in any zone gives 1000.
         */
        public Bldr<T> viewInTimeline(ZonedDateTime selectedDate, ThreatItem tItem) {
            if (Objects.nonNull(selectedDate)) {
                this.viewInTimeline = true;
                this.epochMillis = selectedDate.toInstant().toEpochMilli();
                this.timelineThreatItem = tItem;
            }
            return this;
        }
        
        /**
         * Unlike the date overload, this always turns timeline viewing on, including when
         * epochMillis is 0.
         */
        public Bldr<T> viewInTimeline(long epochMillis, ThreatItem tItem) {
                this.viewInTimeline = true;
                this.epochMillis = epochMillis;
                this.timelineThreatItem = tItem;
            return this;
        }
        
        /**
         * Define a row that is being used as a title
         */
        public DetailNameValuePair<T> bldTitleRow(String name) {
            // The name is written into the builder itself, so later bld() calls on the same
            // builder keep this label.
            this.labelName = name;
            final DetailNameValuePair<T> item = this.bld();
            // Set after construction because the constructor has no title parameter, which is why
            // the field is not final.
            item.title = true;
            return item;
        }

        public DetailNameValuePair<T> bld() {
            return new DetailNameValuePair<>(labelName, labelStyleClassName, value, valueStyleClassName,
                linkActionEnabled, linkURL, tipText, viewInTimeline, epochMillis, timelineThreatItem,
                linkAction, metadata, metadataIndex);
        }
        
        public DetailNameValuePair<T> bldBlankRow() {
            // Like bldTitleRow, this leaves the builder's label as the empty string for any later
            // builds.
            labelName = "";
            final DetailNameValuePair<T> item = this.bld();
            item.blankRow = true;
            return item;
        }
    }
    
    public enum LinkAction {
        EXPORT_FILE,
        COLLECT_FILE_CONTENT,
        SHOW_EVENT_DETAILS,
        JUMP_TO_FILE_TBL,
        BROWSE_URL;
    }
    
    public enum ActionMetadata {
        URL,
        WINDOWS_EVENT,
        CTITEM;
    }
    
    private final String name;
    private final String nameStyleClass;

    private final T value;
    private final String valueStyleClass;

    private final LinkAction linkAction;
    private final boolean linkActionEnabled;
    private final String linkURL;
    private final String tipText;
    /**
     * Non-final so the builder can set title and blankRow after construction; both stay false for
     * rows from plain bld().
     */
    private boolean title = false;
    private boolean blankRow = false;
    
    
    //information required for any methods to have timeline view features
    private boolean viewInTimeline = false;
    private long epochMillis = 0L;
    
    //item associated with the jump to timeline
    private ThreatItem timelineThreatItem = null;
    
    private final boolean metadata;
    private final int metadataIndex;

    private DetailNameValuePair(String name,
            String nameStyleClass,
            T value,
            String valueStyleClass,
            boolean linkActionEnabled,
            String linkURL,
            String tipText,
            boolean viewInTimeline,
            long epochMillis,
            ThreatItem timelineThreatItem,
            LinkAction linkAction,
            boolean metadata,
            int index) {
        this.name = name;
        this.nameStyleClass = nameStyleClass;
        this.value = value;
        this.valueStyleClass = valueStyleClass;
        this.linkActionEnabled = linkActionEnabled;
        this.linkURL = linkURL;
        this.tipText = tipText;
        this.viewInTimeline = viewInTimeline;
        this.epochMillis = epochMillis;
        this.timelineThreatItem = timelineThreatItem;
        this.linkAction = linkAction;
        this.metadata = metadata;
        this.metadataIndex = index;
    }

    public String getNameStyleClass() {
        return nameStyleClass;
    }

    public String getValueStyleClass() {
        return valueStyleClass;
    }

    public String getName() {
        return name;
    }

    public Optional<T> getValue() {
        return Optional.ofNullable(value);
    }

    /**
     * Depends only on linkURL. A row that carries only a LinkAction reports false here.
     */
    public boolean isLink() {
        return linkURL != null;
    }
    
    public Optional<LinkAction> getLinkAction() {
        return Optional.ofNullable(linkAction);
    }
       
    public boolean isViewInTimeline() {
        return viewInTimeline;
    }
    
    public long getEpochMillis() {
        return epochMillis;
    }

    public ThreatItem getTimelineThreatItem() {
        return timelineThreatItem;
    }

    public boolean isMetadata() {
        return metadata;
    }
    
    public int getMetadataIndex() {
        return metadataIndex;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public String getTipText() {
        return tipText;
    }

    public boolean isLinkActionEnabled() {
        return linkActionEnabled;
    }

    public boolean isTitle() {
        return title;
    }

    public boolean isBlankRow() {
        return blankRow;
    }

    /**
     * Returns "" when there is no value. A Supplier value is called on every invocation and is
     * treated as yielding a Pair<String, String> whose key is the text; a supplier yielding
     * anything else throws ClassCastException when the key is read. Any other value uses its
     * toString().
     */
    public String getResolvedStringValue() {
        if (getValue().isPresent()) {
            if (getValue().get() instanceof Supplier) {
                Supplier<Pair<String, String>> strSupplier;
                strSupplier = (Supplier<Pair<String, String>>) getValue().get();
                return strSupplier.get().getKey();
            } else {
                return getValue().get().toString();
            }
        }

        return "";
    }
}
