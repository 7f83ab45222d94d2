/*
 * Starts an executable under another user's identity through a native method that returns a JSON
 * string. Jackson then binds that string to a ProcessLaunch. When parsing fails, the caller still
 * gets a ProcessLaunch describing the parse error, not an exception.
 */
package com.dorrolia.df.cybertriage.jni;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionToolDriver {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectionToolDriver.class);

    /**
     * Launch process with a user identity.
     *
     * @param domain
     * @param uid
     * @param pwd
     * @param exeToLaunch
     * @param exeParams
     * @return JSON response describing the process launch
     */
    public static native String runAs(String domain, String uid, String pwd, String exeToLaunch, String exeParams);

    public static ProcessLaunch launchProcessAs(String domain, String userId, String password, String exePath, String exeArgs) {
        String jsonResp = runAs(domain, userId, password, exePath, exeArgs);
        ObjectMapper mapper = new ObjectMapper();
        ProcessLaunch response;
        try {
            // JSON properties are bound through ProcessLaunch's setters. Under Jackson's default
            // settings, an unknown property throws an IOException subclass and lands in the
            // fallback.
            response = mapper.readValue(jsonResp, ProcessLaunch.class);
        } catch (IOException ex) {
            LOGGER.error("Exception parsing response from process execution.", ex);
            response = new ProcessLaunch();
            // The fixed exit code -1999, with the cause text, marks a response that could not be
            // parsed. The stack trace goes into stdErr, so getTrace shows it.
            response.setExitCode(-1999);
            response.setCause("Response parsing exception");
            response.setStdErr(ExceptionUtils.getStackTrace(ex));
        }
        return response;
    }
}
