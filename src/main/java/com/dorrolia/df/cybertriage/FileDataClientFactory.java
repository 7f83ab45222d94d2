package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.client.FileDataClient;
import com.dorrolia.df.cybertriage.client.RESTFileDataClient;
import com.dorrolia.df.cybertriage.client.SAFileDataClient;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;

/**
 * Instantiates the required FileDataClient instance depending on platform mode
 */
public class FileDataClientFactory {
    /**
     * Any mode other than STAND_ALONE or SERVER, null included, gets the REST client. Those two
     * modes share the SA client.
     */
    public static FileDataClient getFDC(RuntimeMode mode) {
       if (mode != RuntimeMode.STAND_ALONE && mode != RuntimeMode.SERVER){ // REST-enabled mode
           return new RESTFileDataClient();
       }
       else {  // Stand-Alone and Server mode
           return new SAFileDataClient();
       } 
    }
    
}
