/*
 * Declares the correlation queries: per-hash match statistics, the instances behind a hash,
 * bad-signature lookups and deletion by incident. It also picks one implementation for the whole
 * process: the client implementation when the local runtime mode is CLIENT, and the server
 * implementation otherwise.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.FormParam;
import javax.ws.rs.PathParam;

public interface CorrelationQueryManager {
    
    /**
     * JAX-RS takes the signature type from the sigType path segment and the other arguments from
     * form fields. The validation annotations require non-null arguments and, here, a positive
     * collectionId.
     */
    public List<CorrelationInfo> getCorrelationInfo(@NotNull @PathParam("sigType") SignatureType signatureType,
            @NotNull @FormParam("incidentId")  Long incidentId, @NotNull @Positive @FormParam("collectionId") Long collectionId, @FormParam("hashes") List<String> hashes)
            throws AppException;
    
    
     public List<CorrelatedInstance>  getCorrelationDetails(@NotNull @PathParam("sigType") SignatureType signatureType,
            @NotNull  @FormParam("incidentId")   Long incidentId,@NotNull @FormParam("collectionId") Long collectionId, 
            @FormParam("hashes") List<String> hashes)
           throws AppException;
    
   public List<BadSignatureMetadata> getBadSignatures(@NotNull SignatureType signatureType, @NotNull Collection collection, @NotNull List<SignatureEntry> signatureEntries) throws AppException; 
    
   public OperationStatus deleteCorrelationInfo(Long incidentId) throws AppException;
   
   public static CorrelationQueryManager getInstance() {
        return Holder.instance;
    }    

    /**
     * Holder-class idiom: the runtime mode is read and the instance created when Holder is first
     * initialized, as on the first getInstance call. JVM class initialization makes this happen
     * only once.
     */
    class Holder {
        static CorrelationQueryManager instance = 
                RuntimeMode.CLIENT == LocalRuntimeConfigMgr.getRuntimeConfig().getMode() ? 
                new CorrelationQueryManagerClientImpl() : new CorrelationQueryManagerServerImpl();
    }
            
}
