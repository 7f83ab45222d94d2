package com.dorrolia.df.cybertriage.core.error;

/**
 * Extends Error rather than Exception, so catch (Exception) blocks do not catch it.
 */
public class NotEnoughDiskSpaceError extends Error
{
    private static final long serialVersionUID = 4161183926571568670L;
    
    public NotEnoughDiskSpaceError()
    {
        super();
        // Nothing to do.
    }
    
    
    public NotEnoughDiskSpaceError(String message, Throwable cause)
    {
        super(message, cause);
        // Nothing to do
    }
    
    
    public NotEnoughDiskSpaceError(String message)
    {
        super(message);
        // nothing to do
    }
    
    
    public NotEnoughDiskSpaceError(Throwable cause)
    {
        super(cause);
        // nothing to do
    }
    
}
