package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.core.config.RuntimeMode;

/**
 * A factory class that returns an StartupService instance (implementation) corresponding
 * to the runtime mode (client/server/standalone) in which the GUI application is running.
 * 
 */
public class StartupServicesFactory {
    
    /**
     * A new instance is returned on every call, and a null mode throws NullPointerException from
     * the switch.
     */
    public static StartupService get(RuntimeMode mode) throws ServiceLaunchException{
                
        switch(mode){
            case CLIENT:
                return new ClientStartupServiceImp();
            case SERVER :                
                return new ServerStartupServiceImp();
            case STAND_ALONE:
                return new StandaloneStartupServiceImp();
            default:
                // Any mode not listed above is treated as a configuration error.
                throw new ServiceLaunchException("Verify runtime configuration.");
        }
    }
}
