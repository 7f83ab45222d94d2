/*
 * Holds a domain name and a free-form comment, with Jackson-annotated accessors for JSON binding.
 * The no-argument constructor lets a deserializer create an instance and fill it through the
 * setters.
 */
package com.dorrolia.df.cybertriage.core.threatintel;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.hibernate.validator.constraints.NotEmpty;

public class DynamicDNSEntry {

    /**
     * A null or empty domain name is rejected only when a validator is run on the object; the
     * constructor and setter accept any value.
     */
    @NotEmpty
    private String domainName;

    private String comment;

    public DynamicDNSEntry() {
    }

    public DynamicDNSEntry(String domainName, String comment) {
        this.domainName = domainName;
        this.comment = comment;
    }
    @JsonProperty
    public final String getDomainName() {
        return domainName;
    }

    @JsonProperty
    public final void setDomainName(String domainName) {
        this.domainName = domainName;
    }


    @JsonProperty
    public final String getComment() {
        return comment;
    }

    @JsonProperty
    public void setComment(String comment) {
        this.comment = comment;
    }

}
