/*
 * Sends correlation lookups to a REST service over HTTPS. Each query builds a URL-encoded form
 * holding the incident id, the collection id and the hashes. It posts that form to an action path
 * followed by the signature type name, and decodes the JSON reply into a list. The base URL
 * template goes to the superclass, which supplies getResourceTarget. Every request carries the key
 * from GlobalState in a restApiKey header, and any failure is logged and rethrown as AppException
 * with code 500.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CorrelationQueryManagerClientImpl extends AbstractRESTApiClient implements CorrelationQueryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CorrelationQueryManagerClientImpl.class);
    private static final String urlTemplate = "https://%s:%s/api/correlation";

    /**
     * Action segments go after /api/correlation, and then the signature type name, as in
     * query-signature/<TYPE name>.
     */
    private final String querySignatureAction = "query-signature";
    private final String deleteCorrelationAction = "delete-correlation";
    private final String queryDetailsAction = "query-signature-details";

    CorrelationQueryManagerClientImpl() {
        super(urlTemplate);
    }

    @Override
    public List<CorrelationInfo> getCorrelationInfo(SignatureType signatureType, Long incidentId, Long collectionId, List<String> hashes) throws AppException {

        List<CorrelationInfo> result = new ArrayList<>();
        try {
            Form form = new Form();
            // String.valueOf turns a null incidentId into the text "null", whereas a null
            // collectionId makes toString throw, and the catch turns that into AppException.
            form.param("incidentId", String.valueOf(incidentId));
            form.param("collectionId", collectionId.toString());

            // Each hash becomes its own hashes pair, so hashes a, b, c send
            // hashes=a&hashes=b&hashes=c; an empty list sends only the two ids.
            for (String hash : hashes) {
                form.param("hashes", hash);
            }

            // The anonymous GenericType keeps the List element type, so the JSON array decodes to
            // CorrelationInfo objects rather than raw maps.
            result = getResourceTarget()
                    .path(querySignatureAction)
                    .path(signatureType.name())
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE),
                            new GenericType<List<CorrelationInfo>>() {
                            });
        } catch (Throwable ex) {
            LOGGER.error("Error :: POST correlation query. Incident Id {}, Collection Id {}, Sig Type {}, hashes {}", incidentId, collectionId, signatureType.name(), hashes, ex);
            // Catching Throwable means transport errors, non-success HTTP responses and decoding
            // failures all reach callers as the same 500 AppException with the cause attached.
            throw new AppException(500, "Correlation lookup failed", ex);
        }

        return result;
    }

    @Override
    public OperationStatus deleteCorrelationInfo(Long collectionId) throws AppException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<CorrelatedInstance> getCorrelationDetails(SignatureType signatureType, Long incidentId, Long collectionId, List<String> hashes) throws AppException {
        // Builds the same form as getCorrelationInfo but posts to the details action, returning
        // one CorrelatedInstance per match instead of summary info.
        List<CorrelatedInstance> result = new ArrayList<>();
        try {
            Form form = new Form();
            form.param("incidentId", String.valueOf(incidentId));
            form.param("collectionId", collectionId.toString());

            for (String hash : hashes) {
                form.param("hashes", hash);
            }

            result = getResourceTarget()
                    .path(queryDetailsAction)
                    .path(signatureType.name())
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE),
                            new GenericType<List<CorrelatedInstance>>() {
                            });
        } catch (Throwable ex) {
            LOGGER.error("Error :: POST correlation details query. Incident Id {}, Collection Id {}, Sig Type {}, hashes {}", incidentId, collectionId, signatureType.name(), hashes, ex);
            throw new AppException(500, "Correlation lookup failed", ex);
        }

        return result;
    }

    @Override
    public List<BadSignatureMetadata> getBadSignatures(SignatureType sigType, Collection collection, List<SignatureEntry> signatures) throws AppException {
        throw new UnsupportedOperationException("getBadSignatures() is not a client supported endpoint.");
    }
}
