package com.dorrolia.df.cybertriage.services;

import java.util.concurrent.ExecutorService;

import javafx.stage.Window;

/**
 * This is startup logic for a single runtime mode; StartupServicesFactory returns the
 * implementation matching the mode.
 */
public interface StartupService {
    
    /**
     * This supplies the executor the service uses for its startup work.
     */
    public void setExecutorService(ExecutorService executorService);
    
    /**
     * From service init to post init, peform real startup tasks.
     * @throws com.dorrolia.df.cybertriage.services.ServiceLaunchException 
     */
    public void launch() throws ServiceLaunchException;

    /**
     * This loads the logging context for this runtime mode.
     */
    public void loadLoggerContext();

    /**
     * Set the owner window for this service
     * @param owner Window owner for this service
     */
    public void setOwner(Window owner);

    /**
     * Perform startup initialization
     * @throws ServiceLaunchException on initializer error
     */
    public boolean initialize() throws ServiceLaunchException;
        
    /**
     * Perform tasks after startup initialization.
     * @throws ServiceLaunchException 
     */
    public void postInitialize() throws ServiceLaunchException;
    
    /**
     * Updates the globl state as appropriate for the runtime with which the application
     * is running.
     * @return A status
     * @throws com.dorrolia.df.cybertriage.services.ServiceLaunchException
     */
    public boolean updateGlobalState() throws  ServiceLaunchException;
    
    /** Instigate any diagnostic tests.
     * 
     * @return
     * @throws ServiceLaunchException 
     */
    public boolean startDiagnostics() throws ServiceLaunchException; 
}
