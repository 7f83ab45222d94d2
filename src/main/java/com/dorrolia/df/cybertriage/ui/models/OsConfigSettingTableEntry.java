/*
 * Turns a CTOsConfigSetting into JavaFX properties for a table row: the setting's display name,
 * its group, the value text, the modify time and the user it applies to. getInstance creates the
 * entry through the private constructor and then loads the item. The load fills the properties
 * only when the base class load succeeds. PATH values are split one entry per line, and the user
 * column falls back from user info to SID to an empty string, or shows "All Users" when the
 * setting has no user.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.utils.StringUtils;

/**
 * Composition wrapper for a CTOsConfigSetting ThreatItem providing columnar properties
 * 
 * 
 */
public class OsConfigSettingTableEntry extends ThreatItemTableEntry<CTOsConfigSetting> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OsConfigSettingTableEntry.class);
    private final SimpleStringProperty group = new ReadOnlyStringWrapper();
    private final SimpleStringProperty value = new ReadOnlyStringWrapper();
    private final SimpleStringProperty user = new ReadOnlyStringWrapper();
    private final SimpleObjectProperty<ZonedDateTime> modifyTime = new ReadOnlyObjectWrapper<>();

    /*
     * Use factory method to instantiate.
     */
    private OsConfigSettingTableEntry(CTOsConfigSetting item) {
        super(item);
    }

    /**
     * Create and load an instance of this class
     *
     * @param item The item to base this entry on
     * @return A fully initialized object
     */
    public static OsConfigSettingTableEntry getInstance(CTOsConfigSetting item) {
        OsConfigSettingTableEntry instance = new OsConfigSettingTableEntry(item);
        // The load result is ignored, so a rejected item still yields an entry with empty
        // properties.
        instance.loadBackingThreatItem(item);
        return instance;
    }

    @Override
    public boolean loadBackingThreatItem(CTOsConfigSetting item) {
        if (super.loadBackingThreatItem(item)) {
            // The name goes through the base class setter, while the other columns use this
            // class's own properties.
            setName(item.getSetting().getDisplayString());
            group.set(getBackingThreatItem().getSettingsGroup().getDisplayString());
            // For example, a PATH of "C:\A;C:\B" is shown as two lines; every other setting shows
            // its string unchanged.
            if(item.getSetting() == CTOsConfigSetting.OsConfigSetting.PATH) {
                // show each ';'-separated PATH entry on its own line
                value.set(getBackingThreatItem().getStringValue().replace(";", "\n"));
            }
            else {
                value.set(getBackingThreatItem().getStringValue());
            }
            if (getBackingThreatItem().getModifyDate().isPresent()) {
                // The stored date is epoch milliseconds shown in UTC, so 0 becomes
                // 1970-01-01T00:00Z. Without a date, modifyTime keeps its earlier value, which is
                // initially null.
                modifyTime.set(ZonedDateTime.ofInstant(Instant.ofEpochMilli(getBackingThreatItem().getModifyDate().get()), ZoneOffset.UTC));
            } 
            String userStr;
            // No user means the setting is shown as applying to "All Users". With a user, user
            // info wins over the SID, and if both are blank the column shows an empty string
            // rather than "All Users".
            if (getBackingThreatItem().getUser().isPresent()) {
                CTUser ctuser = getBackingThreatItem().getUser().get();
                // This StringUtils comes from the AWS SDK; isNotBlank is false for null, empty and
                // whitespace-only strings.
                if (StringUtils.isNotBlank(ctuser.getUserInfo())) {
                    userStr = ctuser.getUserInfo();
                }
                else if (StringUtils.isNotBlank(ctuser.getUserSID())) {
                    userStr = ctuser.getUserSID();
                }
                else {
                    userStr = "";
                }
            }
            else {
                userStr = "All Users";
            }
            user.set(userStr);
            
            return true;
        }
        return false;
    }

    public SimpleStringProperty getGroupProperty() {
        return group;
    }

    public SimpleStringProperty getValueProperty() {
        return value;
    }

    public SimpleStringProperty getUserProperty() {
        return user;
    }

    public SimpleObjectProperty<ZonedDateTime> getModifyTimeProperty() {
        return modifyTime;
    }
}
