// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A data source (row of data_source_info): what was collected from one host, with the details
 * of the acquisition.
 */
public abstract class DataSource extends Content {

    private final String deviceId;
    private String acquisitionDetails;
    private String acquisitionToolName;
    private String acquisitionToolVersion;
    private String acquisitionToolSettings;

    DataSource(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException {
        super(sleuthkitCase, rs.getLong("obj_id"));
        deviceId = rs.getString("device_id");
        acquisitionDetails = rs.getString("acquisition_details");
        acquisitionToolName = rs.getString("acquisition_tool_name");
        acquisitionToolVersion = rs.getString("acquisition_tool_version");
        acquisitionToolSettings = rs.getString("acquisition_tool_settings");
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAcquisitionDetails() {
        return acquisitionDetails;
    }

    public String getAcquisitionToolName() {
        return acquisitionToolName;
    }

    public String getAcquisitionToolVersion() {
        return acquisitionToolVersion;
    }

    public String getAcquisitionToolSettings() {
        return acquisitionToolSettings;
    }

    public void setAcquisitionDetails(String details) throws TskCoreException {
        getSleuthkitCase().write(null, connection -> SleuthkitCase.update(connection,
                "UPDATE data_source_info SET acquisition_details = ? WHERE obj_id = ?", details, getId()));
        acquisitionDetails = details;
    }

    public void setAcquisitionToolDetails(String name, String version, String settings) throws TskCoreException {
        getSleuthkitCase().write(null, connection -> SleuthkitCase.update(connection,
                "UPDATE data_source_info SET acquisition_tool_name = ?, acquisition_tool_version = ?, acquisition_tool_settings = ? WHERE obj_id = ?",
                name, version, settings, getId()));
        acquisitionToolName = name;
        acquisitionToolVersion = version;
        acquisitionToolSettings = settings;
    }

    /**
     * The host this data source was collected from.
     */
    public Host getHost() throws TskCoreException {
        return getSleuthkitCase().getHostManager().getHostByDataSource(this);
    }
}
