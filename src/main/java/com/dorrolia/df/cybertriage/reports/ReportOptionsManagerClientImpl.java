/*
 * Client-side report options that fetch header details and the logo over HTTPS from the server's
 * report-options resource, and keep examiner name and email in the local runtime config. The base
 * REST client supplies the resource target built from the URL template, host and port, and each
 * request adds the stored REST API key header. On reads, the local examiner values replace the
 * server's. Updates write only those two fields locally and then persist the config. Any failure
 * of a remote call is logged and rethrown as a 500 AppException.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.collect.ImmutableSet;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportOptionsManagerClientImpl extends AbstractRESTApiClient implements ReportOptionsManager {

    private final static Logger LOGGER = LoggerFactory.getLogger(ReportOptionsManagerClientImpl.class);
    private final static String urlTemplate = "https://%s:%s/api/report-options";
    private final String reportHeaderDetailsAction = "header-details";
    private final String reportCustomLogoAction = "custom-logo";

    ReportOptionsManagerClientImpl() {
        super(urlTemplate);
    }

    ReportOptionsManagerClientImpl(String serverHost, String portNo) {
        super(urlTemplate, serverHost, portNo);
    }

    @Override
    public HeaderDetails getHeaderDetails() throws AppException {

        try {
            HeaderDetails result = getResourceTarget().path(reportHeaderDetailsAction)
                    .request("application/json")
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(HeaderDetails.class);

            String examinerName = LocalRuntimeConfigMgr.getRuntimeConfig().getReportExaminerName();
            String examinerEmail = LocalRuntimeConfigMgr.getRuntimeConfig().getReportExaminerEmail();

            // If either local value is non-blank, both replace the server's values, so a blank one
            // also overwrites; e.g. a local name with an empty email leaves the result with that
            // empty email.
            if (!StringUtils.isBlank(examinerName) || !StringUtils.isBlank(examinerEmail)) {
                result.setExaminerName(examinerName);
                result.setExaminerEmail(examinerEmail);
            }

            return result;
        } catch (Throwable ex) {
            LOGGER.error("Error :: report header details. ", ex);
            throw new AppException(500, "Error invoking report header details API", ex);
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
        // Only the two examiner properties are checked, since they are the only fields this method
        // stores.
        Set<ConstraintViolation<HeaderDetails>> nameViolations = validator.validateProperty(headerDetails, "examinerName", new Class<?>[0]);
        Set<ConstraintViolation<HeaderDetails>> emailViolations = validator.validateProperty(headerDetails, "examinerEmail", new Class<?>[0]);
        Set<ConstraintViolation<HeaderDetails>> violations = ImmutableSet.<ConstraintViolation<HeaderDetails>>builder()
                .addAll(nameViolations)
                .addAll(emailViolations)
                .build();
        if (!violations.isEmpty()) {
            String message = "";
            // Every violation is logged, but the exception carries only the last message; the
            // immutable set keeps insertion order, so email violations come after name ones.
            for (ConstraintViolation<HeaderDetails> violation : violations) {
                message = violation.getMessage();
                LOGGER.warn("updateHeaderDetails: input fails validation: " + violation.getMessage());
            }
            throw new AppException(400, "Header details not valid: " + message);
        }

        LocalRuntimeConfigMgr.getRuntimeConfig()
                .setReportExaminerName(headerDetails.getExaminerName());
        LocalRuntimeConfigMgr.getRuntimeConfig()
                .setReportExaminerEmail(headerDetails.getExaminerEmail());

        LocalRuntimeConfigMgr.persistConfig();

    }

    @Override
    public void updateCustomLogo(BufferedImage imageToUpload) throws AppException {
    }

    @Override
    public InputStream getCustomLogo() throws AppException {
        try {
            // The response body comes back as a raw stream, which the caller has to read and
            // close.
            InputStream inputStream = getResourceTarget().path(reportCustomLogoAction)
                    .request("application/json")
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(InputStream.class);

            return inputStream;
        } catch (Throwable ex) {
            LOGGER.error("Error :: report custom logo. ", ex);
            throw new AppException(500, "Error invoking report custom logo API", ex);
        }
    }
}
