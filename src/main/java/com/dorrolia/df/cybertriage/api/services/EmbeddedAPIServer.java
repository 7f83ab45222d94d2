package com.dorrolia.df.cybertriage.api.services;

import com.dorrolia.df.cybertriage.api.services.config.FilterProviderFactory;
import com.dorrolia.df.cybertriage.api.services.config.ServerConfiguration;
import com.dorrolia.df.cybertriage.api.services.config.mq.MessageQueueBundle;
import com.dorrolia.df.cybertriage.api.services.handlers.AppExceptionMapper;
import com.dorrolia.df.cybertriage.api.services.handlers.GenericExceptionMapper;
import com.dorrolia.df.cybertriage.api.services.health.IngestServerCheck;
import com.dorrolia.df.cybertriage.api.services.health.MQHealthCheck;
import com.dorrolia.df.cybertriage.api.services.health.ServiceHealthCheck;
import com.dorrolia.df.cybertriage.api.services.resources.AdminResource;
import com.dorrolia.df.cybertriage.api.services.resources.FavIconResource;
import com.dorrolia.df.cybertriage.api.services.resources.FileDataResource;
import com.dorrolia.df.cybertriage.api.services.resources.MalscanResource;
import com.dorrolia.df.cybertriage.api.services.resources.RescanResource;
import com.dorrolia.df.cybertriage.api.services.resources.SessionsResource;
import com.dorrolia.df.cybertriage.api.services.security.AuthenticateFilter;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.core.config.ConfigManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.correlation.CorrelationQueryManager;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.FileSystemBrowser;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.threatintel.ThreatintelManager;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.malware.MalwareAnalysisService;
import com.dorrolia.df.cybertriage.reports.ReportManagerServerImpl;
import com.dorrolia.df.cybertriage.reports.ReportOptionsManagerServerImpl;
import com.dorrolia.df.cybertriage.services.SharedStartupItems;
import com.dorrolia.df.cybertriage.telemetry.TelemetryManager;

import io.dropwizard.Application;
import io.dropwizard.ConfiguredBundle;
import io.dropwizard.configuration.EnvironmentVariableLookup;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.jersey.jackson.JsonProcessingExceptionMapper;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.dropwizard.views.ViewBundle;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.ws.rs.Path;

import org.apache.commons.text.StringSubstitutor;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedAPIServer extends Application<ServerConfiguration> {

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    private static final EmbeddedAPIServer INSTANCE = new EmbeddedAPIServer();

    private MessageQueueBundle activeMQBundle;

    private Environment environment;

    private static final Set<String> UNAUTHORIZED_ENDPOINTS = new HashSet<String>() {
        {
            add("/api/app-config/validate-credentials");
            add("/api/admin/service-shutdown");
            add("/api/admin/service-status");
        }
    };

    private EmbeddedAPIServer() {
    }

    public static EmbeddedAPIServer get() {
        return INSTANCE;
    }

    @Override
    public void run(ServerConfiguration configuration, Environment environment) throws Exception {
        int maxConcurrentCollections = LicenseManager.getInstance().getLicense().getMaxConcurrentCollections();

        ExecutorService executorService = environment
                .lifecycle()
                .executorService("process-worker-%d")
                .minThreads(maxConcurrentCollections + 1)
                // One thread more than the licensed number of concurrent collections
                .maxThreads(maxConcurrentCollections + 1)
                .build();

        // Setup resources
        FileDataResource fileDataResource = new FileDataResource(LocalRuntimeConfigMgr.getRuntimeConfig().getUploadFilePath());
        SessionsResource sessionsResource = new SessionsResource(executorService, configuration);
        SessionItemsManager sessionItemsResource = SessionItemsManager.getInstance();
        SessionErrorManager sessionErrorResource = SessionErrorManager.getInstance();
        ConfigManager configResource = ConfigManager.getInstance();
        SessionManager sessionResource = SessionManager.getInstance();
        AnalysisResultsManager analysisResultsManager = AnalysisResultsManager.getInstance();
        ThreatintelManager threatIntelResource = ThreatintelManager.getInstance();
        CorrelationQueryManager correlationQueryManager = CorrelationQueryManager.getInstance();
        RescanResource rescanResource = new RescanResource();
        MalscanResource malscanResource = new MalscanResource();
        ReportManagerServerImpl reportWriter = new ReportManagerServerImpl();
        ReportOptionsManagerServerImpl reportOptionsManager = new ReportOptionsManagerServerImpl();
        FileSystemBrowser browserResource = FileSystemBrowser.getInstance();
        ServiceHealthCheck healthCheck = new ServiceHealthCheck();
        MQHealthCheck mqhc = new MQHealthCheck();
        IngestServerCheck iserver = new IngestServerCheck();
        AdminResource adminRes = new AdminResource(environment);
        MalwareAnalysisService malwareAnalysisService = MalwareAnalysisService.getInstance();
        IncidentManager incidentManager = IncidentManager.getInstance();
        TelemetryManager telemetryManager = TelemetryManager.getInstance();
        FavIconResource favIconResource = new FavIconResource();

        // Setup JSON filter to remove credential fields from serialized output
        environment.getObjectMapper().setFilterProvider(FilterProviderFactory.getCredentialsPropertyFilterProvider());

        // Register our class to support multipart file uploads
        environment.jersey().register(MultiPartFeature.class);

        // Register class to add security to requests
        environment.jersey().register(AuthenticateFilter.class);

        // Register generic exception mapper
        environment.jersey().register(new GenericExceptionMapper(environment.metrics()));

        // Register app exception mapper
        environment.jersey().register(new AppExceptionMapper(environment.metrics()));

        // Register json exception mapper for bad json objects being posted
        environment.jersey().register(new JsonProcessingExceptionMapper(true));

        // Register our custom resources
        environment.jersey().register(sessionsResource);
        environment.jersey().register(sessionResource);
        environment.jersey().register(sessionItemsResource);
        environment.jersey().register(threatIntelResource);
        environment.jersey().register(configResource);
        environment.jersey().register(rescanResource);
        environment.jersey().register(malscanResource);
        environment.jersey().register(browserResource);
        environment.jersey().register(fileDataResource);
        environment.jersey().register(correlationQueryManager);
        environment.jersey().register(sessionErrorResource);
        environment.jersey().register(adminRes);
        environment.jersey().register(reportWriter);
        environment.jersey().register(reportOptionsManager);
        environment.jersey().register(analysisResultsManager);
        environment.jersey().register(incidentManager);
        environment.jersey().register(malwareAnalysisService);
        environment.jersey().register(telemetryManager);
        environment.jersey().register(favIconResource);

        // Register our health checks
        environment.healthChecks().register("REST API Services", healthCheck);
        environment.healthChecks().register("Message Queue", mqhc);
        environment.healthChecks().register("Ingest Service", iserver);
        setupCORS(environment, true);

        // Register admin request filter in servlet to filter requests of admin endpoints and check IP address
        environment.servlets().addFilter("AdminRequestFilter", AdminRequestFilter.class)
                .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/api/admin/*");

        // Track the environment so we can stop the server below
        this.environment = environment;
    }

    /**
     * A command that fails ends with this exception to the caller, which stops the program's start,
     * instead of Dropwizard's System.exit.
     */
    @Override
    protected void onFatalError(Throwable t) {
        throw new IllegalStateException(t);
    }

    public void stop() throws Exception {
        if (Objects.nonNull(environment)) {
            environment.getApplicationContext().getServer().stop();
        }
    }

    public List<String> getEndpointsUsingMethod(Class<? extends Annotation> requestType) throws URISyntaxException {
        List<String> endpoints = new ArrayList<>();
        if (Objects.isNull(this.environment)) {
            return endpoints;
        }

        // Track all the resources registered on our Jersey server
        Set<Object> singletons = this.environment
                .jersey()
                .getResourceConfig()
                .getSingletons();

        // For each resource on the Jersey server, find its corresponding REST endpoints
        // that have an HTTP method matching the passed requestType. The way this is done
        // is by finding the defined uri for the resource (i.e., /api/public/system), then
        // for each method, it's defined endpoint (i.e., /configs into /api/public/system/configs)
        for (Object o : singletons) {
            // Ensure the resource has a defined path for its resource
            Class<?> clazz = o.getClass();
            if (!clazz.isAnnotationPresent(Path.class)) {
                continue;
            }

            endpoints.addAll(getPathsFromResource(clazz, requestType));
        }

        return endpoints;
    }

    private List<String> getPathsFromResource(Class<?> clazz, Class<? extends Annotation> requestType) {
        // Get the path to the resource and remove the trailing '/'
        String resourceUri = clazz.getAnnotation(Path.class).value();
        if (resourceUri.endsWith("/")) {
            resourceUri = resourceUri.substring(0, resourceUri.length() - 1);
        }

        List<String> endpoints = new ArrayList<>();
        for (Method m : clazz.getMethods()) {
            if (!m.isAnnotationPresent(requestType)) {
                continue;
            }

            // If the endpoint does not specify a path on a specific resource, then
            // it must be the root path of the resource
            if (!m.isAnnotationPresent(Path.class)) {
                endpoints.add(resourceUri);
                continue;
            }

            // The endpoint may not start with a '/', so to ensure this it is
            // prepended if it is not already
            String endpoint = m.getAnnotation(Path.class).value();
            if (!endpoint.startsWith("/")) {
                endpoint = "/" + endpoint;
            }

            // Add the root resource path with the endpoint path of the specific
            // resource method
            String path = resourceUri + endpoint;

            // Skip endpoints listed as not needing authorization
            if (UNAUTHORIZED_ENDPOINTS.contains(path)) {
                continue;
            }

            endpoints.add(path);
        }

        return endpoints;
    }

    private void setupCORS(Environment e, boolean cors) {
        // Allow requests from other ports
        if (!cors) {
            return;
        }

        FilterRegistration.Dynamic filter = e.servlets().addFilter("CORS", CrossOriginFilter.class);
        filter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
        filter.setInitParameter("allowedMethods", "GET,PUT,POST,DELETE,OPTIONS");
        filter.setInitParameter("allowedOrigins", "*");
        filter.setInitParameter("Access-Control-Allow-Origin", "*");
        filter.setInitParameter("allowedHeaders", "Content-Type,Authorization,X-Requested-With,Content-Length,Accept,Origin,restApiKey");
        filter.setInitParameter("allowCredentials", "false");
    }

    @Override
    public void initialize(Bootstrap<ServerConfiguration> bootstrap) {
        super.initialize(bootstrap);

        // Allow substitution of environment variables and runtime config values
        // in the configuration file
        bootstrap.setConfigurationSourceProvider(
                new SubstitutingSourceProvider(
                        bootstrap.getConfigurationSourceProvider(),
                        new CTVariableSubstitutor(false, true)
                )
        );

        // Bundle configuration for the message queue
        try {
            activeMQBundle = new MessageQueueBundle();
        } catch (Exception ex) {
            LOGGER.error("Service initialization error. Ensure Active MQ config file is on the classpath", ex);
            throw new RuntimeException();
        }
        bootstrap.addBundle(activeMQBundle);
        bootstrap.addBundle((ConfiguredBundle) new ViewBundle());
    }

    class CTVariableSubstitutor extends StringSubstitutor {

        /**
         * Custom substitutor that substitutes additional runtime values in the
         * configuration file of dropwizard.
         * @param strict Not used.
         * @param substitutionInVariables
         */
        public CTVariableSubstitutor(boolean strict, boolean substitutionInVariables) {
            super(new EnvironmentVariableLookup() {
                @Override
                public String lookup(String key) {
                    switch(key){
                        case "JKS_FILE_PATH":
                            return SharedStartupItems.getKeystoreFilePath();
                        case "LOG_ROOT_DIR":
                            return LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath();
                        case "ACTIVE_MQ_PORT":
                            return String.valueOf(LocalRuntimeConfigMgr.getRuntimeConfig().getActiveMQPort());
                        case "REST_API_SERVER_PORT":
                            return String.valueOf(LocalRuntimeConfigMgr.getRuntimeConfig().getRestApiPort());
                        case "REST_API_HEALTH_CHECK_PORT":
                            return String.valueOf(LocalRuntimeConfigMgr.getRuntimeConfig().getServerHealthPort());
                        default:
                            return super.lookup(key);
                    }
                }
            });
            setEnableSubstitutionInVariables(substitutionInVariables);
        }
    }
}
