/*
 * Asks the server whether its service is up by fetching the HTML service-status page under
 * /api/admin and checking the page title. requestServiceStatus returns true only when the title
 * equals the expected text exactly. Any transport or parsing failure becomes an AppException with
 * code 500.
 */
package com.dorrolia.df.cybertriage.client;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminResourceClient extends AbstractRESTApiClient {

    final private static Logger LOGGER = LoggerFactory.getLogger( AdminResourceClient.class );
    private static final String urlTemplate = "https://%s:%s/api/admin";


    public AdminResourceClient() throws AppException {
        this(  LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT
                ,LocalRuntimeConfigMgr.getRuntimeConfig().getServerHostName()
                ,String.valueOf(LocalRuntimeConfigMgr.getRuntimeConfig().getRestApiPort()));
    }

    public AdminResourceClient(boolean isClient, String serverHostName, String portNo) {
        super( urlTemplate, serverHostName, portNo );
    }

    private String serviceStatusAction = "service-status";

    public boolean requestServiceStatus() throws AppException {
        try {

            // Need to retrieve html response
        	String html = getResourceTarget().path(serviceStatusAction)
                    .request("text/html")
                    .get(String.class);

            // DOTALL lets .*? cross line breaks, so a head section spread over many lines still
            // matches. The reluctant quantifiers stop each match at the nearest closing tag.
            Pattern p = Pattern.compile(
                    "<head>.*?<title>(.*?)</title>.*?</head>",
                    Pattern.DOTALL);
            Matcher m = p.matcher(html);

            String title = "";
            // If several head/title pairs match, the last one wins. With no match, title stays
            // empty and the result is false.
            while (m.find()) {
                title = m.group(1);
            }
            // should be "CyberTriage Server health status" when server is running. Otherwise, something goes wrong.
            return title.equals("CyberTriage Server health status")?  true: false;
        } catch (Throwable ex) {
            // An unreachable server therefore reaches callers as AppException, while a reachable
            // server with another title gives false.
            LOGGER.error("Error :: GET Service status of the server ", ex);
        	throw new AppException(500, "Error getting service status from the server", ex);
        }
    }
}
