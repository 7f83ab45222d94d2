/*
 * Holds a table row for one CTUser. It builds on ThreatItemTableEntry and adds read-only string
 * properties for the account columns. getInstance first constructs the row and then calls
 * loadBackingThreatItem, which lets the base class load the item and, only if that succeeds,
 * copies the account fields and activity dates into the row's properties.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.util.Pair;

/**
 * Row of the user accounts table: a threat item row for one CTUser with the account columns (status,
 * type, admin privilege, observed actions and activity dates) as properties.
 */
public class UserTableEntry extends ThreatItemTableEntry<CTUser> {

    /**
     * Writable wrappers kept private; the table binds only to the read-only views returned by the
     * property methods below.
     */
    private final ReadOnlyStringWrapper accountStatus = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper accountType = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper adminPriv = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper instanceType = new ReadOnlyStringWrapper();

    /**
     * Creates a row and loads the user into it.
     */
    public static UserTableEntry getInstance(CTUser user) {
        // The row is loaded only after its constructor has returned, so the wrapper fields above
        // already exist when the overriding load runs.
        UserTableEntry entry = new UserTableEntry(user);
        entry.loadBackingThreatItem(user);
        return entry;
    }

    private UserTableEntry(CTUser user) {
        super(user);
    }

    /**
     * The user's instance type is shown by its short description from
     * CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING; a user without one shows an empty string.
     */
    @Override
    public boolean loadBackingThreatItem(CTUser user) {
        // When the base load reports failure, none of the account properties change and false is
        // passed on.
        if (super.loadBackingThreatItem(user)) {
            // String.valueOf shows a null field as the text "null" rather than throwing.
            accountStatus.set(String.valueOf(user.getAccountStatus()));
            accountType.set(String.valueOf(user.getAccountType()));
            adminPriv.set(String.valueOf(user.getAdminPriv()));
            // A type missing from the mapping falls back to its own toString, so the column is
            // empty only when the Optional is empty.
            instanceType.set(user.getAccountInstanceType()
                    .map(type -> CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.getOrDefault(type, type.toString()))
                    .orElse(""));
            // The date properties belong to the base class; they are set here because only a
            // CTUser has these dates.
            earliestActivityDateProperty().set(user.getEarliestActivityDate());
            latestActivityDateProperty().set(user.getLatestActivityDate());
            return true;
        }
        return false;
    }

    /**
     * The user name (domain\\user, or the SID) with the row's score.
     */
    public SimpleObjectProperty<Pair<String, CTScore>> userNameScorePairProperty() {
        // Another name for the base class property, so that the user table's columns can bind to a
        // user-specific name.
        return nameScorePairProperty();
    }

    public ReadOnlyStringProperty accountStatusProperty() {
        return accountStatus.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty accountTypeProperty() {
        return accountType.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty adminPrivProperty() {
        return adminPriv.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty instanceTypeProperty() {
        return instanceType.getReadOnlyProperty();
    }
}
