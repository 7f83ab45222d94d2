/*
 * Defines the report options contract (header details and a custom logo) and shares one
 * implementation. Holder is initialized only when getInstance first reads it. Client runtime mode
 * gets the REST-calling implementation, and any other mode gets the database-backed one.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.awt.image.BufferedImage;
import java.io.InputStream;

public interface ReportOptionsManager {

    HeaderDetails getHeaderDetails() throws AppException;

    /**
     * Validates and stores the given header details.
     * 
     * @throws AppException
     *             Exception General App error.
     */
    void updateHeaderDetails(HeaderDetails headerDetails) throws AppException;

    void updateCustomLogo(BufferedImage imageToUpload) throws AppException;

    InputStream getCustomLogo() throws AppException;

    static class Holder {

        /**
         * The runtime mode is read only once, so later mode changes never swap the instance.
         */
        static ReportOptionsManager instance = LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT
                ? new ReportOptionsManagerClientImpl()
                : new ReportOptionsManagerServerImpl();

    }

    static ReportOptionsManager getInstance() {
        return Holder.instance;
    }
}
