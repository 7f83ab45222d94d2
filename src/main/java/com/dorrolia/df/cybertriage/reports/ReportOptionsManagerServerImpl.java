/*
 * Server-side report options, exposed as a JAX-RS resource under /api/report-options. The
 * header-details and custom-logo reads are @Authenticator GET endpoints matching the paths the
 * client implementation calls. Company name and the custom-header flag are name/value rows in the
 * system database via CTReportOptionsTable, while examiner name and email live in the local
 * runtime config, so reads merge both sources and updates write both. The logo is kept in the same
 * options table as Base64 text of PNG bytes and decoded back to a byte stream on read.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.db.CTReportOptionsTable;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.options.ReportOptionsFieldName;
import com.codahale.metrics.annotation.Timed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces(MediaType.APPLICATION_JSON)
@Path("/api/report-options")
public class ReportOptionsManagerServerImpl implements ReportOptionsManager {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(ReportOptionsManagerServerImpl.class);
    /**
     * Obtained once per instance from the core database provider and used by every table read and
     * write here.
     */
    private final DBProvider systemDbProvider = CoreDatabaseProvider.get().getSystemDdProvider();
    
    @Override
    @Authenticator
    @GET
    @Timed
    @Path("header-details")
    public HeaderDetails getHeaderDetails() throws AppException {
        try {
            HeaderDetails headerDetails = CTReportOptionsTable.getHeaderDetails(systemDbProvider);
            String examinerName = LocalRuntimeConfigMgr.getRuntimeConfig().getReportExaminerName();
            // Examiner fields always come from the runtime config, overwriting whatever the table
            // returned, even when they are blank.
            headerDetails.setExaminerName(examinerName);
            String examinerEmail = LocalRuntimeConfigMgr.getRuntimeConfig().getReportExaminerEmail();
            headerDetails.setExaminerEmail(examinerEmail);
            return headerDetails;
        } catch (TskCoreException tce) {
            LOGGER.error("Error getting report header details", tce);
            throw new AppException(500, "Error getting report header details");
        }
    }
    
    @Override
    public void updateHeaderDetails(HeaderDetails headerDetails) throws AppException {
        if (headerDetails == null) {
            LOGGER.warn("input to updateHeaderDetails is null");
            throw new AppException(400, "Error getting updating header details");
        }
        
        // Validate input and reject header details that do not adhere to constraints
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        // The whole bean is validated here, unlike in the client, because this method also stores
        // the company name and header flag.
        Set<ConstraintViolation<HeaderDetails>> violations = validator.validate(headerDetails, new Class<?>[0]);
        if (!violations.isEmpty()) {
            String message = "";
            // Only the last violation's message reaches the exception; the order of this set is up
            // to the validator.
            for (ConstraintViolation<HeaderDetails> violation : violations) {
                message = violation.getMessage();
                LOGGER.warn("updateHeaderDetails: input fails validation: " + violation.getMessage());
            }
            throw new AppException(400, "Header details not valid: " + message);
        }
        try {
            // Option values are strings, so the flag is stored as the text true or false.
            CTReportOptionsTable.updateOption(
                    systemDbProvider,
                    ReportOptionsFieldName.USE_CUSTOM_HEADER,
                    headerDetails.isIncludeCustomHeaderDetails()?"true":"false");
            CTReportOptionsTable.updateOption(
                    systemDbProvider,
                    ReportOptionsFieldName.COMPANY_NAME,
                    headerDetails.getCompanyName());
            
            // Config changes come after both table writes, so a TskCoreException from either write
            // leaves the examiner fields and the saved config untouched.
            LocalRuntimeConfigMgr.getRuntimeConfig().setReportExaminerName(headerDetails.getExaminerName());
            LocalRuntimeConfigMgr.getRuntimeConfig().setReportExaminerEmail(headerDetails.getExaminerEmail());

            LocalRuntimeConfigMgr.persistConfig();
        } catch (TskCoreException tce) {
            LOGGER.error("Error getting updating header details", tce);
            throw new AppException(500, "Error getting updating header details");
        }
    }

    @Override
    public void updateCustomLogo(BufferedImage imageToUpload) throws AppException {
        try {
            // this helps encode the file as a string when inserted to database
            try ( ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // ImageIO.write throws IllegalArgumentException for a null image, which the outer
                // catch turns into a 500 like any other failure.
                ImageIO.write(imageToUpload, "png", baos);
                byte[] bytes = baos.toByteArray();
                // Base64 turns the PNG bytes into text for the string-valued option; e.g. every 3
                // bytes become 4 characters.
                String encodedString = Base64.getEncoder().encodeToString(bytes);
                CTReportOptionsTable.updateOption(
                        systemDbProvider,
                        ReportOptionsFieldName.LOGO,
                        encodedString);
            }
        } catch (Exception e) {
            LOGGER.error("Error getting updating custom logo", e);
            throw new AppException(500, "Error getting updating custom logo");
        }
    }    
    
    @Override
    @Authenticator
    @GET
    @Timed
    @Path("custom-logo")
    public InputStream getCustomLogo() throws AppException {
        final String selectLogoQuery = String.format("SELECT name, value FROM ct_report_options WHERE name IN ('%s')" ,
                ReportOptionsFieldName.LOGO.getKey());
        try {
            String encodedString = systemDbProvider.executeQueryString(selectLogoQuery, (rs) -> {
                String logoValue = "";
                // If several rows match, the last one read wins; if none match, the empty default
                // is kept.
                while (rs.next()) {
                    String key = rs.getString(1);
                    String value = rs.getString(2);
                    if (key.equals(ReportOptionsFieldName.LOGO.getKey())) {
                        logoValue = value;
                    }
                }
                return logoValue;
            });
            // An empty value decodes to zero bytes, so a missing logo yields an empty stream, not
            // an error; text that is not valid Base64 throws IllegalArgumentException and is
            // reported as a 500.
            byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
            InputStream inputStream = new ByteArrayInputStream(decodedBytes);
            return inputStream;
        } catch (Exception e) {
            LOGGER.error("Error getting custom logo", e);
            throw new AppException(500, "Error getting custom logo");
        } 
    }
}
