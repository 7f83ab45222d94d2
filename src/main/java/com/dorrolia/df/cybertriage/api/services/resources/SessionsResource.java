/*
 * Exposes two POST endpoints that accept a live collection request, validate it, and either queue
 * remote automatic collections or record a collection under an incident. Each endpoint fills in
 * the client host from the request's remote address when it is missing, then hands off to
 * _createLiveSession with an API version of 1 or 2. That version only changes the JSON shape of
 * the reply. Validation happens in validateInput, which also rewrites parts of the DTO. For the
 * remote agent source, validateInput proves the credentials work on each target through
 * validateHost by mounting and then unmounting the admin share.
 */
package com.dorrolia.df.cybertriage.api.services.resources;

import com.dorrolia.df.cybertriage.api.services.config.ServerConfiguration;
import com.dorrolia.df.cybertriage.api.services.model.SessionDTO;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.LiveAutoCollectionJobManager;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.process.ErrorListPostProcessorUtil;
import com.dorrolia.df.cybertriage.process.ICommand;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.process.MountAdminShareCommand;
import com.dorrolia.df.cybertriage.process.UnMountAdminShareCommand;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.dorrolia.df.cybertriage.utils.CTNameValidator;
import com.dorrolia.df.cybertriage.utils.CoreUtil;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.df.cybertriage.utils.FileVersionHelper;
import com.dorrolia.df.cybertriage.utils.InetUtils;
import com.dorrolia.df.cybertriage.utils.StringEscapeUtil;
import com.codahale.metrics.annotation.Timed;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authenticator
@Produces( MediaType.APPLICATION_JSON )
@Path("/api")
public class SessionsResource {

	private static final Logger LOGGER = LoggerFactory.getLogger(SessionsResource.class);
	
    private final ExecutorService executorService;
	/**
	 * Read once from the runtime configuration in the constructor, so later configuration changes
	 * are not seen by this instance.
	 */
	private final String remoteExecutorPath;	
	private final String ctAgentPath;
	private final String serverHostName;
    /**
     * Shared singleton, taken when the resource is built rather than per request.
     */
    private final SessionTasksAdmin sessionMgr = SessionTasksAdmin.getInstance();
    private final ServerConfiguration config;
    
    
    public SessionsResource(final ExecutorService executorService  , ServerConfiguration config){
    	this.executorService = executorService;
    	this.remoteExecutorPath = LocalRuntimeConfigMgr.getRuntimeConfig().getPsExecPath();
    	this.ctAgentPath = LocalRuntimeConfigMgr.getRuntimeConfig().getCyberTriageRemoteLiveCollectionToolPath();
    	this.serverHostName = config.getServerHostName(); 
    	this.config = config;
    }
    
    private Pair<Integer,String> validateInput( SessionDTO liveSession  ) throws AppException{
    	SessionIngestType source ; 
    	if(!FileUtils.isMinIngestDiskSpaceAvailable()){
			LOGGER.error("Error creating collection. Not enough disk space");
			return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Request rejected. System is low on disk space. Cyber Triage requires at least 3GB of free space.");
    	}
    	
		// An unknown source name makes valueOf throw, and that becomes a 400 rather than an
		// unhandled error.
		try {
			source = SessionIngestType.valueOf( liveSession.getSessionSource() ) ; 
		} catch ( java.lang.IllegalArgumentException iae  ){
			return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Request rejected. Unsupported source type. " + liveSession.getSessionSource());
		}
		
		if(StringUtils.isBlank(liveSession.getHostName()))
			return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Request rejected. hostName is mandatory." );
		    	
		// A comma marks a multi-host request. Individual names are not checked here, because such
		// a request must be REMOTE_AGENT_AUTO, and that branch validates each host further down.
		if( liveSession.getHostName().contains(",") ) {
			if (source != SessionIngestType.REMOTE_AGENT_AUTO)
				return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Request rejected. Multiple hostnames are supported only in the Live Automatic collection mode." );
			
			if(StringUtils.isBlank( liveSession.getIncidentName() ))
				return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Request rejected. Incident is mandatory when multiple host collection is requested." );

			// The comparison ignores case, so "Default" or "DEFAULT" is rejected just like
			// "default".
			if(liveSession.getIncidentName().equalsIgnoreCase("default"))
				return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Request rejected. Incident name is mandatory when scheduling multiple hosts for collection.");
			
		}else {
			if( !CTNameValidator.isValidHostname(liveSession.getHostName()) ) {
				return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Request rejected. Invalid host name. Hostname contains characters that are not allowed. \nCharacters that are not allowed include `~!@#$&^*(){}[]\\\\|;'\",<>/? \nYou may input the host IP address if the name is not resolving.");
			}
			
			// A blank or "default" incident name is replaced with the host name, an underscore and
			// the local time formatted as yyyyMMdd_HHmmss. Each single-host request without a name
			// therefore gets its own incident.
			if (StringUtils.isBlank(liveSession.getIncidentName()) || liveSession.getIncidentName().equalsIgnoreCase("default")) {
				String incidentName = liveSession.getHostName();
 	    		incidentName = incidentName +"_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
 	    		liveSession.setIncidentName(incidentName);
 	    	} else if(!CTNameValidator.isValidIncidentName(liveSession.getIncidentName())) {            			
 	    		return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode(), "Request rejected. Incident Name contains contains characters that are not allowed.\nAllowed characters are A-Za-z0-9-_()");
 	    	}
		}
		
		// Only the remote agent source needs the collection tool, PsExec and credentials; every
		// other source passes straight to the success result.
		if(source == SessionIngestType.REMOTE_AGENT_AUTO) {
			if(StringUtils.isBlank(ctAgentPath))
				return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Invalid Collection tool path Configuration." );
			if(!(new File(ctAgentPath)).exists())
				return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Collection tool not found on the server at this path :" + ctAgentPath + ".\n Please make sure that the collection tool has not been deleted or quarantined by an antivirus software.");
			
			if( StringUtils.isBlank( remoteExecutorPath ) || !(new File(remoteExecutorPath)).exists())
				return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Invalid PsExec Configuration. Please configure PsExec on Cyber Triage Team Server." );
			
			
			// The key of the returned pair is read as the 32-bit flag, as the message below shows.
			// A false key fails the request even when the version number is supported.
			Pair<Boolean, String> verInfo = FileVersionHelper.getFileVersion(remoteExecutorPath);
			String psexecVersion = verInfo.getValue();
			
			if (!FileVersionHelper.isSupportedPsExecVersion(psexecVersion) || !verInfo.getKey()) {				
    			return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Invalid PsExec Configuration."
    					+ " Please configure PsExec v2.33 32 bit or greater. Detected v: " + psexecVersion + (verInfo.getKey()?" 32 bit.":" 64 bit.") +" on Cyber Triage Team Server." );
	    	}
			
			if(StringUtils.isAnyBlank(liveSession.getUserId() , liveSession.getPassword() ) )
				return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , "Request rejected. User credentials are required" );			
			
			// Only when no domain was given: "CORP\alice" becomes domain "CORP" and user "alice".
			// Any further backslash-separated parts after the second are not kept.
			if(StringUtils.isBlank(liveSession.getUserDomain()) && liveSession.getUserId().contains("\\") ) {
				String[] _usr = liveSession.getUserId().split("\\\\");
				liveSession.setUserDomain(_usr[0]);
				liveSession.setUserId( _usr[1] );				
			}
						
			
			//  If we have multiple hosts, then make sure all of the hosts in the list are valid
			if( liveSession.getHostName().contains(",") ) {
				// Each entry is lowercased and trimmed before its check, so "Host1, host2" tests
				// "host1" and "host2". The first host that fails ends validation with that host's
				// message.
				String[] hostNames = liveSession.getHostName().split(",");
				for( String hostName : hostNames) {
	    			Pair<Boolean,String> resp = validateHost(hostName.toLowerCase().trim(),
	    					CoreUtil.getFullUsername(hostName.toLowerCase().trim(), liveSession.getUserDomain() , liveSession.getUserId() ), 
	    					liveSession.getPassword().trim());
	    			if( !resp.getKey() ) {
	    				return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , resp.getValue() );			
	    			}
				}
			}else {
				Pair<Boolean,String> resp = validateHost(liveSession.getHostName(),
						liveSession.getFullUsername(), 						
						liveSession.getPassword().trim());
		
				if( !resp.getKey() )
					return new Pair<Integer,String>(Response.Status.BAD_REQUEST.getStatusCode() , resp.getValue() );
			}
				
		}
		
		return new Pair<Integer,String>(Response.Status.OK.getStatusCode() , "Validation Successful" );

    }
    
    
    
    /**
     * For version 1 the reply is only {"Error": message}. For later versions a 429 key adds
     * ErrorCd 800 together with comma-joined ids of the active and pending sessions. Any other key
     * adds ErrorCd 801. The message is inserted into the JSON exactly as it stands.
     */
    private String generateResponseJSON(Pair<Integer,String> result , int version) {
    	
    	String resp ="{}";
    	
    	if(version == 1) {
    		resp = String.format("{\"Error\" : \"%s\"}", result.getValue());
    	}
    	else {
    		resp = (result.getKey() == 429) ?
        			String.format("{\"Error\" : \"%s\" , \"ErrorCd\" : %d , \"ActiveSessionIds\" : \"%s\", \"PendingSessionIds\" : \"%s\" }",
        					result.getValue(),
        					800,
        					SessionTasksAdmin.getActiveSessionsWithActivityList().stream()
                            .map(entry -> entry.getKey().toString())
                            .collect(Collectors.joining(",")),
        					LiveAutoCollectionJobManager.getInstance().getCurrentPendingSessionsList().stream()
										    			.map(dto -> dto.getCollectionId().toString() )
										    			.collect(Collectors.joining(","))
        					) :
    				String.format("{\"Error\" : \"%s\" , \"ErrorCd\" : %d }" , result.getValue() , 801);
    	}
    	return resp;
    	
    }
    
    

	
    /**
     * Builds the settings map that is stored with each new collection. Remote host, user and
     * domain are added only for REMOTE_AGENT_AUTO, and the password is never placed in the map.
     * For a multi-host request the map is built once, so its remote host entry holds the whole
     * comma-separated list.
     */
    private Map<String,Object> generateAcquisitionToolSettings(SessionDTO sessionDTO){ 
    	
    	Map<String, Object> acquisitionToolSettings =  new HashMap<>();
    	
        SessionIngestType source = SessionIngestType.fromName( sessionDTO.getSessionSource() ); 
        
    	acquisitionToolSettings.put("externalScanRequested",  sessionDTO.isMalwareScanRequested() );
    	
    	acquisitionToolSettings.put("fileContentUploadRequested",    sessionDTO.isSendContent() );
    	
    	acquisitionToolSettings.put( "markUnknownFilesSuspicious", sessionDTO.isMarkUnknownFileAsSuspicious() );
    	
    	acquisitionToolSettings.put("ingestType",  source.name() );
    	
    	if(sessionDTO.getOriginalFilePath() != null) 
    			acquisitionToolSettings.put( FieldName.PATH.toString(), sessionDTO.getOriginalFilePath() );
    	
    	if( source == SessionIngestType.REMOTE_AGENT_AUTO) {
    		acquisitionToolSettings.put( FieldName.REMOTE_HOST_NAME.toString(), sessionDTO.getHostName() );
    		acquisitionToolSettings.put( FieldName.REMOTE_USER.toString(), sessionDTO.getUserId() );
    		acquisitionToolSettings.put(FieldName.REMOTE_DOMAIN.toString(), sessionDTO.getUserDomain() );
    	}
    	
    	if( sessionDTO.getClientUserName() != null )
    		acquisitionToolSettings.put( FieldName.USER_ID.toString() , sessionDTO.getClientUserName() );
    	
    	if( sessionDTO.getClientUserDomain() != null )
    		acquisitionToolSettings.put( FieldName.USER_DOMAIN.toString()  , sessionDTO.getClientUserDomain() );
    	
    	if( sessionDTO.getClientHostName() != null )
    		acquisitionToolSettings.put( FieldName.LOCAL_HOST_NAME.toString(), sessionDTO.getClientHostName() );
    	
    	
    	return acquisitionToolSettings;
    }

    
    /**
     * Validation runs first and may rewrite the DTO, so the source, settings map and incident name
     * used below all come from the validated values.
     */
    private Response _createLiveSession(SessionDTO liveSession , int version) throws AppException {
    	
    	LOGGER.debug("Request received to create live collection at {}" , liveSession);
    	Pair<Integer,String> validationResult = validateInput(liveSession);
    	
    	if( validationResult.getKey() != Response.Status.OK.getStatusCode() ) {
    		String errResp = generateResponseJSON(validationResult , version);
    		return Response.status(validationResult.getKey())
               .type(MediaType.APPLICATION_JSON_TYPE)
               .entity( errResp )
               .build();
    	}

    	
    	
        SessionIngestType source = SessionIngestType.valueOf( liveSession.getSessionSource() );
    	Map<String,Object> acToolSet = generateAcquisitionToolSettings( liveSession );
    	
    	
    	
    	// Remote automatic collections are only queued here and run later by
    	// LiveAutoCollectionJobManager, which is why the reply is 202 Accepted.
    	if (source == SessionIngestType.REMOTE_AGENT_AUTO ) {    	    	
    		List<Long> sessionIds = new ArrayList<>();
    		if( liveSession.getHostName().contains(",") ) {
    			// Host names are lowercased and duplicates removed. Each remaining host gets its
    			// own copy of the DTO, its own collection in the named incident, and its own place
    			// in the queue.
    			List<String> hostNames = Arrays.asList( liveSession.getHostName().split(","))
    											.stream()
    											.map(String::toLowerCase)
    											.distinct()
    											.collect(Collectors.toList());
    			
    			
    			for( String hostName : hostNames ) {
    				SessionDTO _session = new SessionDTO( liveSession );
    				_session.setHostName(hostName.trim());
    				Collection collection = IncidentManager.getInstance().addCollection( liveSession.getIncidentName(), 
                            "",
                            hostName.trim(), 
                            liveSession.getTimestamp(), 
                            liveSession.isMalwareScanRequested(), 
                            liveSession.isSendContent(),
                            liveSession.isMarkUnknownFileAsSuspicious(), 
                            source, 
                            acToolSet);
    				
    				_session.setCollectionId( collection.getCollectionId() );
    				
    				LiveAutoCollectionJobManager.getInstance().addSessionToQueue( _session);
    				sessionIds.add(collection.getCollectionId());
    			}
    			    			
    		}else {
    			
    			// An existing collection is reused only when the id is non-null, greater than -1,
    			// and still present in the collection cache. Otherwise a new collection is created
    			// and its id is written back into the DTO before queueing.
    			if( !Objects.nonNull( liveSession.getCollectionId() )  
    					|| liveSession.getCollectionId() <= -1  ||  
    					!CachedCollections.get().getCollection(liveSession.getCollectionId()).isPresent() ) {
    		    	Collection collection = IncidentManager.getInstance().addCollection( liveSession.getIncidentName(), 
    	                    "",
    	                    liveSession.getHostName(), 
    	                    liveSession.getTimestamp(), 
    	                    liveSession.isMalwareScanRequested(), 
    	                    liveSession.isSendContent(),
    	                    liveSession.isMarkUnknownFileAsSuspicious(), 
    	                    source, 
    	                    acToolSet);
    		    	
    		    	liveSession.setCollectionId( collection.getCollectionId() );
    			}
				sessionIds.add( liveSession.getCollectionId() );
		    	LiveAutoCollectionJobManager.getInstance().addSessionToQueue( liveSession );
    		}    			
		    String resp = "" ;    	
	    	if(version == 1) { 
	    		resp = String.format( "{\"SessionId\" : \"%s\"}" , StringUtils.join(sessionIds, ",") );
	    	}else {
		    	// The pending queue size is read after the new sessions have been added, so it
		    	// includes them.
		    	resp = String.format( "{\"PendingQueueSize\" : %d, \"SessionId\" : \"%s\" }", LiveAutoCollectionJobManager.getInstance().getCurrentPendingSessionsList().size() ,
		    			StringUtils.join(sessionIds, ",")  );
	    	}
	    	    	
    		return Response.status(Response.Status.ACCEPTED).entity(resp).type(MediaType.APPLICATION_JSON)
                    .build();
    	}else {
    		
			IncidentManager  incMgr = IncidentManager.getInstance();
			// Non-automatic sources record the collection directly. The incident is looked up by
			// name in the cache, and a new one is added with the request's description as the
			// alternative.
			Incident incident = CachedIncidents.get().getIncident(liveSession.getIncidentName()).orElse(incMgr.addIncident(liveSession.getIncidentName(), liveSession.getIncidentDescription()));
			
			Pair<Integer,String> error = null ;
			
			// The incident must be opened successfully (status 200) before a collection is added,
			// and it is closed again once the response text is built. Any other open status is
			// reported as 405, meaning the incident is held by another client.
			if(IncidentManager.getInstance().openIncident(incident.getIncidentId(), CTHostIDGenerationUtil.generateBearerIdForClient()).getStatus() == 200){
				Collection collection = IncidentManager.getInstance().addCollection( incident.getIncidentId() , 
	                    liveSession.getHostName(), 
	                    liveSession.getTimestamp(), 
	                    liveSession.isMalwareScanRequested(), 
	                    liveSession.isSendContent(),
	                    liveSession.isMarkUnknownFileAsSuspicious(), 
	                    source, 
	                    acToolSet);
				liveSession.setCollectionId( collection.getCollectionId() );
				
				String response = "{}" ;
				
				if(version == 1) {
		    		response = String.format( "{\"SessionId\" : \"%s\"}" , collection.getCollectionId().toString() );
		    	}else {
					response = String.format( "{\"PendingQueueSize\" : %d, \"SessionId\" : \"%s\" }",
							LiveAutoCollectionJobManager.getInstance().getCurrentPendingSessionsList().size() ,
							collection.getCollectionId().toString() );
		    	}
				
				IncidentManager.getInstance().closeIncident(incident.getIncidentId(), CTHostIDGenerationUtil.generateBearerIdForClient());				
				
		    	
				return Response.status(Response.Status.ACCEPTED).entity(response).type(MediaType.APPLICATION_JSON)
		                .build();
				
			}else {
				error = new Pair<Integer,String>(405, String.format("Incident %s is locked by other client, please try again after some time.",liveSession.getIncidentName()) );
			    return Response.status( error.getKey() ).type(MediaType.APPLICATION_JSON)                
			               .entity(generateResponseJSON(error, version))
			               .build();				
			}
    	}
    }    
	
    
    @POST
    @Timed
    @Path("/livesessions")
    public Response createLiveSession(@Context HttpServletRequest requestDetails , SessionDTO liveSession) throws AppException {
    	    	
    	// The client's remote IP address is used only when the request did not name a client host.
    	// That value ends up under LOCAL_HOST_NAME in the collection settings.
    	if(requestDetails != null && liveSession.getClientHostName() == null){
    		String clientIp = requestDetails.getRemoteAddr();
    		liveSession.setClientHostName( clientIp ); 
    	}
    			
    	return _createLiveSession(liveSession, 1);
    	
    }
    
    @POST
    @Timed
    @Path("/v2/livesessions")
    public Response createLiveSessionV2(@Context HttpServletRequest requestDetails , SessionDTO liveSession) throws AppException {
    	
    	// Same client-host default as the v1 endpoint; only the version passed on differs, which
    	// adds ErrorCd and PendingQueueSize to the replies.
    	if(requestDetails != null && liveSession.getClientHostName() == null){
    		String clientIp = requestDetails.getRemoteAddr();
    		liveSession.setClientHostName( clientIp ); 
    	}
    	return _createLiveSession(liveSession , 2);
    	
    }   
    
    /**
     * Returns true with "Success" or false with a message for the client. The order matters: cheap
     * checks run first (characters, reachability, not the server itself), and only then is the
     * credential test made by mounting the admin share.
     */
    private Pair<Boolean,String> validateHost( String hostName , String fullUsername , String password ) {
    	
		if( !CTNameValidator.isValidHostname(hostName) )
			return new Pair<Boolean,String>(false , "Invalid host name. Hostname contains characters that are not allowed. \nCharacters that are not allowed include `~!@#$&^*(){}[]\\\\|;'\",<>/?");
		
		InetAddress remoteTargetHostAddress = InetUtils.isReachable(hostName);
		
		if(Objects.isNull(remoteTargetHostAddress)) {
			return new Pair<Boolean,String>(false , "Target collection host ("+hostName+") is unreachable from the CyberTriage server.");
		}
		
		// A target that resolves to an address of the server itself is rejected, because automatic
		// collection only targets remote machines.
		if(InetUtils.isLocalAddress( remoteTargetHostAddress ) ) {
			return new Pair<Boolean,String>(false ,"Please note that Cyber Triage Live Automatic Collection is designed for collecting data from remote machines. "
					+ "Collecting data from the CyberTriage Server itself ("+hostName+") is not supported at this time."
							+ "\\r\\n"
							+ "You may use the Live Manual Collection to analyze the Server instance.");
		}
		
    	ICommand<List<String>, List<String>> netcommand = new MountAdminShareCommand.Builder()
    			.hostName( hostName )
    			.userId(StringEscapeUtil.escapeEscapeSequences(fullUsername))
    			.password(password) 
    			.build();


    	// The post processor runs inside the executor and has no return channel. This map carries
    	// its error text back out to the exit-code check below.
    	Map<String,Object> postProcessDataExchangeMap = new HashMap<>();
    	
		//  This post processor will receive the list of error text from the command execution and decide if there is an error and what it is
		ManagedProcessExecutor.PostProcessor<Integer, List<String>, Void> postErrorProcessor = ( exitCd, errors, output ) -> {			
			String err = ErrorListPostProcessorUtil.getNetuseErrorMessageString(errors);
			
			if(null != err){
				postProcessDataExchangeMap.put("ErrorMessage", err );
			}
			
		};
				
    	ManagedProcessExecutor<List<String>,List<String>> netuseCommandExecutor = new ManagedProcessExecutor<>( netcommand , Optional.of( postErrorProcessor ) );
    	try {
    		int retCode = netuseCommandExecutor.call();
    		
    		// A zero exit code from the mount command is taken as proof that the host accepted the
    		// credentials. A non-zero code reports the parsed message, or "Unknown error
    		// occurred." if none was found.
    		if( retCode == 0 ) {
    			return new Pair<Boolean,String>(true, "Success");
    		}else {
    			String errorMessage = "Host Name: "+hostName+". " + (String)postProcessDataExchangeMap.getOrDefault("ErrorMessage" , "Unknown error occurred.");
    			return new Pair<Boolean,String>(false, errorMessage);
    		}
    	} catch (InterruptedException ex) {
    		LOGGER.error("Net command execution interrupted. ", ex);
    		return new Pair<Boolean,String>(false, "Host Name: "+hostName+". Unknown error occurred. Please review server log files for more details." );
    	}
    	finally {
    		// The unmount runs in finally, so it is attempted whether the mount succeeded, failed
    		// or was interrupted. An interrupted unmount is retried once, and a second
    		// interruption is ignored.
    		LOGGER.info("Clean up crew for Remote install task..");
    		// clean this up no matter what.
    		ICommand<Void, Void> unMountCmd = new UnMountAdminShareCommand.Builder()
    				.hostName(hostName)
    				.build();
    		
    		ManagedProcessExecutor<Void, Void> unmountPE = new ManagedProcessExecutor<>(unMountCmd);
    		try {
    			unmountPE.call();
    		} catch (InterruptedException umex) {
    			try {
    				unmountPE.call();
    			} catch (InterruptedException ex) {
    				// quiet!
    			}
    			LOGGER.warn("Unmounting experianced an interruption, for the most part this is ok. "
    					+ "But will attempt to unmount again to be safe.", umex);
    		}
    	}    	
    }
    
}
