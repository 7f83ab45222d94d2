package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.license4j.HardwareID;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to generate hostIDs based on configuration.
 */
public class CTHostIDGenerationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTHostIDGenerationUtil.class);

    /**
     * Generates host ID that is unique for this application instance.
     * @return the license host ID
     */
    public static String generateLicenseHostID() {
        /*
         * We generate the MAC_ADDR_MD5_UNAME_MD5 format if Mac Address is available
         * else we just use Hostname to generate MD5 hash.
         */
        String macAddressMd5 = StringUtils.isNotBlank(HardwareID.getHardwareIDFromEthernetAddress())
                ? Md5HashUtil.getMD5MessageDigest(HardwareID.getHardwareIDFromEthernetAddress()).substring(0, 16) : 
                Md5HashUtil.getMD5MessageDigest(LocalRuntimeConfigMgr.getRuntimeConfig().getHostName()).substring(0, 16);

        // When no username is configured, the hostname hash fills this half as well. With no MAC
        // address, both halves are then identical.
        String usernameMd5 = StringUtils.isNotBlank(LocalRuntimeConfigMgr.getRuntimeConfig().getCtUserName()) ? 
                Md5HashUtil.getMD5MessageDigest(LocalRuntimeConfigMgr.getRuntimeConfig().getCtUserName())
                        .substring(0, 16) :
                Md5HashUtil.getMD5MessageDigest(LocalRuntimeConfigMgr.getRuntimeConfig().getHostName()).substring(0, 16);

        // The format is a 16-character prefix, '_', and another 16-character prefix, so 33
        // characters in all. Changing it changes every license host ID.
        String md5 = macAddressMd5 + "_" + usernameMd5;
        
        return md5;
    }
    
    /**
     * Generates host ID for the hosts being triaged. This is computed using the 
     * local hostname and the collection time
     * @param collectionId
     * @return the host ID, or "FILE_UPLOAD" if there is no valid collection ID
     */
    public static String generateTargetHostID(Long collectionId) {
        // Null, zero and negative IDs all mean "no collection", so they share the single
        // FILE_UPLOAD ID.
        if (null == collectionId || collectionId <= 0) {
            return "FILE_UPLOAD";
        }
        
        // We first check if we have the collection information. If yes, then get hostID from this.
        String hostId = CachedCollectionInfo.get().getCollectionInfo(collectionId).isPresent()
                ? CachedCollectionInfo.get().getCollectionInfo(collectionId).get().getHostId() : "";
        // A stored host ID wins, so the same collection keeps the same ID across calls.
        if (StringUtils.isNotBlank(hostId)) {
            return hostId;
        }
        
        // if any information is not available then use other fields.
        String localHostName = CachedHostInfo.get().getHostInfo(collectionId).isPresent()
                ? CachedHostInfo.get().getHostInfo(collectionId).get().getLocalHostName().toLowerCase(Locale.ENGLISH) : "";
        // Stays null if the lookup throws. The blank check below then treats it like a missing
        // time.
        String collectionTimestamp = null;

        try {
            collectionTimestamp = String.valueOf(JSONUtil.toMap(IncidentDatabaseProvider.getInstance()
                    .getCollectionImage(collectionId).getAcquisitionDetails())
                    .getOrDefault(FieldName.TIME.toString(), ""));
        } catch (TskCoreException | IOException ex) {
            LOGGER.error("Error parsing acquistion details to get collection time", ex);
        }

        // Falls back to the current time. Without a recorded collection time, the ID changes from
        // call to call.
        long epochSecond = ZonedDateTime.now().toEpochSecond();

        if (StringUtils.isNotBlank(collectionTimestamp)) {
            // The stored time must be in ISO zoned form, including offset and zone.
            epochSecond = ZonedDateTime.parse(collectionTimestamp,
                    DateTimeFormatter.ISO_ZONED_DATE_TIME).toEpochSecond();
        }

        // The full MD5 of the lowercased host name, '_', then epoch seconds. Collections without
        // cached host info all hash the same empty name.
        return Md5HashUtil.getMD5MessageDigest(localHostName) + "_" + epochSecond;
    }
    
    /**
     * Generate the client ID for bearer token.
     * @return the bearer client ID
     */
    public static String generateBearerIdForClient() {
        
        // Used when the local address cannot be resolved, so the ID still has its three parts.
        String iPAddress = "0.0.0.0";
        try {
            iPAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            LOGGER.warn("Unable to get the IPAddress of the host", ex);
        }
        
        String ipAddressMD5 = Md5HashUtil.getMD5MessageDigest(iPAddress).substring(0, 16);

        String usernameMd5 = StringUtils.isNotBlank(LocalRuntimeConfigMgr.getRuntimeConfig().getCtUserName()) ? 
                Md5HashUtil.getMD5MessageDigest(LocalRuntimeConfigMgr.getRuntimeConfig().getCtUserName())
                        .substring(0, 16) :
                Md5HashUtil.getMD5MessageDigest(LocalRuntimeConfigMgr.getRuntimeConfig().getHostName()).substring(0, 16);

        String instanceUUID = GlobalState.getCtInstanceUUID();
        // The format is a 16-character prefix, '_', another 16-character prefix, '_', then the
        // instance UUID as returned by GlobalState.
        String bearerId = ipAddressMD5 + "_" + usernameMd5 + "_" + instanceUUID;
        
        return bearerId;
        
    }
}
