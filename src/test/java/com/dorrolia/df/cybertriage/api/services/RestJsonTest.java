package com.dorrolia.df.cybertriage.api.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.api.services.config.FilterProviderFactory;
import com.dorrolia.df.cybertriage.api.services.handlers.AppExceptionMapper;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.api.services.model.SessionDTO;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * What the team server and its clients exchange, written and read with the JSON set-up of the
 * REST client.
 */
class RestJsonTest {

    // as RestClient.initialize sets up its mapper
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .registerModule(new ParameterNamesModule())
            .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
            .setFilterProvider(FilterProviderFactory.getCredentialsPropertyFilterProvider());

    @Test
    void anAppExceptionReachesTheClientWithItsStatusAndMessage() throws Exception {
        Response response = new AppExceptionMapper(new MetricRegistry()).toResponse(new AppException(404, "Collection not found 7"));
        OperationStatus read = mapper.readValue(mapper.writeValueAsString(response.getEntity()), OperationStatus.class);
        assertEquals(404, response.getStatus());
        assertEquals(404, read.getStatus());
        assertEquals("Collection not found 7", read.getMessage());
    }

    @Test
    void aWrappedValueIsReadBackWithTheRawClass() throws Exception {
        ResultWrapper<?> read = mapper.readValue(mapper.writeValueAsString(new ResultWrapper<>(9443)), ResultWrapper.class);
        assertEquals(9443, read.getData());
    }

    @Test
    void aLiveCollectionRequestCarriesTheCredentials() throws Exception {
        SessionDTO request = new SessionDTO();
        request.setHostName("ws01");
        request.setUserId("admin");
        request.setPassword("s3cret");
        request.setSessionSource(SessionIngestType.REMOTE_AGENT_AUTO.name());
        SessionDTO received = mapper.readValue(mapper.writeValueAsString(request), SessionDTO.class);
        assertEquals("admin", received.getUserId());
        assertEquals("s3cret", received.getPassword());
        assertEquals(SessionIngestType.REMOTE_AGENT_AUTO, SessionIngestType.valueOf(received.getSessionSource()));
    }
}
