/*
 * Holds the optional custom header for reports: company name, examiner name and examiner email,
 * plus a flag that switches them on. Bean validation annotations forbid null in each text field,
 * cap each at 512 characters and require the email to have email format, but they only take effect
 * when a validator is run on the object. IncidentReportWriter places an instance in its template
 * context under "headerDetails". equals and hashCode use all four fields, so two instances match
 * only when the flag and every string match.
 */
package com.dorrolia.df.cybertriage.reports;

import java.util.Objects;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class HeaderDetails {
    /**
     * Starts false, so a new instance does not turn on the custom header until the flag is set.
     */
    private boolean includeCustomHeaderDetails = false;
    @NotNull
    @Size(min = 0, max = 512, message = "Company Name must be between 0 and 512 characters")
    private String companyName;
    
    @NotNull
    @Size(min = 0, max = 512, message = "Examiner Name must be between 0 and 512 characters")
    private String examinerName;
    
    @NotNull
    @Size(min = 0, max = 512, message = "Emainer Email must be between 0 and 512 characters")
    @Email(message = "Email should be valid")
    private String examinerEmail;

    public boolean isIncludeCustomHeaderDetails() {
        return includeCustomHeaderDetails;
    }

    public void setIncludeCustomHeaderDetails(boolean includeCustomHeaderDetails) {
        this.includeCustomHeaderDetails = includeCustomHeaderDetails;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getExaminerName() {
        return examinerName;
    }

    public void setExaminerName(String examinerName) {
        this.examinerName = examinerName;
    }

    public String getExaminerEmail() {
        return examinerEmail;
    }

    public void setExaminerEmail(String examinerEmail) {
        this.examinerEmail = examinerEmail;
    }

    @Override
    public int hashCode() {
        // Starts at 3 and folds in each field as 17 * hash + fieldHash; the flag adds 1 or 0 and
        // null strings add 0 through Objects.hashCode. It uses the same fields as equals, so equal
        // objects get equal hashes.
        int hash = 3;
        hash = 17 * hash + (this.includeCustomHeaderDetails ? 1 : 0);
        hash = 17 * hash + Objects.hashCode(this.companyName);
        hash = 17 * hash + Objects.hashCode(this.examinerName);
        hash = 17 * hash + Objects.hashCode(this.examinerEmail);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass is never
        // equal to a plain HeaderDetails.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HeaderDetails other = (HeaderDetails) obj;
        if (this.includeCustomHeaderDetails != other.includeCustomHeaderDetails) {
            return false;
        }
        if (!Objects.equals(this.companyName, other.companyName)) {
            return false;
        }
        if (!Objects.equals(this.examinerName, other.examinerName)) {
            return false;
        }
        if (!Objects.equals(this.examinerEmail, other.examinerEmail)) {
            return false;
        }
        return true;
    }
    
}
